/*
 * Gives PreferenceActivity, which has no AppCompat support of its own, a support-library action
 * bar by handing setContentView and each lifecycle step to one AppCompatDelegate that
 * getDelegate() creates on first use. The delegate must see the lifecycle in the order the
 * activity goes through it, so a subclass that overrides these methods has to keep calling super.
 */
package com.lorlaria.tim.weatherapp.Weather;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that gets its action bar from the support library's AppCompatDelegate, so
 * that the settings screen shows the same bar, title and Up button as the rest of the app.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate runs first because PreferenceActivity's onCreate sets its list layout
        // through setContentView, which is routed to the delegate and needs it ready.
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    // PreferenceActivity sets its list layout here; the delegate puts it below the action bar.
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // No AppCompatCallback is passed, so no action-mode events are reported back.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
