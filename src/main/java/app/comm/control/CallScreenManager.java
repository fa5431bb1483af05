package app.comm.control;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

/**
 * Hides the call screen while the phone is held to the ear, and closes it when the call is over.
 */
public class CallScreenManager {
    private static final CallScreenManager instance = new CallScreenManager();

    public static CallScreenManager getInstance() {
        return instance;
    }

    /**
     * A hidden screen shows nothing and takes no touches.
     */
    public void setScreenHidden(Activity activity, Boolean hidden) {
        if (activity == null) {
            return;
        }
        View content = activity.getWindow().getDecorView();
        content.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        if (hidden) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * The call activity is finished; elsewhere the active-call screen is taken off the back stack.
     */
    public void closeCallScreen(BaseActivity activity) {
        if (activity == null) {
            return;
        }
        if (activity instanceof CallActivity) {
            activity.finish();
        } else if (!activity.getSupportFragmentManager().isStateSaved()) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }
}
