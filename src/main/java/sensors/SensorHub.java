/*
 * On each activity start, the lifecycle callback walks the activity's decor view depth-first. It
 * registers every text view whose input type or transformation method marks it as a password,
 * passing each one to the session's addSecureView. A weak set remembers the views already
 * registered, so each view is sent only once and the set never keeps a view alive. The walk always
 * runs on the main thread.
 */
package sensors;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvibex.library.JalvibexCore;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import tracking.ActivityCallbacks;

/**
 * Finds sensitive views by themselves: every password input of a started activity is made
 * secure, so it is masked in the recording.
 */
public class SensorHub {

    private final ActivityCallbacks mCallbacks = new ActivityCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            checkHierarchy(activity);
        }
    };
    // Registered once, so a view the app made non-secure again stays so.
    private final Set<View> mFound = Collections.newSetFromMap(new WeakHashMap<>());

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return mCallbacks;
    }

    public void checkHierarchy(Activity activity) {
        // peekDecorView does not create the decor, so an activity whose window has no decor yet is
        // skipped. Only views that are present when the walk runs are checked.
        final View decor = activity.getWindow() == null ? null : activity.getWindow().peekDecorView();
        if (decor == null) return;
        // Views are touched on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            decor.post(() -> walk(decor));
        } else {
            walk(decor);
        }
    }

    private void walk(View view) {
        // mFound.add is evaluated last. It returns false for a view already seen, so a repeated
        // walk registers nothing new.
        if (view instanceof TextView && isPassword((TextView) view) && mFound.add(view)) {
            JalvibexCore.getInstance().getSessionManager().addSecureView(view, false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i));
        }
    }

    private static boolean isPassword(TextView view) {
        // Keeps only the class and variation bits, so flags drop out. For example, TYPE_CLASS_TEXT
        // | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS still matches the first
        // case.
        int type = view.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || view.getTransformationMethod() instanceof PasswordTransformationMethod;
    }
}
