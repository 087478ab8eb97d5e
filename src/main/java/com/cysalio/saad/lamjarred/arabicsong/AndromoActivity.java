package com.cysalio.saad.lamjarred.arabicsong;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content through the no-argument setContentView()
 * hook, shows Up when the parent screen can be reached and returns to it, and loads the ad
 * banner once the screen is up.
 */
public abstract class AndromoActivity extends Activity
{
    /**
     * True when Up should show and lead somewhere; checked in onCreate and again on each Up press.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the parent screens; Up starts only the first entry.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Each subclass sets its layout here, and onCreate calls it before any view is looked up.
     */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int bg, int fg);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView();

        ActionBar actionBar = this.getActionBar();
        if (actionBar != null && this.isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The banner is loaded after the screen has been laid out.
        this.getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // A screen already finishing when the post runs gets no banner.
                if (!AndromoActivity.this.isFinishing())
                {
                    AndromoActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * Subclasses override this; what it returns is the object the platform keeps across a
     * configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return this.onRetainCustomNonConfigurationInstance();
    }

    protected void setToolbarTitle(int resId)
    {
        this.setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && this.isParentReachable())
        {
            Intent intent = new Intent();
            intent.setClassName(this, this.getParentClassNamesArray()[0]);
            // CLEAR_TOP goes back to an existing parent instance and drops the screens above it,
            // instead of stacking a new parent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent screen exists, so that Up can return to it. */
    public static class ParentChecker
    {
        /**
         * The style argument is not read. A parent counts as reachable only when its first class
         * name can be loaded.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0)
            {
                return false;
            }
            try
            {
                Class.forName(parents[0]);
                return true;
            }
            catch (ClassNotFoundException e)
            {
                return false;
            }
        }
    }
}
