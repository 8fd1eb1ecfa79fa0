/*
 * Gives an animator's full run time on every API level. From Android N it returns the platform's
 * value; before that, an infinite repeat gives DURATION_INFINITE, and otherwise the start delay
 * plus the duration times the repeat count plus one (delay 100, duration 200 and repeat 2 give
 * 700).
 */
package animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Build;

public final class AnimatorUtils {
    private AnimatorUtils() {
    }

    public static long getTotalDuration(ValueAnimator animator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return animator.getTotalDuration();
        }
        if (animator.getRepeatCount() == ValueAnimator.INFINITE) {
            return Animator.DURATION_INFINITE;
        }
        return animator.getStartDelay() + animator.getDuration() * (animator.getRepeatCount() + 1);
    }
}
