/*
 * Gives every screen the same start-up order: onCreate runs the subclass's setContentView hook and
 * then turns on the Up button when isParentReachable says so. Later, onPostCreate resolves the
 * primary colour and the toolbar theme's tint and passes both to onToolbarSwatchReady. Subclasses
 * supply the abstract hooks, and ParentReachability ties reachability to a non-empty parent class
 * list.
 */
package com.miritix.petertosh;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate calls the setContentView() hook, so a screen can look up its
 * views right after super.onCreate. Once the screen is created, onToolbarSwatchReady gets the action
 * bar's colour and the text tint of the toolbar theme.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs after super.onCreate and before getSupportActionBar, so the action bar is
        // looked up only once the screen's layout is set.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up shows only when the subclass reports a reachable parent; with no action bar
            // nothing is changed.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stays as the tint whenever toolbar_theme resolves to 0, so onToolbarSwatchReady
        // always gets a value.
        int tint = -1;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tint = ThemeUtils.getColorFromTheme(ThemeUtils.obtainTheme(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), tint);
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        // The activity title is set as well, so it follows the new title even when there is no
        // action bar.
        setTitle(titleRes);
    }

    /**
     * Called by a screen once it has inflated its own items; the flag asks for extra base items,
     * of which there are none. True shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and the flag are not read; the result is whatever AppCompatActivity returns
        // for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** Ads load after a delay; the ad stand-in shows nothing, so nothing calls this yet. */
    public void onDelayedAdLoad() {
    }

    /** toolbarColor is the action bar's colour (-1 for none), tint the colour of its text. */
    protected void onToolbarSwatchReady(int toolbarColor, int tint) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /** Up reaches a parent screen only when the screen names one. */
    public static class ParentReachability {
        public boolean isReachable(AndromoActivity activity, String themeName) {
            // themeName is not read; a screen with one or more parent class names counts as
            // reachable, and an empty array does not.
            return activity.getParentClassNamesArray().length > 0;
        }
    }
}
