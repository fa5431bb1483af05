/*
 * A DrawerLayout with a drawer listener, added by every constructor, that hides the soft keyboard.
 * It hides the keyboard when a drawer leaves the idle state while no drawer is open, and again
 * when a drawer is fully opened. Hiding goes through the input method manager with this layout's
 * window token.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.comm.util.AppLog;

/**
 * DrawerLayout that hides the soft keyboard as soon as a drawer starts to open.
 */
public class KeyboardDrawerLayout extends DrawerLayout {

    private static final String TAG = "KeyboardDrawerLayout";

    public KeyboardDrawerLayout(Context context) {
        super(context);
        addKeyboardListener();
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addKeyboardListener();
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addKeyboardListener();
    }

    private void addKeyboardListener() {
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Leaving idle while no drawer is open means a drawer is being opened.
                if (newState != STATE_IDLE && !isDrawerOpen(GravityCompat.START) && !isDrawerOpen(GravityCompat.END)) {
                    hideKeyboard();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the keyboard once more at full opening, which covers an opening that never
                // passed the closed-and-moving check above.
                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input method service is logged and skipped, so the drawer still opens.
        if (imm == null) {
            AppLog.error(TAG, "No InputMethodManager, keyboard not hidden");
            return;
        }
        // The returned flag only tells whether this call hid anything; it is logged, not acted on.
        boolean hidden = imm.hideSoftInputFromWindow(getWindowToken(), 0);
        AppLog.debug(TAG, "hideSoftInputFromWindow: " + hidden);
    }
}
