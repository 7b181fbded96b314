/*
 * Keeps one label view for the whole process and moves it into whichever holder asks for it,
 * showing it there. clearInstance removes it and drops it, so the next request builds a fresh one.
 * Both entry points lock on the class, so creating, moving and clearing never interleave.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small label over the game while a sync match with analytics on is in progress.
 */
public class SyncOverlayView extends TextView {

    private static SyncOverlayView sInstance;

    private SyncOverlayView(Context context) {
        super(context);
        setText("Sync match");
        setTextColor(Color.WHITE);
        // The top byte of the colour is alpha, and it is below full, so the game shows through the
        // label.
        setBackgroundColor(0xCC0D47A1);
        // The padding is in raw pixels, not dp, so it looks smaller on dense screens.
        setPadding(16, 8, 16, 8);
    }

    // Made once; a view has one parent, so a later holder takes it from the earlier one.
    public static synchronized SyncOverlayView getInstance(Activity activity, ViewGroup holder) {
        if (sInstance == null) {
            sInstance = new SyncOverlayView(activity);
        }
        // Asking again with the same holder neither detaches nor re-adds the view, so repeated
        // calls don't churn the hierarchy.
        if (sInstance.getParent() != holder) {
            detach();
            holder.addView(sInstance, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        // The view is made visible on every call, which undoes any hiding done since the last
        // request.
        sInstance.setVisibility(VISIBLE);
        return sInstance;
    }

    public static synchronized void clearInstance() {
        if (sInstance != null) {
            detach();
            // With the field cleared, the next getInstance builds a new view on the caller's
            // activity.
            sInstance = null;
        }
    }

    private static void detach() {
        ViewParent parent = sInstance.getParent();
        // The parent is null when the view is unattached; the check also skips a parent that is
        // not a ViewGroup.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(sInstance);
        }
    }
}
