/*
 * Gives every screen a common lifecycle. onCreate calls the subclass's setContentView, installs
 * the layout's toolbar as the action bar with Up shown when isParentReachable says so, and posts
 * onDelayedAdLoad half a second later; onPostCreate then reports the toolbar swatch. Up is
 * resolved by findParent, which walks getParentClassNamesArray and keeps the first name the
 * package manager knows as an activity of this app. onDestroy removes the pending ad callback so
 * it never runs on a screen that is gone. Subclasses supply the layout, flags and report values
 * through the abstract methods.
 */
package com.rallanor.rachideljay.Sounnah;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen through {@link #setContentView()}, puts the
 * layout's toolbar in place of the action bar, shows Up when the screen has a parent screen to go
 * to, and tells the screen when its toolbar colours are known ({@link #onToolbarSwatchReady}) and
 * when the screen has settled enough to load ads ({@link #onDelayedAdLoad}).
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Ads wait until the first frames are drawn, so they never hold up opening the screen.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 500L;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * delayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    /**
     * One Runnable instance is kept so onDestroy can remove exactly what onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    /**
     * Set only when the toolbar view exists and became the action bar; it gates the swatch
     * callback in onPostCreate.
     */
    private boolean toolbarReady;

    /**
     * Tells whether a screen can navigate Up: its parent must be another screen declared in this
     * app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * design names the navigation design the screen was made for. The app has one navigation
         * tree, so every design finds its parents the same way: through the activity's
         * getParentClassNamesArray().
         */
        public boolean isReachable(AndromoActivity activity, String design) {
            // Reachable means findParent returns a class name, so a screen whose parent list is
            // null, or names only itself or classes that are not activities of this app, is not
            // reachable.
            return findParent(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, since the toolbar is looked up in the layout this
        // sets.
        setContentView();
        // With the toolbar disabled or absent from the layout, toolbarReady stays false and
        // onToolbarSwatchReady is never called.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // This only shows or hides the Up arrow; what Up does is decided in
                    // onOptionsItemSelected through findParent.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                toolbarReady = true;
            }
        }
        // Posted every time onCreate runs, including when the screen is created again after a
        // configuration change.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The swatch is reported here rather than in onCreate: the screen's onCreate has then built
     * every view the colours go to, including the ones inflated from view stubs.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarReady) {
            // -1 as the text colour lets the screen take it from its toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the callback could fire after the screen is gone if it closes within the
        // delay.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up opens the parent screen, reusing it if it is already in the task, and closes this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // When no parent is found, the event goes on to the superclass instead.
            String parent = findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                // The class name is resolved within this app's package, the same way findParent
                // checked it.
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                // Returning true marks Up as handled, so the superclass never sees it.
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a screen's options menu. addBaseItems asks for the base's own items after the
     * screen's; the base has none, so the menu is shown as the screen built it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Always true, so the menu is always shown.
        return true;
    }

    /**
     * Sets the activity title and, only when an action bar was installed, the action bar title
     * too.
     */
    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Called once, shortly after the screen is created.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar is in place, with its background colour and its text colour; -1
     * stands for a colour that is not given.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * Sets the screen's layout; called by onCreate before anything looks for a view.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens that are this screen's parent, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Kind of screen, for usage reports.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Title of the screen, for usage reports.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the screen colours the window itself rather than through its theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen that shows one item of another screen's list.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The first parent named by the activity that is a screen declared in this app, other than the
     * activity itself, or null.
     */
    private static String findParent(AndromoActivity activity) {
        // The first name that resolves wins, so the array's order is the order of preference.
        String[] parents = activity.getParentClassNamesArray();
        if (parents == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String parent : parents) {
            // Nulls and the screen's own class are skipped, so a screen never becomes its own
            // parent.
            if (parent == null || parent.equals(activity.getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a name not declared as an
                // activity of this package; flags 0 asks for no extra data.
                packageManager.getActivityInfo(new ComponentName(activity, parent), 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next one.
            }
        }
        return null;
    }
}
