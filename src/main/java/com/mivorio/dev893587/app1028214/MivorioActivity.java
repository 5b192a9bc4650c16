/*
 * onCreate lets the screen set its layout, then, when the toolbar is enabled, installs
 * R.id.toolbar as the action bar with Up shown if a parent is reachable. onPostCreate passes the
 * theme's colorPrimary to onToolbarSwatchReady. onOptionsItemSelected handles Up by opening the
 * first parent screen and finishing this one.
 */
package com.mivorio.dev893587.app1028214;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the screen supplies its layout through {@link #setContentView()},
 * and the base sets up the toolbar from it, offers Up to a parent screen where one is reachable,
 * and hands the toolbar's colours to the screen once the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of a screen's parent activities is part of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(MivorioActivity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            // getActivityInfo throws for a class that is not an activity of this app, so such
            // names are skipped. The first that resolves gives true; an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // With the toolbar enabled, the layout set just above must contain a Toolbar with this
            // id.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's controls exist now; -1 asks the screen to take the text colour from its
        // toolbar theme.
        if (toolbar != null) {
            // toolbar is non-null only when isToolbarEnabled() was true in onCreate.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    /** Called with the toolbar's background and text colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Ends a screen's options menu creation. The flag asks for the base's own items; this app's
     * base has none to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Returns super's result; addCommonItems changes nothing here.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the screen's ads may be loaded again. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            // Up always opens parents[0], even when ParentChecker matched a later name.
            Intent intent = new Intent().setClassName(this, parents[0]);
            // CLEAR_TOP reuses an instance of the parent already in the task and closes the
            // screens above it; finish() also closes this one.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
