/*
 * Full-width loading dialog that turns one image in chained rotations and replays an inflated
 * rotate animator on an icon. onCreate starts both animations and posts two self-repeating
 * Runnables. One redraws the spinner about every 1798 ms, and the other replays the icon every 800
 * ms after a 400 ms start. onStop removes those loops and sets loopsStopped, and onStart posts
 * them again only after such a stop.
 */
package com.obmeza.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorInflater;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obmeza.android.R;

import java.util.Timer;

public class DialogLoading extends Dialog {

    private static Timer myTimer = new Timer();

    private Handler handler;
    private Handler handler2;
    private Runnable loaderLoop;
    private Runnable iconLoop;
    /**
     * This is false until the first onStop, so the first onStart does not post the loops a second
     * time on top of the ones onCreate already queued.
     */
    private boolean loopsStopped;

    public DialogLoading(Context context, int themeResId) {
        super(context, themeResId);
    }

    public DialogLoading(Context context) {
        super(context);
    }
    /**
     * animLoad spans three 600 ms phases, 1800 ms in all, so repeating every 1798 ms starts the
     * next cycle just as the last quarter turn ends.
     */
    private  int TIME_CIRCLE_LOADER = 1798;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading_with_bg);

        // The window is set 50 pixels wider than the screen.
        int width = getContext().getResources().getDisplayMetrics().widthPixels + 50;
        getWindow().getAttributes().width = width;

        final ImageView loading = (ImageView)findViewById(R.id.spinnerLoader);
        final ImageView iconObmeza = (ImageView)findViewById(R.id.ic_obmeza);
        loading.setDrawingCacheEnabled(true);
        animLoad(loading);
        // Both runnables reschedule themselves to keep the loader spinning
        handler = new Handler();
        // Reruns animLoad every 1798 ms for as long as the looper keeps it queued. onStop
        // removes the callback.
        loaderLoop = new Runnable() {
            @Override
            public void run() {
                animLoad(loading);
                handler.postDelayed(this, TIME_CIRCLE_LOADER);
            }
        };
        handler.postDelayed(loaderLoop, TIME_CIRCLE_LOADER);
        animLoad(loading);
        handler2 = new Handler();
        iconLoop = new Runnable() {
            @Override
            public void run() {
                animLoadIcon(iconObmeza);
                // This loop re-posts itself on handler, not handler2, which is why onStop removes
                // iconLoop from both handlers.
                handler.postDelayed(this, 800);
            }
        };
        handler2.postDelayed(iconLoop, 400);
        animLoadIcon(iconObmeza);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (loopsStopped) {
            loopsStopped = false;
            handler.postDelayed(loaderLoop, TIME_CIRCLE_LOADER);
            handler2.postDelayed(iconLoop, 400);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(loaderLoop);
        handler.removeCallbacks(iconLoop);
        handler2.removeCallbacks(iconLoop);
        loopsStopped = true;
    }
    /**
     * Each call inflates a new animator, plays it for 300 ms, then queues four 500 ms replays. The
     * postAtTime values are absolute uptime milliseconds that have already passed, so the four
     * replays run back to back at the next looper pass. Calling end() before each start() jumps
     * the animator to its end value, so start() begins again from the top.
     */
    void animLoadIcon(final ImageView iconObmeza){

        final ObjectAnimator anim = (ObjectAnimator)AnimatorInflater.loadAnimator(getContext(), R.anim.rotate);
        anim.setTarget(iconObmeza);
        anim.setDuration(300);
        anim.end();
        anim.start();
        Runnable runn = new Runnable() {
            @Override
            public void run() {
                anim.setTarget(iconObmeza);
                anim.setDuration(500);
                anim.end();
                anim.start();
            }
        };
        new Handler().postAtTime(runn,501);

        Runnable runn1 = new Runnable() {
            @Override
            public void run() {
                anim.setTarget(iconObmeza);
                anim.setDuration(500);
                anim.end();
                anim.start();
            }
        };
        new Handler().postAtTime(runn1,1001);

        Runnable runn2 = new Runnable() {
            @Override
            public void run() {
                anim.setTarget(iconObmeza);
                anim.setDuration(500);
                anim.end();
                anim.start();
            }
        };
        new Handler().postAtTime(runn2,1501);

        Runnable runn3 = new Runnable() {
            @Override
            public void run() {
                anim.setTarget(iconObmeza);
                anim.setDuration(500);
                anim.end();
                anim.start();
            }
        };
        new Handler().postAtTime(runn3,2001);

    }
/**
 * Turns the image a full circle with three chained RotateAnimations about its centre, each lasting
 * 600 ms: 0 to 90 degrees, then 90 to 270 from 600 ms, then 270 to 360 from 1200 ms. The middle
 * step covers 180 degrees in the same time, so it turns twice as fast as the others.
 */
void animLoad(final ImageView loading){


     RotateAnimation rotate = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(600);
        rotate.setInterpolator(new LinearInterpolator());
        loading.startAnimation(rotate);
    Runnable run = new Runnable(){
        @Override
        public void run() {
            RotateAnimation rotate = new RotateAnimation(90, 270, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(600);
            rotate.setInterpolator(new LinearInterpolator());
            loading.startAnimation(rotate);
        }
    };


    new Handler().postDelayed(run,600);

    Runnable run2 = new Runnable(){
        @Override
        public void run() {
            RotateAnimation rotate = new RotateAnimation(270, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(600);
            rotate.setInterpolator(new LinearInterpolator());
            loading.startAnimation(rotate);
        }
    };

    new Handler().postDelayed(run2,1200);

    }
}
