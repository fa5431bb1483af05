/*
 * Static helpers shared by the app's Robolectric tests: reading and clicking the latest
 * AlertDialog, sending and filtering broadcasts through the application, and registering an
 * outside activity so implicit intents resolve. Each helper that acts on the app idles the main
 * looper afterward, so receivers and click handlers have already run when it returns.
 */
package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

final class MiscUi {
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    /**
     * Reads the message through the dialog's android.R.id.message TextView.
     */
    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        AppTestSupport.idle();
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        AppTestSupport.idle();
    }

    /**
     * Collects every broadcast the application recorded with this action, oldest first.
     */
    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static void handler(String action, String scheme) {
        ComponentName component = new ComponentName("com.example.other", "com.example.other.Open");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity calls add CATEGORY_DEFAULT, so the filter needs that category to
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
