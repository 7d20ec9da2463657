/*
 * Gives every playlist screen a shared lifecycle. onCreate calls the subclass's setContentView()
 * hook, then configures the support action bar from isToolbarEnabled() and isParentReachable().
 * onPostCreate runs after the subclass's own onCreate; it resolves the toolbar colours and passes
 * them to onToolbarSwatchReady(), so by then the subclass's views must exist. Up navigation uses
 * findParent() to pick the first listed parent class that the package manager knows, and
 * ParentChecker exposes the same lookup to subclasses.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: builds the screen through its setContentView() hook, sets up the
 * action bar (title, Up to the parent screen) and hands the screen the toolbar theme's colours once
 * its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, named by its getParentClassNamesArray(), is an activity of
     * this app, so that Up can lead there.
     */
    public static class ParentChecker {

        /**
         * @param style the navigation style the screen asks for ("material": the action bar's Up
         *              arrow, the only one there is)
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The style argument does not change the result. Reachability depends only on whether
            // findParent() resolves a declared activity, so each call costs one package-manager
            // lookup per listed parent name.
            return activity.findParent() != null;
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether Up may lead to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Whether the screen shows one item's detail rather than a list. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen shows the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen colours its window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may lead to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen's views exist, with the theme's colorPrimary and the toolbar theme's
     * primary text colour; -1 where the theme has none.
     */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read and before the subclass's onCreate continues, so
        // subclasses can find their views as soon as super.onCreate returns.
        setContentView();

        // Null when the theme gives no action bar; both settings below are then skipped.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding wins over Up: a screen without a toolbar never gets the Up arrow, even when
            // its parent is reachable.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** The subclass's onCreate has built its views by now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 is the "no colour" marker that subclasses check for. It stays -1 when the theme has
        // no toolbar_theme attribute.
        int textColor = -1;
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // 0 means the attribute is unset, so there is no themed context to read a text colour
        // from.
        if (toolbarTheme != 0) {
            textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), textColor);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the screen's options menu.
     *
     * @param addSharedItems asks for the items all screens share; there are none yet
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // Hands the menu the subclass has already inflated to the platform's menu handling and
        // returns its verdict.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the ad service becomes ready after the screen was built; the screen then attaches
     * its banner. AdManager is never late, so nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    /** Up returns to the parent screen, which is brought to the front rather than started again. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled, and only while a parent resolves. Every other item, and
        // Up with no parent, falls through to the platform handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Looks the parent up again; the explicit component targets exactly that activity
            // class inside this app.
            final Intent up = new Intent().setComponent(findParent());
            // CLEAR_TOP removes any screens stacked above an existing parent instance, and
            // SINGLE_TOP lets that instance take the intent instead of being recreated.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            // The current screen is finished explicitly, so it does not stay behind the parent
            // when the parent was not already in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that the manifest declares, or null. */
    ComponentName findParent() {
        final String[] names = getParentClassNamesArray();
        // A subclass may return null to mean "no parents"; Up is then never offered.
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // Skips null entries and the screen's own class, so a screen that lists itself cannot
            // navigate Up to itself.
            if (name == null || name.equals(getClass().getName())) {
                continue;
            }
            // The component is built in this app's package, so only activities of this app can
            // match.
            final ComponentName parent = new ComponentName(this, name);
            try {
                // getActivityInfo throws NameNotFoundException for an undeclared class. Its result
                // is not needed, only the fact that it did not throw.
                getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next name
            }
        }
        // No listed name matched a declared activity; this is also the result for an empty array.
        return null;
    }
}
