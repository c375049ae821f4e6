package com.dalrovik.harmonize;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar and its colours, Up navigation,
 * and loads the ad a while after the screen starts.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    // Milliseconds after onCreate before the delayed ad load
    private static final long AD_DELAY = 2000;

    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        adHandler.postDelayed(delayedAdLoad, AD_DELAY);
    }

    // The toolbar colours are handed on once the derived screen has built its views
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeAttributes.getAttributeColor(this, R.attr.colorPrimary),
                                 ThemeAttributes.getAttributeColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    // Up navigation closes this screen and returns to its parent
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Called with the toolbar colour and the theme's dark primary colour once the toolbar is set up
    protected void onToolbarSwatchReady(int toolbarColor, int primaryDarkColor) {
    }

    // Called once, a while after the screen is created
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            setTitle(titleId);
        }
    }

    // Finishes the options menu that a derived screen inflated; true shows it
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a parent screen can be reached.
     */
    public static class ParentChecker {
        public boolean isAvailable(Context context, String style) {
            if (context instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
                String own = context.getClass().getSimpleName();
                for (String parent : parents) {
                    if (!own.equals(parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
