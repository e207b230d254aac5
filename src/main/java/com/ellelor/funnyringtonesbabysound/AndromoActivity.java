package com.ellelor.funnyringtonesbabysound;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the screen's layout, the toolbar (action bar) title
 * and Up navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run before setContentView and getSupportActionBar, which rely on what
        // AppCompatActivity sets up here.
        super.onCreate(savedInstanceState);

        // Let the screen set its layout (subclasses look up their views right after this)
        setContentView();

        // Set up the toolbar
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme has none. The Up arrow is shown only when a parent
        // screen can be found.
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the screen's layout; called once from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the screen title in the toolbar.
     */
    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * Whether Up navigation to a parent screen is offered.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully-qualified class names of the screens that may serve as parent for Up.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called with the toolbar colours; the base does nothing with them.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /**
     * Finishes creating the options menu the subclass has inflated. No menu extensions
     * exist, so addExtensions adds nothing; returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addExtensions)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up: go back to the parent screen
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            // When no parent class loads, the item falls through to the default handling.
            Class<?> parentClass = findParentClass(this);
            if (parentClass != null)
            {
                Intent intent = new Intent(this, parentClass);
                // With CLEAR_TOP and SINGLE_TOP, a parent already in the task comes to the front
                // and gets onNewIntent instead of being created again. Screens above it are
                // finished.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing keeps this screen from staying behind the parent.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent class name that loads as an Activity other than the screen itself, or null
    private static Class<?> findParentClass(AndromoActivity activity)
    {
        for (String className : activity.getParentClassNamesArray())
        {
            try
            {
                Class<?> parentClass = Class.forName(className);
                // Names that load but are not Activities are skipped. The screen's own class is
                // skipped so Up never reopens the same screen.
                if (Activity.class.isAssignableFrom(parentClass) && parentClass != activity.getClass())
                    return parentClass;
            }
            catch (ClassNotFoundException e)
            {
                // Not a class of this app: try the next name
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * True when one of the screen's parent class names is an Activity other than the
         * screen itself. themeFamily names the theme family carrying the Up arrow; the app
         * has one family, so it does not change the result.
         */
        public boolean isReachable(AndromoActivity activity, String themeFamily)
        {
            // themeFamily is not read.
            return findParentClass(activity) != null;
        }
    }
}
