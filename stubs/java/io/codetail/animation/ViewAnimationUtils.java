// Stand-in for io.codetail's circular-reveal backport (not served): hands on to Android's own
// android.view.ViewAnimationUtils, which every supported API level here has.
package io.codetail.animation;

import android.animation.Animator;
import android.view.View;

public final class ViewAnimationUtils {
    private ViewAnimationUtils() {
    }

    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
    }
}
