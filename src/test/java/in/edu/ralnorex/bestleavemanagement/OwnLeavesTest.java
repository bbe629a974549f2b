/*
 * Robolectric tests of the Leave History and Leave Modify/Delete screens of user 12345. Each test
 * logs in, opens a screen from its Dashboard tile and waits for the progress bar to go. It then
 * compares the list rows and the details dialog, field by field, with getListOfLeave and getLeave
 * replies fetched directly from the server. Modify and Delete are driven through their dialogs and
 * alerts. The answer shown is checked against the server's message for the same request, and then
 * the test waits for the screen to start again. A system property set before each test and cleared
 * after it makes Spinner selection report the chosen view to listeners.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Leave History and Leave Modify/Delete of 12345 against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnLeavesTest {

    @Before
    public void startServer() throws Exception {
        AppDriver.server();
        // Robolectric's own Spinner.setSelection calls the listener at once with a null view, which the
        // screens' listeners colour; the real one, as on a device, calls it on layout with the view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void realSpinnersOff() {
        // Cleared after every test, so the property does not reach other test classes run in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- helpers ----

    /** Logs in as 12345 and opens the screen from its Dashboard tile, its first list loaded. */
    private static <T extends Activity> T open(String tile, Class<T> screen) throws Exception {
        Dashboard dashboard = AppDriver.login("12345", "1234");
        dashboard.openTile(Arrays.asList(Dashboard.tiles).indexOf(tile));
        // loaded waits until the first list has arrived, so callers can check rows at once.
        return loaded(AppDriver.awaitStarted(dashboard, screen));
    }

    private static <T extends Activity> T loaded(T screen) throws Exception {
        View progress = screen.findViewById(R.id.progressbar);
        // The progress bar turning GONE is taken as the sign that the list has been filled.
        AppDriver.await(() -> progress.getVisibility() == View.GONE);
        return screen;
    }

    private static JSONArray leaves(Calendar month) throws Exception {
        // The month is sent 1-based, Calendar.MONTH plus one.
        return AppDriver.ask("leave/getListOfLeave", "checkno", "12345", "userid", "12345", "mpin", "1234",
                "monthid", Integer.toString(month.get(Calendar.MONTH) + 1), "yearid", Integer.toString(month.get(Calendar.YEAR)))
                .getJSONArray("leavelist");
    }

    private static JSONObject leave(String id) throws Exception {
        return AppDriver.ask("leave/getLeave", "checkno", "12345", "userid", "12345", "mpin", "1234", "leaveid", id);
    }

    /** The own-leave requests of Modify and Delete, as the app sends them. */
    private static JSONObject act(String method, String id, String... officers) throws Exception {
        List<String> fields = new ArrayList<>(Arrays.asList("checkno", "12345", "userid", "12345", "mpin", "1234", "leaveid", id));
        // Callers pass either no officers or two; the first becomes recofficer and the second
        // sancofficer.
        if (officers.length > 0)
            fields.addAll(Arrays.asList("recofficer", officers[0], "sancofficer", officers[1]));
        return AppDriver.ask("leave/" + method, fields.toArray(new String[0]));
    }

    /** Index of the first leave that no officer has acted on (or, if acted is true, that one has). */
    private static int find(JSONArray leaves, boolean acted) throws Exception {
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject l = leaves.getJSONObject(i);
            // A leave counts as acted on if any one of lvrecommend, lvsanction or lvsanc is set.
            // For example, a leave with lvrecommend "Y" and the other two null is found when acted
            // is true.
            if (acted != (l.isNull("lvrecommend") && l.isNull("lvsanction") && l.isNull("lvsanc")))
                return i;
        }
        // Fails the test outright instead of returning -1, since every caller needs such a leave
        // in the data.
        throw new AssertionError("no such leave in " + leaves);
    }

    private static View row(Activity screen, int i) throws Exception {
        RecyclerView list = screen.findViewById(R.id.hist_list_view);
        list.scrollToPosition(i);
        // Scrolling and then waiting for a bound view holder makes rows beyond the visible ones
        // reachable.
        AppDriver.await(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String dmy(String date) {
        // Rearranges an ISO yyyy-MM-dd text into dd-MM-yyyy by position, so it expects that exact
        // layout.
        return date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    private static String opt(JSONObject object, String key) throws Exception {
        // A null or missing key gives "", matching the blank field the dialog shows.
        return object.isNull(key) ? "" : object.getString(key);
    }

    /** The rows show the server's leaves in its order: history with dd-MM-yyyy dates, Modify/Delete raw. */
    private static void assertRows(Activity screen, JSONArray leaves) throws Exception {
        boolean history = screen instanceof ActivityLeaveHistory;
        // The count is checked first, so an extra or a missing row fails even if the shown rows
        // match.
        assertEquals(leaves.length(), ((RecyclerView) screen.findViewById(R.id.hist_list_view)).getAdapter().getItemCount());
        for (int i = 0; i < leaves.length(); i++) {
            JSONObject l = leaves.getJSONObject(i);
            View row = row(screen, i);
            assertEquals((history ? "Leave id : " : "Leave Id : ") + l.getString("leaveid"), AppDriver.text(row, R.id.leaveid));
            // The two screens format differently: history writes "From :" with a day-first date,
            // while Modify/Delete writes "From : " with the server's date as it is.
            assertEquals(history ? "From :" + dmy(l.getString("fromdate")) : "From : " + l.getString("fromdate"), AppDriver.text(row, R.id.fromdate));
            assertEquals("To : " + (history ? dmy(l.getString("todate")) : l.getString("todate")), AppDriver.text(row, R.id.todate));
            assertEquals(l.getString("lvtypeid") + " - " + l.getString("reason"), AppDriver.text(row, R.id.reason));
            if (!history)
                assertEquals("Appl Date : " + l.getString("datestamp"), AppDriver.text(row, R.id.appldate));
        }
    }

    /** Waits for the dialog (not a progress dialog) that holds the view id. */
    private static Dialog awaitDialog(int id) throws Exception {
        // Progress dialogs are skipped, because one may be the latest dialog while the wanted
        // dialog is still loading.
        AppDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the row's View and checks the details dialog against the server's getLeave, then closes it. */
    private static void assertViewShows(Activity screen, int i, String id) throws Exception {
        row(screen, i).findViewById(R.id.btn_view).performClick();
        Dialog details = awaitDialog(R.id.lvadj);
        JSONObject reply = leave(id), l = reply.getJSONObject("leave");
        assertEquals(l.getString("checkno"), text(details, R.id.checkno));
        assertEquals(reply.getJSONObject("employee").getString("name"), text(details, R.id.name));
        assertEquals(id, text(details, R.id.leaveid));
        assertEquals(l.getString("lvtypeid"), text(details, R.id.lvtypeid));
        assertEquals(dmy(l.getString("datestamp")), text(details, R.id.appldate));
        assertEquals(dmy(l.getString("fromdate")), text(details, R.id.fromdate));
        assertEquals(dmy(l.getString("todate")), text(details, R.id.todate));
        assertEquals(l.getString("reason"), text(details, R.id.reason));
        assertEquals(l.getString("lvdays"), text(details, R.id.lvdays));
        String[] keys = {"lvrecommend", "lvrecomreason", "lvsanction", "sancreason", "lvsanc", "recommendby", "sancby", "leavetime"};
        int[] ids = {R.id.lvrecommend, R.id.lvrecomreason, R.id.lvsanction, R.id.sancreason, R.id.lvsanc, R.id.recommendby, R.id.sancby, R.id.leavetime};
        for (int k = 0; k < keys.length; k++)
            assertEquals(keys[k], opt(l, keys[k]), text(details, ids[k]));
        assertEquals(l.isNull("recommenddate") ? "" : dmy(l.getString("recommenddate")), text(details, R.id.recommenddate));
        assertEquals(l.isNull("leavetime") ? "" : l.getString("timefrom"), text(details, R.id.timefrom));
        // The time field is shown only for leaves that have a leavetime.
        assertEquals(l.isNull("leavetime") ? View.GONE : View.VISIBLE, details.findViewById(R.id.timefrom).getVisibility());
        details.findViewById(R.id.btn_close).performClick();
        assertFalse(details.isShowing());
    }

    private static Dialog openModify(Activity screen, int i) throws Exception {
        row(screen, i).findViewById(R.id.btn_modify).performClick();
        return awaitDialog(R.id.btn_submit);
    }

    /** Picks the spinner entry of that officer (code "" for --Select--). */
    private static void pick(Dialog form, int spinnerId, String code) throws Exception {
        Spinner spinner = form.findViewById(spinnerId);
        for (int p = 0; p < spinner.getCount(); p++)
            if (spinner.getItemAtPosition(p).toString().substring(0, 6).trim().equals(code)) {
                spinner.setSelection(p);
                // Waits until the selection has its view, so listeners that colour it have run.
                AppDriver.await(() -> spinner.getSelectedView() != null);
                return;
            }
        throw new AssertionError("no officer " + code);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks Delete on the row, checks the question and answers YES; returns the answer shown. */
    private static String delete(Activity screen, int i, String id) throws Exception {
        row(screen, i).findViewById(R.id.btn_delete).performClick();
        // The first alert is the confirmation, and it names the leave id.
        assertEquals("Are you sure you want to delete this leave (id = " + id + ")?", AppDriver.awaitAlert());
        clickOk();
        // After YES, the next alert is the server's answer.
        return AppDriver.awaitAlert();
    }

    // ---- Leave History ----

    @Test
    public void historyOpensOnTheCurrentMonth() throws Exception {
        ActivityLeaveHistory screen = open("Leave History", ActivityLeaveHistory.class);
        Calendar now = Calendar.getInstance();
        assertRows(screen, leaves(now));
        // The months array has an entry before January, so the selected month sits at
        // Calendar.MONTH plus one.
        assertEquals(screen.getResources().getStringArray(R.array.months)[now.get(Calendar.MONTH) + 1],
                ((Spinner) screen.findViewById(R.id.spn_month)).getSelectedItem().toString());
        assertEquals(Integer.toString(now.get(Calendar.YEAR)), ((Spinner) screen.findViewById(R.id.spn_year)).getSelectedItem().toString());
    }

    @Test
    public void historySearchesAnotherMonthAndYear() throws Exception {
        ActivityLeaveHistory screen = open("Leave History", ActivityLeaveHistory.class);
        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        JSONArray expected = leaves(previous);
        // Guards that the two months differ; otherwise the search would pass even if it fetched
        // nothing.
        assertNotEquals(leaves(Calendar.getInstance()).toString(), expected.toString());
        ((Spinner) screen.findViewById(R.id.spn_month)).setSelection(previous.get(Calendar.MONTH) + 1);
        ((Spinner) screen.findViewById(R.id.spn_year)).setSelection(new Utility().getYearList().indexOf(Integer.toString(previous.get(Calendar.YEAR))));
        screen.findViewById(R.id.btn_search).performClick();
        assertRows(loaded(screen), expected);
    }

    @Test
    public void historyShowsASanctionedLeaveGreen() throws Exception {
        // The sanctioning officer sanctions the month's recommended leave, then the employee looks.
        JSONArray before = leaves(Calendar.getInstance());
        JSONObject recommended = null;
        for (int i = 0; i < before.length(); i++)
            if ("Y".equals(opt(before.getJSONObject(i), "lvrecommend")) && before.getJSONObject(i).isNull("lvsanc"))
                recommended = before.getJSONObject(i);
        // Only the last recommended, unsanctioned leave of the month is kept and sanctioned by
        // 3301. The officer is sent padded as "003301" but logs in as "3301".
        assertEquals(1, AppDriver.ask("leave/sanctionLeave", "checkno", "12345", "leaveid", recommended.getString("leaveid"),
                "lvsanction", "Y", "sancreason", "Sanctioned", "sancofficer", "003301", "userid", "3301", "mpin", "3301").getInt("success"));
        ActivityLeaveHistory screen = open("Leave History", ActivityLeaveHistory.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        assertRows(screen, leaves);
        int green = 0;
        for (int i = 0; i < leaves.length(); i++) {
            boolean sanctioned = "Y".equals(opt(leaves.getJSONObject(i), "lvsanc"));
            green += sanctioned ? 1 : 0;
            assertEquals(sanctioned ? Color.GREEN : Color.WHITE, ((ColorDrawable) row(screen, i).getBackground()).getColor());
        }
        // Exactly one green row with at least one other row makes the colour check tell the states
        // apart.
        assertTrue(green == 1 && leaves.length() > 1);
    }

    @Test
    public void historyViewShowsTheLeaveDetails() throws Exception {
        ActivityLeaveHistory screen = open("Leave History", ActivityLeaveHistory.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        // Every row in turn, in the one details view the adapter reuses.
        for (int i = 0; i < leaves.length(); i++)
            assertViewShows(screen, i, leaves.getJSONObject(i).getString("leaveid"));
    }

    // ---- Leave Modify/Delete ----

    @Test
    public void modDeleteViewShowsTheLeave() throws Exception {
        ActivityLeaveModDelete screen = open("Leave Modify/Delete", ActivityLeaveModDelete.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        assertRows(screen, leaves);
        assertViewShows(screen, 0, leaves.getJSONObject(0).getString("leaveid"));
    }

    @Test
    public void modifyWithOtherOfficersThenListsAgain() throws Exception {
        ActivityLeaveModDelete screen = open("Leave Modify/Delete", ActivityLeaveModDelete.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        int i = find(leaves, false);
        String id = leaves.getJSONObject(i).getString("leaveid");
        Dialog form = openModify(screen, i);
        assertEquals(id, text(form, R.id.leaveid));
        // The form opens on the default officers; the sanctioning officer is picked to recommend too.
        assertEquals("004512", ((Spinner) form.findViewById(R.id.spin_forwardrecofficer)).getSelectedItem().toString().substring(0, 6));
        pick(form, R.id.spin_forwardrecofficer, "003301");
        pick(form, R.id.spin_forwardsancofficer, "003301");
        form.findViewById(R.id.btn_submit).performClick();
        String answer = AppDriver.awaitAlert();
        // The expected text is built from the server's message for the same modification sent
        // again, wrapped as the screen wraps it.
        assertEquals("Success : " + act("modifyLeave", id, "003301", "003301").getString("message") + "\nClick OK to Continue", answer);
        clickOk();
        ActivityLeaveModDelete again = loaded(AppDriver.awaitStarted(screen, ActivityLeaveModDelete.class));
        // OK starts a new Modify/Delete screen and finishes the old one.
        assertTrue(screen.isFinishing());
        assertRows(again, leaves(Calendar.getInstance()));
        // The officer was sent as "003301", but the leave records "3301".
        assertEquals("3301", leave(id).getJSONObject("leave").getString("recommendby"));
        // The modified leave is still expected at index i, so a modification keeps the list order.
        assertViewShows(again, i, id);
    }

    @Test
    public void deleteAfterYesThenListsAgainWithoutIt() throws Exception {
        ActivityLeaveModDelete screen = open("Leave Modify/Delete", ActivityLeaveModDelete.class);
        JSONArray before = leaves(Calendar.getInstance());
        int i = find(before, false);
        String id = before.getJSONObject(i).getString("leaveid");
        assertTrue(delete(screen, i, id).startsWith("Success : "));
        clickOk();
        ActivityLeaveModDelete again = loaded(AppDriver.awaitStarted(screen, ActivityLeaveModDelete.class));
        JSONArray after = leaves(Calendar.getInstance());
        // Exactly one leave is gone, and it is the deleted one.
        assertEquals(before.length() - 1, after.length());
        assertFalse(after.toString().contains("\"leaveid\":" + id));
        assertRows(again, after);
    }

    @Test
    public void leaveAnOfficerActedOnIsRefusedWithTheServerError() throws Exception {
        ActivityLeaveModDelete screen = open("Leave Modify/Delete", ActivityLeaveModDelete.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        int i = find(leaves, true);
        String id = leaves.getJSONObject(i).getString("leaveid");
        // The server's refusal for this acted-on leave is fetched first; being refused, the
        // request changes nothing.
        String modifyError = act("modifyLeave", id, "004512", "003301").getString("error");
        openModify(screen, i).findViewById(R.id.btn_submit).performClick();
        assertEquals("Error : " + modifyError + "\nClick OK to Continue", AppDriver.awaitAlert());
        clickOk();
        screen = loaded(AppDriver.awaitStarted(screen, ActivityLeaveModDelete.class));
        // Delete errors are shown without the "Click OK to Continue" line that modify errors
        // carry.
        assertEquals("Error : " + act("deleteLeave", id).getString("error"), delete(screen, i, id));
        clickOk();
        assertRows(loaded(AppDriver.awaitStarted(screen, ActivityLeaveModDelete.class)), leaves);
        // Neither refusal changed the month's leaves on the server.
        assertEquals(leaves.toString(), leaves(Calendar.getInstance()).toString());
    }

    @Test
    public void modifyWithNoOfficerPickedShowsTheFormMessage() throws Exception {
        ActivityLeaveModDelete screen = open("Leave Modify/Delete", ActivityLeaveModDelete.class);
        JSONArray leaves = leaves(Calendar.getInstance());
        int i = find(leaves, false);
        Dialog form = openModify(screen, i);
        // The code "" picks the entry without an officer.
        pick(form, R.id.spin_forwardrecofficer, "");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please recommend officer", AppDriver.awaitAlert());
        clickOk();
        pick(form, R.id.spin_forwardrecofficer, "003301");
        pick(form, R.id.spin_forwardsancofficer, "");
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please sanction officer", AppDriver.awaitAlert());
        // The form stays open behind the alert, so the choice can be corrected.
        assertTrue(form.isShowing());
        // No refused submission reached the server.
        assertEquals(leaves.toString(), leaves(Calendar.getInstance()).toString());
    }
}
