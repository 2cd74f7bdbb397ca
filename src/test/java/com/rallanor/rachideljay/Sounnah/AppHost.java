/*
 * Finds every activity the manifest lists under the launcher category and builds each one with
 * Robolectric. The harness is then pumped, and the window is laid out at 1080 by 1920 pixels.
 * Finally it prints the toolbar title, each visible list row and the player line, and draws the
 * window into a PNG. Every launcher screen must hold the toolbar, recycler, track_title,
 * time_current and time_total views, or a lookup or cast throws and ends the run.
 */
package com.rallanor.rachideljay.Sounnah;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;


/**
 * Starts each launcher screen as a device would, prints what it shows and saves its picture as
 * screen-NAME.png in the build directory. Not a test: run it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The system hands the screens the player service's binder, and started services run.
        AudioHarness host = new AudioHarness();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            Class<?> screen = Class.forName(info.activityInfo.name);
            // setup runs create, start, postCreate, resume and visible, so the screen is fully
            // shown before it is read.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class),
                    new Intent(main).setClassName(app, info.activityInfo.name)).setup().get();
            // Pumped after setup, so whatever the screen asked for while starting is in place
            // before it is printed.
            host.pump();
            View window = activity.getWindow().getDecorView();
            // 1080 by 1920 is the configured 360 by 640 dp at xxhdpi's threefold scale. Measuring
            // and laying out by hand gives the views sizes to draw at.
            window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 1080, 1920);
            System.out.println(screen.getSimpleName() + ": " + ((Toolbar) window.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) window.findViewById(R.id.recycler);
            // Only attached rows are children, so rows beyond the window's height are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + text(list.getChildAt(i), R.id.row_title) + " | " + text(list.getChildAt(i), R.id.row_description));
            }
            System.out.println("  player: " + text(window, R.id.track_title) + " " + text(window, R.id.time_current)
                    + " / " + text(window, R.id.time_total));
            Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // The buildDir system property picks the output folder; without it the files go to
            // "target" under the working directory.
            File file = new File(System.getProperty("buildDir", "target"), "screen-" + screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect for PNG, which is lossless.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
