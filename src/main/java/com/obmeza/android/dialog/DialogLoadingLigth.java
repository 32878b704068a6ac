/*
 * Full-width loading dialog built from dialog_loading_with_bg. One image turns a full circle in
 * three chained rotations, and an icon replays an inflated rotate animator. Two self-repeating
 * Runnables keep both going: the spinner every 1798 ms, and the icon every 800 ms after a first
 * 400 ms wait. onStop cancels the loops and records this in loopsStopped, and onStart reposts them
 * only when that flag is set.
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

public class DialogLoadingLigth extends Dialog {

    private static Timer myTimer = new Timer();

    private Handler handler;
    private Handler handler2;
    private Runnable spinnerLoop;
    private Runnable iconLoop;
    /**
     * Set by onStop and cleared by onStart. Because it starts false, the onStart that follows
     * onCreate leaves the already posted loops alone instead of doubling them.
     */
    private boolean loopsStopped;

    public DialogLoadingLigth(Context context, int themeResId) {
        super(context, themeResId);
    }

    public DialogLoadingLigth(Context context) {
        super(context);
    }
    /**
     * One animLoad cycle is 3 × 600 ms = 1800 ms, so a 1798 ms period overlaps its final phase by
     * 2 ms.
     */
    private  int TIME_CIRCLE_LOADER = 1798;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading_with_bg);

        // The window is made 50 pixels wider than the display.
        int width = getContext().getResources().getDisplayMetrics().widthPixels + 50;
        getWindow().getAttributes().width = width;

        final ImageView loading = (ImageView)findViewById(R.id.spinnerLoader);
        final ImageView iconObmeza = (ImageView)findViewById(R.id.ic_obmeza);
        loading.setDrawingCacheEnabled(true);
        animLoad(loading);
        // Both runnables reschedule themselves to keep the loader spinning
        handler = new Handler();
        // Self-rescheduling loop. It keeps running until onStop removes it.
        spinnerLoop = new Runnable() {
            @Override
            public void run() {
                animLoad(loading);
                handler.postDelayed(this, TIME_CIRCLE_LOADER);
            }
        };
        handler.postDelayed(spinnerLoop, TIME_CIRCLE_LOADER);
        animLoad(loading);
        handler2 = new Handler();
        iconLoop = new Runnable() {
            @Override
            public void run() {
                animLoadIcon(iconObmeza);
                // The loop is posted back through handler rather than handler2, so from its second
                // run on it lives on handler; onStop therefore removes it from both.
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
            handler.postDelayed(spinnerLoop, TIME_CIRCLE_LOADER);
            handler2.postDelayed(iconLoop, 400);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(spinnerLoop);
        handler.removeCallbacks(iconLoop);
        handler2.removeCallbacks(iconLoop);
        loopsStopped = true;
    }
    /**
     * Inflates a fresh animator on each call and plays it for 300 ms, then queues four more 500 ms
     * plays with postAtTime. The times 501, 1001, 1501 and 2001 are SystemClock.uptimeMillis
     * values that have long passed, so all four fire together at the next looper turn. end() first
     * forces any running play to finish, so start() restarts it.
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
 * Chains three 600 ms RotateAnimations pivoted at the view's centre: 0 to 90, 90 to 270 and 270 to
 * 360 degrees, started at 0, 600 and 1200 ms. Each startAnimation replaces the view's previous
 * animation, and the 180 degree middle leg runs at double the angular speed.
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
