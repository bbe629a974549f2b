/*
 * Robolectric checks of the app's entry flow, each test building activities inside the JVM. The
 * launcher intent resolves to MainActivity, which shows its version text. A login against a
 * stopped LeaveServer ends in an alert carrying Utility.requestDataError. After a login through
 * AppDriver, every drawer tile of the Dashboard is clicked in order. The tile test depends on the
 * order of Dashboard.tiles and Dashboard.screens: the first seven tiles swap fragments, the
 * following ones start activities, and the last one logs out.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import leaveserver.LeaveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("BEST-LMS Version 2.4", AppDriver.text(main.getWindow().getDecorView(), R.id.txtview_version));
        // No next started activity means setup leaves the user on the login screen rather than
        // moving on to another activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreachableServerEndsInTheRequestError() throws Exception {
        // The server is stopped before the activity is built, so the request sent by the login
        // click cannot be answered.
        LeaveServer.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.bestuser)).setText("12345");
        ((TextView) main.findViewById(R.id.bestmpin)).setText("1234");
        main.findViewById(R.id.loginbtn).performClick();
        assertTrue(AppDriver.awaitAlert().contains(Utility.requestDataError));
    }

    @Test
    public void eachDrawerTileOpensItsScreen() throws Exception {
        AppDriver.server();
        Dashboard dashboard = AppDriver.login("12345", "1234");
        GridView grid = (GridView) dashboard.findViewById(R.id.drawer_grid);
        Class<?>[] fragments = {dashboard_main.class, FragLeaveApplicationAdd.class, FragCasualLeave.class,
                FragPrivilegeLeave.class, FragSickLeave.class, FragPartDay.class, FragSubstituteLeave.class};
        // The loop stops one short of the last tile, which logs out and is checked after the loop.
        // Example: tile 9 lies past the seven fragment tiles, so the screen it is expected to
        // start is Dashboard.screens[9 - 7], that is Dashboard.screens[2].
        for (int tile = 0; tile < Dashboard.tiles.length - 1; tile++) {
            grid.performItemClick(null, tile, tile);
            AppDriver.await(() -> true);
            if (tile < fragments.length) {
                Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
                assertEquals(fragments[tile], shown.getClass());
                assertEquals(Dashboard.tiles[tile], dashboard.getTitle().toString());
            } else {
                Intent started = shadowOf(dashboard).getNextStartedActivity();
                assertEquals(Dashboard.screens[tile - fragments.length].getName(), started.getComponent().getClassName());
                Activity screen = Robolectric.buildActivity(Dashboard.screens[tile - fragments.length].asSubclass(Activity.class), started).setup().get();
                assertTrue(!screen.isFinishing());
                // ActivityBESTImageMessage is exempt from the back-navigation check below.
                if (screen instanceof ActivityBESTImageMessage)
                    continue;
                // back goes to the Dashboard below, clearing what stands above it
                screen.onBackPressed();
                Intent back = shadowOf(screen).getNextStartedActivity();
                assertEquals(Dashboard.class.getName(), back.getComponent().getClassName());
                // The flags are compared for exact equality, so any extra flag on the back intent
                // fails the test.
                assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
            }
        }
        grid.performItemClick(null, Dashboard.tiles.length - 1, 0);
        assertEquals(MainActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // With "" as the default, both a removed key and an emptied value pass, so logging out
        // must leave no check number stored.
        assertEquals("", BestlmsSharedPreferences.readSharedSetting(dashboard, "checkno", ""));
    }
}
