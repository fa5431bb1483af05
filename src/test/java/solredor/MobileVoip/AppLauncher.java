/*
 * Drives the app by hand as a single Robolectric test and asserts nothing. It builds MainActivity
 * from either a main intent or a view intent whose data comes from the intent system property,
 * then idles the main looper. It then prints to standard out the action bar title, the four header
 * texts, the visible drawer entries, any dialog still showing and the latest toast. When the png
 * property is set, it draws the window's decor view into a bitmap and writes it to that file as
 * PNG.
 */
package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * Starts the app: opens MainActivity (with -Dintent=tel:+3212 as its data, if given) and prints what
 * the screen shows; -Dpng=FILE saves a picture of the window.
 * Run: mvn -q test -Dtest=AppLauncher [-Dintent=tel:+3212] [-Dpng=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String data = System.getProperty("intent");
        // An unset or empty property keeps the main action, as the launcher would send; for
        // example -Dintent=tel:+3212 gives a view intent whose data is tel:+3212.
        if (data != null && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        }
        intent.setClassName("solredor.CallEasy", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() runs create, start, resume and visible. Idling afterwards runs what those
        // callbacks posted to the main thread, so dialogs, toasts and header texts set later are
        // in place before anything is printed.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();

        System.out.println("Title:   " + activity.getSupportActionBar().getTitle());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // Each of the four header ids is cast to TextView, so a missing view or a view of another
        // type throws and ends the run.
        for (int id : new int[]{R.id.name, R.id.label, R.id.balance, R.id.version}) {
            System.out.println("Header:  " + ((TextView) header.findViewById(id)).getText());
        }
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so only the entries a user would see are listed.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Drawer:  " + menu.getItem(i).getTitle());
            }
        }
        // getLatestDialog can return a dialog that was already dismissed, hence the isShowing
        // check. The message is read only for an AlertDialog; any other dialog prints an empty
        // message.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:  " + shadowOf(dialog).getTitle() + " | " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : ""));
        }
        // Only the most recent toast is printed, even if several were shown.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast:   " + ShadowToast.getTextOfLatestToast());
        }
        String png = System.getProperty("png");
        if (png != null && !png.isEmpty()) {
            View v = activity.getWindow().getDecorView();
            // The qualifiers give a 360 by 640 dp screen at xhdpi, twice the base density, so the
            // window is about 720 by 1280 pixels. Native graphics mode is what makes draw produce
            // real pixels.
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect. try-with-resources
                // closes the file even if compress throws.
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved:   " + png);
        }
    }
}
