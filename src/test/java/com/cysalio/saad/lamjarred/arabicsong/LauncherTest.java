/*
 * Checks under Robolectric that the package's launch intent opens MainActivity, and that
 * MainActivity is also the first entry of the activity_000_classes array. Every manifest activity
 * whose parent is MainActivity is gathered, and the launcher's list must hold exactly that many
 * rows. Row i must show activity i's label, and tapping it must start activity i.
 */
package com.cysalio.saad.lamjarred.arabicsong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    /** The host starts the manifest's launcher: MainActivity, the screens' parent, lists each screen and opens the one tapped. */
    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception
    {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)[0]);

        // Screens are kept in the order the package manager reports them, and row i is compared
        // with entry i, so the list must follow that same order.
        List<ActivityInfo> screens = new ArrayList<>();
        for (ActivityInfo info : packageManager.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities)
        {
            if (MainActivity.class.getName().equals(info.parentActivityName))
            {
                screens.add(info);
            }
        }

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("Arabic Songs", activity.getTitle().toString());
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screens.size(), list.getCount());
        for (int i = 0; i < screens.size(); i++)
        {
            assertEquals(activity.getString(screens.get(i).labelRes), list.getItemAtPosition(i).toString());
            // Clicking with a null view still runs the list's item listener.
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent from its own tap.
            list.performItemClick(null, i, i);
            assertEquals(screens.get(i).name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
