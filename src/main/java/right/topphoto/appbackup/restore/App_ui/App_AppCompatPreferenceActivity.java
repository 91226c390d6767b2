/*
 * Forwards the activity's lifecycle and content calls to one AppCompatDelegate, which draws the
 * support action bar over a plain PreferenceActivity. Create, post-create, post-resume, stop and
 * destroy each reach the delegate, and setContentView goes through it so the layout lands in the
 * delegate's decor.
 */
package right.topphoto.appbackup.restore.App_ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity with the AppCompat action bar, through AppCompatDelegate.
 */
public abstract class App_AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate inflates anything, or
        // AppCompat widgets are not substituted during inflation.
        getDelegate().installViewFactory();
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

    /** PreferenceActivity sets its list layout through here, so it goes below the action bar. */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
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
            // Made on first use with no callback; every later call gets the same delegate.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
