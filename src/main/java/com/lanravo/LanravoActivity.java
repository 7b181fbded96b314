/*
 * Forwards a game activity's lifecycle callbacks, setContentView and findViewById to the
 * GameActivityDelegate for this activity. It also offers Activity's own versions of those view
 * calls through the Internal methods, so the delegate can reach the real window. In each lifecycle
 * call Activity runs first and the delegate after, except in onDestroy, where the delegate goes
 * first while the activity is still whole.
 */
package com.lanravo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanravo.util.GameActivityDelegate;

/**
 * The activity a game extends: it hands its lifecycle, content view and view lookup to
 * GameActivityDelegate, which passes them through or streams the game through a virtual display.
 */
public class LanravoActivity extends Activity implements LanravoActivityInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the game's own onCreate goes on to set its content.
        GameActivityDelegate.getInstance(this).onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameActivityDelegate.getInstance(this).onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameActivityDelegate.getInstance(this).onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameActivityDelegate.getInstance(this).onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameActivityDelegate.getInstance(this).onRestart();
    }

    @Override
    protected void onDestroy() {
        GameActivityDelegate.getInstance(this).onDestroy();
        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        // Never calls super: the delegate decides where the content goes, and it reaches the
        // window only through setContentViewInternal.
        GameActivityDelegate.getInstance(this).setContentView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        GameActivityDelegate.getInstance(this).setContentView(layoutResID);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // The cast is unchecked, so a wrong T fails where the caller assigns the result.
        return (T) GameActivityDelegate.getInstance(this).findViewById(id);
    }

    @Override
    public void setContentViewInternal(View view) {
        // Activity's own method, which skips the override above; that override would send the call
        // back into the delegate.
        super.setContentView(view);
    }

    @Override
    public void setContentViewInternal(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public View findViewByIdInternal(int id) {
        return super.findViewById(id);
    }
}
