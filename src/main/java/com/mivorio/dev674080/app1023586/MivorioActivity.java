package com.mivorio.dev674080.app1023586;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.mivorio.dev674080.app1023586.databinding.MainDrawerLayoutBinding;

/**
 * Base of the screens: the main drawer frame with its toolbar and, below the bar, the screen's
 * own layout above the player bar. A screen gives its layout through {@link #setContentView()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Limits the delayed ad load to one post per activity instance, although onStart runs again
     * each time the screen returns.
     */
    private boolean adLoadPosted;

    /** Tells whether a parent screen can be reached for Up navigation. */
    public static class ParentHelper {
        public ParentHelper() {
        }

        /** True when a class named in the activity's parent class names exists (style: its look). */
        public boolean isReachable(Activity activity, String style) {
            // Only a MivorioActivity has parent class names, so any other activity is never
            // reachable. The first name that loads is enough.
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not in this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** The toolbar's colour is known (-1: none); controlsColor -1 takes the toolbar theme's. */
    protected abstract void onToolbarSwatchReady(int swatch, int controlsColor);

    protected abstract boolean isToolbarEnabled();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame is inflated with no parent; super.setContentView(View) then gives it
        // match-parent size.
        View root = getLayoutInflater().inflate(R.layout.main_drawer_layout, null);
        // binds the frame's views; the binding keeps itself as the root's tag
        new MainDrawerLayoutBinding(null, root);
        // This calls the framework method directly, because the override below looks for
        // music_controls, which exists only after this call.
        super.setContentView(root);
        if (isToolbarEnabled()) {
            // A ViewStub can be inflated only once; this is the only place that does it.
            View appBar = ((ViewStub) findViewById(R.id.app_bar)).inflate();
            setSupportActionBar((Toolbar) appBar.findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // This comes after the frame and toolbar exist, because setContentView(int) needs
        // music_controls in place.
        setContentView();
    }

    /** Puts the screen's layout below the bar and above the player bar. */
    @Override
    public void setContentView(int layoutResID) {
        // music_controls must be in the frame. The screen's layout goes in at its index, which
        // pushes the player bar below it.
        View controls = findViewById(R.id.music_controls);
        ViewGroup column = (ViewGroup) controls.getParent();
        View content = getLayoutInflater().inflate(layoutResID, column, false);
        // A height of 0 with weight 1 gives the content all the space the column leaves over. The
        // column must be a LinearLayout for these params.
        column.addView(content, column.indexOfChild(controls),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ContextColors.getColor(this, R.attr.colorPrimary);
        // setStatusBarColor exists only from API 21; older devices keep the theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            // The post runs after onStart returns, once the decor view is attached, so the
            // screen's views exist when ads load.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    /** Runs once after the first start, when the screen has its views; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screen's menu is in; the result is what onCreateOptionsMenu returns. The app has no
     * common items to add to a screen's menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
