package com.mivorio.dev137436.app386011;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar from the hooks its subclass
 * gives, and takes Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether one of an activity's parent classes is in the app, so that Up can reach it. */
    public static class ParentReachabilityChecker {
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParentClass() != null;
            }
            return reachable;
        }
    }

    protected void setContentView() {
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Takes the colours of the screen's artwork; -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeResourceId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResourceId != 0) {
            setTheme(themeResourceId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (!isDetailActivity() && parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }
}
