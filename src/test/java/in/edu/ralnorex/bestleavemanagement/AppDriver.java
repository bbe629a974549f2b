package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import leaveserver.LeaveServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app under Robolectric as a user would: the server calls run on real threads. */
final class AppDriver {

    private AppDriver() {
    }

    /** The leave server stand-in, running and holding its seed data. */
    static LeaveServer server() throws Exception {
        LeaveServer server = LeaveServer.start();
        server.reset();
        return server;
    }

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it).
     * The clock moves on too, so that delayed messages of background loopers come due.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Waits for a dialog other than a progress dialog and returns its message. */
    static String awaitAlert() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until the activity starts another one, and starts that one. */
    static <T extends Activity> T awaitStarted(Activity from, Class<T> expected) throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            fail("started " + next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** What the server answers the app's own request for this check number and month. */
    static JSONObject ask(String method, String... fields) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2)
            form.put(fields[i], fields[i + 1]);
        return new JSONObject(new RequestData().sendPostRequest(new Utility().getURLPath() + "/webresources/" + method, form));
    }

    static String text(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        return ((TextView) view).getText().toString();
    }

    /** First login on MainActivity, through to the Dashboard it opens. */
    static Dashboard login(String checkno, String mpin) throws Exception {
        // The system starts the manifest's providers with the app; Robolectric does so only on request.
        // Each test is a new app process: Picasso's singleton of an earlier test has lost its threads.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.bestuser)).setText(checkno);
        ((TextView) main.findViewById(R.id.bestmpin)).setText(mpin);
        main.findViewById(R.id.loginbtn).performClick();
        return awaitStarted(main, Dashboard.class);
    }
}
