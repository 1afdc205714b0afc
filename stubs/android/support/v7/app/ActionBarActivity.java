/*
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose getSupportActionBar() hands on the platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    /**
     * Returns the platform android.app.ActionBar, where appcompat returns its own
     * android.support.v7.app.ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
