/*
 * Shows a floating image over other apps near the bottom centre of the screen and moves it up and
 * down while the service runs. onCreate announces the bubble on the bus, adds a layout holding the
 * image to the WindowManager and starts the animation; onDestroy announces the hide, cancels the
 * animation and removes the view. isInstanceCreated reports through the static instance whether
 * the bubble is up.
 */
package com.obmeza.android.services;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obmeza.android.R;
import com.obmeza.android.events.BubbleWillBeHiddenEvent;
import com.obmeza.android.events.BubbleWillBeShownEvent;
import com.obmeza.android.events.BusProvider;

public class SellFloatingBubbleService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static SellFloatingBubbleService instance = null;
    /**
     * Milliseconds for each animated move.
     */
    public static final int ANIMATION_DURATION = 500;

    public static boolean isInstanceCreated() {
        return instance != null;
    }

    private WindowManager windowManager;
    private LinearLayout layout;
    private ImageView imageView;
    private int animationDistance;
    private AnimatorSet animatorSet;

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getInstance().post(new BubbleWillBeShownEvent());
        instance = this;
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        imageView = new ImageView(this);
        layout.addView(imageView, new WindowManager.LayoutParams(-1, -1));
        imageView.setImageResource(R.drawable.tabbar_tooltip_v);

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        animationDistance = (int) getResources().getDimension(R.dimen.sell_bubble_animation_height);

        // TYPE_PHONE draws above other apps, which needs the overlay permission;
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it;
        // TRANSLUCENT keeps the background see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                (int) getResources().getDimension(R.dimen.sell_bubble_window_height),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT
        );

        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.windowAnimations =  android.R.style.Animation_Toast;
        int buttonHeight = getResources().getDimensionPixelOffset(R.dimen.sell_button_height);
        // Lifts the window by half the sell button height above the bottom edge; a 56-pixel button
        // gives a 28-pixel offset.
        params.y = buttonHeight/2;
        windowManager.addView(layout, params);

        createAndStartAnimation();
    }

    private void createAndStartAnimation() {
        float startYPosition = imageView.getY();
        // Screen y grows downward, so subtracting animationDistance moves the image up by that
        // many pixels.
        float finalYPosition = imageView.getY() - animationDistance;

        animatorSet = new AnimatorSet();

        ObjectAnimator anim_y_up = ObjectAnimator.ofFloat(imageView, "y", startYPosition, finalYPosition);
        // Repeats forever, reversing direction on each repeat.
        anim_y_up.setRepeatMode(ValueAnimator.REVERSE);
        anim_y_up.setRepeatCount(ValueAnimator.INFINITE);
        anim_y_up.setDuration(ANIMATION_DURATION);
        anim_y_up.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator anim_y_down = ObjectAnimator.ofFloat(imageView, "y", finalYPosition, startYPosition);
        anim_y_down.setRepeatCount(ValueAnimator.INFINITE);
        anim_y_down.setDuration(ANIMATION_DURATION);
        anim_y_down.setInterpolator(new AccelerateInterpolator());

        animatorSet.play(anim_y_down).after(anim_y_up);
        animatorSet.start();
    }

    @Override
    public void onDestroy() {

        // Mirrors onCreate: the hide event goes out and instance is cleared before teardown.
        BusProvider.getInstance().post(new BubbleWillBeHiddenEvent());
        instance = null;
        // Cancelled before the view is removed so no animator keeps updating a detached view.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        imageView.setVisibility(View.INVISIBLE);
        windowManager.removeView(layout);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
