package solredor.MobileVoip.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shown while the app starts; it opens the main screen, which finishes it once resumed.
 */
public class SplashScreenActivity extends Activity {
    public static SplashScreenActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
