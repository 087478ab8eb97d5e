/*
 * Builds the launcher list at creation from the package manager's record of this app's activities,
 * keeping only those declared with this class as parent. Class names and labels go into two lists
 * filled in the same order, so a row's position picks the matching class on tap.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the audio screens (the manifest's activities whose parent is this one)
 * by their titles and opens the one tapped.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final List<String> screens = new ArrayList<>();
        List<CharSequence> titles = new ArrayList<>();
        try
        {
            ActivityInfo[] activities = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo activity : activities)
            {
                // Activities declared without a parent have a null parentActivityName, which
                // equals() simply rejects.
                if (MainActivity.class.getName().equals(activity.parentActivityName))
                {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(this.getPackageManager()));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is installed while it runs, so this is treated as unreachable.
            throw new IllegalStateException(e);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // setClassName with this context targets the named class in the app's own package.
                MainActivity.this.startActivity(new Intent().setClassName(MainActivity.this, screens.get(position)));
            }
        });
        this.setContentView(list);
    }
}
