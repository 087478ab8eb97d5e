package com.cysalio.saad.lamjarred.arabicsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (left out of the test run): launches the manifest's launcher
 * activity under Robolectric, prints the texts on screen and writes a PNG of it
 * (target/screen.png, or the path in -Dscreen.png). With -Dopen=TITLE it taps that title in the
 * launcher and shows that screen, its services run by ScreenHost; -Dtap=TITLE then taps that
 * row of the screen's list, so that it plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Activity activity;
        ScreenHost host = null;
        // Without -Dopen, only the launcher is built and no ScreenHost is made.
        if (System.getProperty("open") == null)
        {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(launcher, launch).setup().get();
        }
        else
        {
            host = new ScreenHost();
            activity = host.open(System.getProperty("open"));
            String tap = System.getProperty("tap");
            if (tap != null)
            {
                int row = 0;
                // Rows are searched from the top, and the first row with this title is tapped.
                while (!tap.equals(host.item(row).title))
                {
                    row++;
                }
                host.row(row).performClick();
                // One second of playing, so the screen shows the playing state when it is drawn.
                host.play(1000);
            }
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

        // Real pixels are drawn only because the class runs in the NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screen.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
        if (host != null)
        {
            host.close();
        }
    }

    private static void printTexts(View view)
    {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
