/*
 * Robolectric tests of logging in and of the Dashboard. Each test starts the server through
 * AppDriver, then drives activities by setting texts and clicking views. It compares what the
 * screens show with replies fetched directly from the same server endpoints. dashboardView finds
 * the fragment shown in content_frame, dashboardData fetches the dashboard reply for a month, and
 * assertShows checks the first against the second. Shared preferences such as mPin, checkno,
 * curropendt and cycle set up the stored login state before a screen starts, and they show what a
 * flow saved.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before every test, so each test starts with the server up.
     */
    @Before
    public void startServer() throws Exception {
        AppDriver.server();
    }

    private static View dashboardView(Dashboard dashboard) {
        // The dashboard fields live in the fragment placed in content_frame, so they are looked up
        // in that fragment's view rather than in the activity's.
        Fragment shown = dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown.getView();
    }

    /**
     * Callers pass a 1-based month: Calendar.MONTH is 0-based, so they add 1, and January (0) is
     * sent as "1".
     */
    private static JSONObject dashboardData(int month, int year) throws Exception {
        return AppDriver.ask("users/getDashboardData", "userid", "12345", "mpin", "1234",
                "monthid", Integer.toString(month), "yearid", Integer.toString(year));
    }

    /** The balances and the 13 status figures on screen are those of the server's reply. */
    private static void assertShows(View view, JSONObject reply) throws Exception {
        assertEquals(reply.getJSONObject("currleaveledger").getString("opencl"), AppDriver.text(view, R.id.curropencl));
        assertEquals(reply.getJSONObject("currleaveledger").getString("openpl"), AppDriver.text(view, R.id.curropenpl));
        assertEquals(reply.getJSONObject("openleaveledger").getString("opensl"), AppDriver.text(view, R.id.yearopensl));
        assertEquals(reply.getString("curropendt"), AppDriver.text(view, R.id.curropendt));
        // The ids follow the order of the leavestatus array. Entry i of the reply must appear in
        // ids[i], so reordering either side breaks the match.
        int[] ids = {R.id.Lapplied, R.id.Lrecommend, R.id.Lnrecommend, R.id.Lsanction, R.id.Lnsanction, R.id.tlffr,
                R.id.lfafr, R.id.lfpfr, R.id.lfpfro, R.id.tlffs, R.id.lfafs, R.id.lfpfs, R.id.lfpfso};
        for (int i = 0; i < ids.length; i++)
            assertEquals(reply.getJSONArray("leavestatus").getJSONObject(i).getString("data"), AppDriver.text(view, ids[i]));
    }

    @Test
    public void firstLoginShowsTheDashboard() throws Exception {
        Dashboard dashboard = AppDriver.login("12345", "1234");
        View view = dashboardView(dashboard);
        assertEquals("Welcome... 12345 - RAMESH PATIL", AppDriver.text(view, R.id.Hello));
        Calendar now = Calendar.getInstance();
        // The dashboard opens on the current month, so this month's reply is what the screen must
        // show.
        assertShows(view, dashboardData(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR)));
        // For 12345 the recommend/sanction layout stays hidden; for 4512 the next test expects it
        // visible.
        assertEquals(View.GONE, view.findViewById(R.id.layoutrecsanc).getVisibility());
        // A successful login stores the entered mPIN; readSharedSetting returns the "" default
        // when nothing was saved.
        assertEquals("1234", BestlmsSharedPreferences.readSharedSetting(dashboard, "mPin", ""));
        SearchDialog search = Robolectric.buildActivity(SearchDialog.class).setup().get();
        search.findViewById(R.id.search).performClick();
        // Clicking search on the dialog finishes it.
        assertTrue(search.isFinishing());
    }

    @Test
    public void wrongOrEmptyMpinShowsTheServerError() throws Exception {
        // The expected text comes from the server's own authorizeUser reply to a wrong mPIN. The
        // same message is then required for the empty mPIN as well.
        String error = AppDriver.ask("users/authorizeUser", "checkno", "12345", "mpin", "9999").getString("error");
        for (String mpin : new String[]{"9999", ""}) {
            // A fresh MainActivity is built for each attempt, so the second try does not inherit
            // the first one's fields or dialogs.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((TextView) main.findViewById(R.id.bestuser)).setText("12345");
            ((TextView) main.findViewById(R.id.bestmpin)).setText(mpin);
            main.findViewById(R.id.loginbtn).performClick();
            assertEquals(error, AppDriver.awaitAlert());
            // A refused login starts no activity and leaves the stored mPin empty.
            assertEquals(null, shadowOf(main).getNextStartedActivity());
            assertEquals("", BestlmsSharedPreferences.readSharedSetting(main, "mPin", ""));
        }
    }

    @Test
    public void mpinLoginWithTheStoredCheckNumber() throws Exception {
        // With a check number and an mPIN already stored, MainActivity is expected to pass
        // straight to MpinLogin and finish itself.
        BestlmsSharedPreferences.saveSharedSetting(RuntimeEnvironment.getApplication(), "checkno", "4512");
        BestlmsSharedPreferences.saveSharedSetting(RuntimeEnvironment.getApplication(), "mPin", "4512");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MpinLogin mpinLogin = AppDriver.awaitStarted(main, MpinLogin.class);
        assertTrue(main.isFinishing());
        // Compared after trim, so spaces around the shown check number do not count.
        assertEquals("4512", AppDriver.text(mpinLogin.getWindow().getDecorView(), R.id.bestuser).trim());
        ((TextView) mpinLogin.findViewById(R.id.tempmPin)).setText("4512");
        mpinLogin.findViewById(R.id.loginbtn).performClick();
        Dashboard dashboard = AppDriver.awaitStarted(mpinLogin, Dashboard.class);
        View view = dashboardView(dashboard);
        assertEquals("Welcome... 4512 - ANIL KULKARNI", AppDriver.text(view, R.id.Hello));
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutrecsanc).getVisibility());
    }

    @Test
    public void bestlmsDataOpensOneDashboardAtTheEndOfThePersonalDataChain() throws Exception {
        BestlmsSharedPreferences.saveSharedSetting(RuntimeEnvironment.getApplication(), "checkno", "4512");
        BestlmsSharedPreferences.saveSharedSetting(RuntimeEnvironment.getApplication(), "mPin", "4512");
        MpinLogin mpinLogin = Robolectric.buildActivity(MpinLogin.class).setup().get();
        // Starts the fetch chain directly through the activity's fud field instead of through the
        // login button.
        mpinLogin.fud.fetchBESTLMSData(mpinLogin);
        // A one-element array lets the lambda keep the intent it polled, because locals captured
        // by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        AppDriver.await(() -> (next[0] = shadowOf(mpinLogin).getNextStartedActivity()) != null);
        assertEquals(Dashboard.class.getName(), next[0].getComponent().getClassName());
        assertNotEquals("", BestlmsSharedPreferences.readSharedSetting(mpinLogin, "cycle", ""));
        // the last request's progress dialog is gone: nothing more is started
        AppDriver.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog of the last request has closed and no second activity was started,
        // so the chain opened Dashboard once only.
        assertEquals(null, shadowOf(mpinLogin).getNextStartedActivity());
    }

    @Test
    public void searchShowsAnotherMonthAndRefreshStoresTheCurrentOne() throws Exception {
        Dashboard dashboard = AppDriver.login("12345", "1234");
        View view = dashboardView(dashboard);
        Calendar previous = Calendar.getInstance();
        // Calendar.add rolls the year over: in January, previous becomes December of the year
        // before.
        previous.add(Calendar.MONTH, -1);
        ((Spinner) view.findViewById(R.id.monthspn)).setSelection(previous.get(Calendar.MONTH) + 1);
        ((Spinner) view.findViewById(R.id.yearspn)).setSelection(new Utility().getYearList().indexOf(Integer.toString(previous.get(Calendar.YEAR))));
        // The month spinner's positions run one ahead of Calendar.MONTH, which is why the
        // selection above adds 1.
        JSONObject reply = dashboardData(previous.get(Calendar.MONTH) + 1, previous.get(Calendar.YEAR));
        // Guards that the two months' statuses differ; otherwise the checks after the search would
        // pass even if nothing had been fetched.
        assertNotEquals(reply.getJSONArray("leavestatus").toString(),
                dashboardData(Calendar.getInstance().get(Calendar.MONTH) + 1, Calendar.getInstance().get(Calendar.YEAR)).getJSONArray("leavestatus").toString());
        view.findViewById(R.id.getleaves).performClick();
        // The reply loads asynchronously, so the test waits for its curropendt value before
        // checking every field.
        AppDriver.await(() -> AppDriver.text(view, R.id.curropendt).equals(reply.getString("curropendt")));
        assertShows(view, reply);

        // Clearing the stored curropendt first lets the wait below see the refresh write the
        // current month's value again.
        BestlmsSharedPreferences.saveSharedSetting(dashboard, "curropendt", "");
        shadowOf(dashboard).clickMenuItem(R.id.action_refresh);
        Calendar now = Calendar.getInstance();
        JSONObject current = dashboardData(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
        AppDriver.await(() -> BestlmsSharedPreferences.readSharedSetting(dashboard, "curropendt", "").equals(current.getString("curropendt")));
        assertShows(view, current);
    }

    @Test
    public void checkLoginWithoutSessionRegistersAnMpin() throws Exception {
        // With no session, checkLogin starts an activity from the application context; that intent
        // is then used to build mpinRegister.
        new SessionManager(RuntimeEnvironment.getApplication()).checkLogin();
        mpinRegister register = (mpinRegister) Robolectric.buildActivity(mpinRegister.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((TextView) register.findViewById(R.id.regtempmPin)).setText("4321");
        register.findViewById(R.id.setloginbtn).performClick();
        Dashboard dashboard = AppDriver.awaitStarted(register, Dashboard.class);
        // Registering stores the new mPIN, so the Dashboard reached afterwards reads 4321 back.
        assertEquals("4321", BestlmsSharedPreferences.readSharedSetting(dashboard, "mPin", ""));
        assertEquals("N", AppDriver.text(dashboardView(dashboard), R.id.Lapplied));
    }

    @Test
    public void bestMessageTileShowsTheImage() throws Exception {
        Dashboard dashboard = AppDriver.login("12345", "1234");
        // The tile is found by its title, so reordering Dashboard.tiles does not break the test.
        dashboard.openTile(java.util.Arrays.asList(Dashboard.tiles).indexOf("BEST Message"));
        ActivityBESTImageMessage message = AppDriver.awaitStarted(dashboard, ActivityBESTImageMessage.class);
        ImageView image = (ImageView) message.findViewById(R.id.imageViewBESTMessage);
        // The image arrives asynchronously; the test passes once any drawable is set.
        AppDriver.await(() -> image.getDrawable() != null);
    }
}
