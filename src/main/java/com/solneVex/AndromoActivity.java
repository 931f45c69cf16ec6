package com.solneVex;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's pages: sets the page's content view, installs the layout's Toolbar as the
 * action bar (with an Up arrow when a parent activity exists) and loads ads once the window shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Called from onCreate; the page sets its layout here. */
    protected abstract void setContentView();

    /** True when the Up arrow should lead to a parent activity. */
    protected abstract boolean isParentReachable();

    /** Class names of the activities that can be this page's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Colours of a toolbar image swatch (-1 = none). The toolbar here has no image, so the base
     * never has a swatch to report; pages colour their controls from the toolbar theme instead.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so the toolbar lookup below finds a view in the page's
        // own layout.
        setContentView();

        // With the toolbar disabled, no action bar is installed here and the Up arrow is never
        // set.
        if (isToolbarEnabled()) {
            // The layout themes the toolbar with ?attr/toolbar_theme.
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the window's own action bar, and nothing is
            // installed.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow follows isParentReachable alone; the parent class names are not
                    // checked at this point.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }

        // Runs once the window is attached, i.e. after the page is first shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called once after the page is shown; pages load their banner here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a page's options menu. The base adds no items of its own, so
     * addBaseItems changes nothing; the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        // AppCompat forwards the title to the support action bar when there is one.
        setTitle(resId);
    }

    /**
     * Answers whether a page has a parent activity to go up to: one of the class names from its
     * getParentClassNamesArray() must exist in the app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The navigation style ("material" = Up arrow in the toolbar) does not change the answer. */
        public boolean isReachable(Activity activity, String style) {
            // Only AndromoActivity pages declare parent names, so any other activity has no
            // parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // A null or empty array gives false.
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        // The first name that loads ends the search with true. Class.forName also
                        // initializes the class, running its static initializers.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app; try the next one
                    }
                }
            }
            return false;
        }
    }
}
