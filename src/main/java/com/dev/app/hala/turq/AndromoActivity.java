package com.dev.app.hala.turq;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the screen's content view, installs the toolbar as the
 * support action bar and hands the toolbar colour to the screen once its onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /**
     * Called after the screen's onCreate with the toolbar background colour and the title text
     * colour; -1 means no colour was given.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

    /** Class names of the screens the Up button leads to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has inflated its controls by now, so it can colour them.
        onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), -1);
    }

    void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Called when a content ad may be loaded; the screens reload theirs. */
    public void onDelayedAdLoad() {
    }

    /** The shared part of the screens' options menu: it adds nothing, so the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = getReachableParentName();
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray that is a declared activity, or null. */
    private String getReachableParentName() {
        for (String name : getParentClassNamesArray()) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app, try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentResolver {

        /** The navigation style is not used: every style goes up the same way. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return activity.getReachableParentName() != null;
        }
    }
}
