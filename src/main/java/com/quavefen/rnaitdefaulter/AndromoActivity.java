/*
 * A base screen whose subclasses answer abstract hooks for layout, toolbar, parent navigation,
 * window colour and analytics names. The shared onCreate uses only two of them, the layout hook
 * and isToolbarEnabled. The remaining methods are empty defaults or thin pass-throughs to the
 * framework.
 */
package com.quavefen.rnaitdefaulter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * then sets up the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{

    public static class ThemeChecker
    {

        /** Only "material" is known: the theme is material on API 21 and later. */
        public boolean isTheme(Context context, String theme)
        {
            // Both conditions must hold, so any other theme name, or "material" below API 21,
            // gives false; a null theme also gives false, because equals is called on the literal.
            return "material".equals(theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    public void onDelayedAdLoad()
    {
    }

    protected void onToolbarSwatchReady(int defaultColor, int titleColor)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The bar is hidden only when one exists and the subclass turns the toolbar off; a theme
        // with no action bar leaves it null and skips this step.
        if (actionBar != null && !isToolbarEnabled())
        {
            actionBar.hide();
        }
    }

    protected void setToolbarTitle(int stringResId)
    {
        setTitle(stringResId);
    }

    /**
     * The inflater and the flag are not used; only the menu reaches the framework's own
     * onCreateOptionsMenu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
