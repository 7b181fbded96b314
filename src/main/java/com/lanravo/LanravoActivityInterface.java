/*
 * The route by which GameActivityDelegate calls Activity's own setContentView and findViewById,
 * whose overrides otherwise send those calls to the delegate.
 */
package com.lanravo;

import android.view.View;

/**
 * Lets GameActivityDelegate reach the Activity's own content view and view lookup, which the
 * activity itself hands on to the delegate.
 */
public interface LanravoActivityInterface {

    void setContentViewInternal(View view);

    void setContentViewInternal(int layoutResID);

    View findViewByIdInternal(int id);
}
