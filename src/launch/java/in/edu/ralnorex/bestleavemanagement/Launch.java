/*
 * Runs the app under Robolectric from a plain main method, which runs the single JUnit test so the
 * runner can set up the Android runtime first. The test resolves the package's launch intent and
 * builds that activity, then builds each activity the last one started, until none is started. It
 * then prints the text of the final screen's visible text views and renders its whole window into
 * a 480x800 PNG. The process exits with 0 if the test passed and 1 if it failed.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric. It opens the activity that the manifest names
 * as launcher, follows the activities it starts, prints what the screen shows and writes
 * target/screen.png. Not a test; run it with `mvn -q test-compile exec:exec` (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner create the application and package
        // manager; calling start() directly would have neither.
        Result result = JUnitCore.runClasses(Launch.class);
        if (!result.wasSuccessful())
            System.out.println(result.getFailures());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The launcher activity the manifest declares; if there is none this is null, the loop
        // never runs and activity stays null.
        Intent intent = pm.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity activity = null;
        while (intent != null) {
            // setup() drives the activity through create, start and resume; asSubclass throws if
            // the intent names a class that is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Pops the next intent this activity started, or null. Null ends the loop, so a
            // launcher that at once starts a login screen leaves the login screen as the one
            // printed and drawn.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getSimpleName() + "\nTitle: " + activity.getTitle());
        print(root);
        // Exact specs fix the layout at 480x800 whatever the host display is, matching the bitmap
        // below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and edit fields are TextViews too; an empty one prints its hint in brackets,
            // and "[null]" if it has no hint.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
