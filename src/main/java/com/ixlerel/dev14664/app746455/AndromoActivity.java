/*
 * Base activity that lays out every screen and wires its action bar and Up navigation. onCreate
 * calls the subclass's layout hook before asking for the support action bar, then shows or hides
 * the bar and sets the Up arrow from isParentReachable(). onPostCreate always reports that there
 * is no toolbar swatch. A Home tap asks ParentChecker.findParent for the first parent class name
 * that the package manager knows. It then starts that screen with clear-top and single-top and
 * finishes this one. Subclasses supply the abstract hooks.
 */
package com.ixlerel.dev14664.app746455;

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
 * The base of every screen. onCreate calls the screen's setContentView() hook, then sets up the
 * action bar: shown when isToolbarEnabled(), with an Up arrow when isParentReachable() finds the
 * parent screen named by getParentClassNamesArray() declared in the manifest.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the first parent screen of an activity that the app declares. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when one of the activity's parent class names is an activity of this app other
         * than the activity itself. The style names the screen's navigation style; the material
         * style is the only one here, so it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Does the full manifest lookup on every call, so the answer is true exactly when
            // findParent returns a name.
            return findParent(activity) != null;
        }

        /** The first declared parent class name, or null when there is none. */
        public String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // A subclass may return null for "no parent"; that is handled the same as an empty
            // array.
            if (names == null) {
                return null;
            }
            for (String name : names) {
                // Null entries and the activity's own class are skipped, so a screen never
                // navigates Up to itself.
                if (name == null || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when the component is not in
                    // the manifest, so reaching the next line proves the name is declared. The
                    // returned info is not used.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    // The first declared name wins and later names are never checked. For example,
                    // {"a.Missing", "a.Home"} yields "a.Home".
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared: try the next name
                }
            }
            // Also reached when every name is null, the activity itself or undeclared.
            return null;
        }
    }

    /** Sets the screen's layout; called by onCreate before the action bar is set up. */
    protected abstract void setContentView();

    /**
     * Read once in onCreate; false hides the action bar, and then no Up arrow is set.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Only controls whether the Up arrow is drawn. The Home tap itself is handled in
     * onOptionsItemSelected, which looks up the parent again.
     */
    protected abstract boolean isParentReachable();

    /** The class names of the screens this one goes Up to, the first declared one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched, since the bar may be built from the
        // layout's toolbar. When no bar exists, all toolbar setup is skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screens here carry no header image to take a colour swatch from: -1 for both.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Called once the screen's views exist, with the toolbar swatch's background and text
     * colours; -1 means no swatch.
     */
    protected void onToolbarSwatchReady(int background, int color) {
    }

    /**
     * Sets the activity title from a string resource; the action bar shows that title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items with the inflater.
     * showSharedItems asks for menu items shared by all screens; this app has none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSharedItems) {
        // The menu argument goes to the framework default and the inflater and flag are not used
        // here; Activity's default returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad load that was put off at creation can run. The stand-in AdManager puts
     * none off, so nothing here calls it; screens reload their content ad in it.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id that the action bar gives its Home/Up button.
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up again rather than trusting isParentReachable(), so a tap
            // with no declared parent falls through to super.
            String parent = new ParentChecker().findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // With CLEAR_TOP, an existing parent instance in the task has the screens above it
                // removed. With SINGLE_TOP, that instance receives the intent instead of being
                // recreated; when there is none, a new parent starts.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // This screen is finished so it does not stay on the back stack next to the
                // parent.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
