/*
 * Replaces the drawer toggle's arrow drawable with a subclass that first draws the usual hamburger
 * or arrow, then paints a filled circle, with optional text, in its top-right corner. The toggle
 * keeps the one drawable it created and forwards colour, visibility and text to it. Each setter
 * invalidates the drawable, so a change appears on the next draw. The drawable is built from the
 * action bar's themed context so that it matches the default arrow.
 */
package solredor.MobileVoip.ui.widgets;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle whose hamburger icon can carry a round badge (for example an unread count).
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openRes, int closeRes) {
        super(activity, drawerLayout, openRes, closeRes);
        // Installed after super has built the toggle, so that the badge drawable takes the place
        // of the arrow the toggle would otherwise draw.
        badgeDrawable = new BadgeDrawerArrowDrawable(themedContext(activity));
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.setBadgeColor(color);
    }

    public void setBadgeVisible(boolean visible) {
        badgeDrawable.setBadgeVisible(visible);
    }

    public void setBadgeText(String text) {
        badgeDrawable.setBadgeText(text);
    }

    /** The action bar's themed context, so the arrow gets the same style the default one would. */
    private static Context themedContext(Activity activity) {
        // Falls back in order: the AppCompat delegate's themed context, then the framework action
        // bar's themed context, then the activity itself.
        if (activity instanceof ActionBarDrawerToggle.DelegateProvider) {
            ActionBarDrawerToggle.Delegate delegate = ((ActionBarDrawerToggle.DelegateProvider) activity).getDrawerToggleDelegate();
            if (delegate != null) {
                return delegate.getActionBarThemedContext();
            }
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            return actionBar.getThemedContext();
        }
        return activity;
    }

    /** Arrow drawable that paints a filled circle with centred white text in its top-right corner. */
    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        /**
         * The badge starts red until setBadgeColor changes it; the text is white, bold and centred
         * on the x passed to drawText.
         */
        private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The badge is hidden by default; a null or empty text gives a plain circle.
         */
        private boolean badgeVisible;
        private String badgeText;

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            badgePaint.setStyle(Paint.Style.FILL);
            badgePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setFakeBoldText(true);
        }

        void setBadgeColor(int color) {
            badgePaint.setColor(color);
            invalidateSelf();
        }

        void setBadgeVisible(boolean visible) {
            badgeVisible = visible;
            invalidateSelf();
        }

        void setBadgeText(String text) {
            badgeText = text;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!badgeVisible) {
                return;
            }
            Rect bounds = getBounds();
            // The radius is a quarter of the shorter side, so the circle's diameter is half of it.
            // For 48 by 48 bounds the radius is 12.
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            // Bounds that are still empty, before layout, give radius 0, and no badge is drawn.
            if (radius <= 0) {
                return;
            }
            // The centre sits one radius in from the right edge and one radius down from the top,
            // so the circle touches both edges; with radius 12, that is 12 in and 12 down.
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, badgePaint);
            if (badgeText != null && !badgeText.isEmpty()) {
                // Texts of three or more characters use a smaller size so they fit. With radius
                // 12, "100" gets size 10.8 and "9" gets 15.6.
                textPaint.setTextSize(radius * (badgeText.length() > 2 ? 0.9f : 1.3f));
                // ascent is negative. Subtracting half of descent plus ascent moves the baseline
                // down by half the glyph height, which centres the text vertically on centerY.
                float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
                canvas.drawText(badgeText, centerX, baseline, textPaint);
            }
        }
    }
}
