/*
 * Robolectric tests of the three officer screens that are opened from Dashboard tiles. Each test
 * logs an officer in, waits for the RecyclerView rows to match the month's list fetched from the
 * same endpoint, then opens the view and decision dialogs of rows. It checks their fields, the row
 * colours and the records the server holds afterwards. The dashboard field carries the current
 * login between calls to open, so a second login first logs the previous officer out through the
 * last tile. Row labels are built from the server JSON the way the screens label them, and they
 * are compared with the texts in the laid-out list. Decisions go through decide, or through select
 * and submit; succeeded accepts the success alert and waits for the screen to restart.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.Dialog;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The officer's screens: leave recommendation, leave sanction and punch discrepancy sanction. */
@RunWith(RobolectricTestRunner.class)
public class OfficerTest {
    /**
     * Spinner positions of the Yes, No and Forward choices in the decision forms, passed to
     * select.
     */
    private static final int YES = 1, NO = 2, FORWARD = 3;

    @Before
    public void startServer() throws Exception {
        AppDriver.server();
    }

    /**
     * JUnit creates a new instance for each test, so this field starts null in every test and
     * holds the Dashboard of the last officer logged in.
     */
    private Dashboard dashboard;

    /** Logs the officer in (check number and mPIN alike; the officer before logs out) and opens the Dashboard tile. */
    private <T extends Activity> T open(String officer, String tile, Class<T> screen) throws Exception {
        // The last tile logs out; the test waits until MainActivity starts before logging the next
        // officer in.
        if (dashboard != null) {
            dashboard.openTile(Dashboard.tiles.length - 1);
            AppDriver.awaitStarted(dashboard, MainActivity.class);
        }
        // Officers use their check number as their mPIN too.
        dashboard = AppDriver.login(officer, officer);
        dashboard.openTile(Arrays.asList(Dashboard.tiles).indexOf(tile));
        return AppDriver.awaitStarted(dashboard, screen);
    }

    /** The server's list of the current month for the officer. */
    private static JSONArray month(String method, String key, String officer) throws Exception {
        Calendar now = Calendar.getInstance();
        // The officer is sent as checkno, userid and mpin at once, with the 1-based current month
        // and the year.
        return AppDriver.ask(method, "checkno", officer, "userid", officer, "mpin", officer,
                "monthid", Integer.toString(now.get(Calendar.MONTH) + 1), "yearid", Integer.toString(now.get(Calendar.YEAR))).getJSONArray(key);
    }

    private static JSONObject leave(String leaveid, String officer) throws Exception {
        return AppDriver.ask("leave/getLeave", "checkno", "", "leaveid", leaveid, "userid", officer, "mpin", officer).getJSONObject("leave");
    }

    private static JSONObject discrepancy(String checkno, String id, String officer) throws Exception {
        return AppDriver.ask("punch/getPunchdiscrepancy", "checkno", checkno, "punchdiscripancyid", id, "userid", officer, "mpin", officer);
    }

    /** Every row of the list, laid out at once. */
    private static List<View> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.hist_list_view);
        // An exact 40000-pixel height makes the RecyclerView bind enough rows that getChildAt
        // reaches every row, not just one screen's worth.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static boolean punch(Activity screen) {
        return screen instanceof ActivityPunchDiscrepancySanction;
    }

    /** The row labels of the server rows: "Leave Id : 1008" or "Id : 105". */
    private static List<String> labels(Activity screen, JSONArray rows, String checkno) throws Exception {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("checkno").contains(checkno))
                labels.add(punch(screen) ? "Id : " + rows.getJSONObject(i).getString("punchdiscripancyid") : "Leave Id : " + rows.getJSONObject(i).getString("leaveid"));
        return labels;
    }

    private static List<String> shown(Activity screen) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(screen))
            texts.add(AppDriver.text(row, punch(screen) ? R.id.punchdiscripancyid : R.id.leaveid));
        return texts;
    }

    /** Waits until the list shows the server rows, in order. */
    private static void awaitRows(Activity screen, JSONArray expected) throws Exception {
        List<String> labels = labels(screen, expected, "");
        // Compares whole lists, so the order must match as well as the contents; it waits because
        // the list fills asynchronously.
        AppDriver.await(() -> shown(screen).equals(labels));
    }

    private static View row(Activity screen, String id) {
        int at = shown(screen).indexOf((punch(screen) ? "Id : " : "Leave Id : ") + id);
        // A missing row fails with its id, instead of with an index error from get(-1).
        assertTrue("no row " + id, at >= 0);
        return rows(screen).get(at);
    }

    private static int colour(View row) {
        // The cast assumes the screens set each row's background to a ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Typing a check number leaves the rows whose check number holds it; clearing it, all of them. */
    private static void assertFilters(Activity screen, JSONArray all, String checkno) throws Exception {
        ((TextView) screen.findViewById(R.id.searchbycheckno)).setText(checkno);
        assertEquals(labels(screen, all, checkno), shown(screen));
        // The filter must really narrow the list, leaving some rows but fewer than all; otherwise
        // the equality above would prove nothing.
        assertTrue(shown(screen).size() > 0 && shown(screen).size() < all.length());
        ((TextView) screen.findViewById(R.id.searchbycheckno)).setText("");
        assertEquals(labels(screen, all, ""), shown(screen));
    }

    /** Clicks the row's button and waits for the dialog that holds the view. */
    private static Dialog dialog(View row, int button, int viewId) throws Exception {
        row.findViewById(button).performClick();
        // Waits until the latest dialog is showing and holds viewId, so that an earlier dialog or
        // an alert is not taken for the wanted one.
        AppDriver.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return AppDriver.text(dialog.getWindow().getDecorView(), id);
    }

    /** The forms' listeners colour the chosen view: the real selection reports it (Robolectric's setSelection(int) passes none). */
    private static void select(Dialog form, int spinner, int position) throws Exception {
        ((Spinner) form.findViewById(spinner)).setSelection(position, false);
        // await runs three times with a condition that is already true, so work posted by the
        // selection gets turns before the form is used.
        for (int i = 0; i < 3; i++)
            AppDriver.await(() -> true);
    }

    /** Types the remark, submits and returns the alert shown. */
    private static String submit(Dialog form, int remark, String text) throws Exception {
        ((TextView) form.findViewById(remark)).setText(text);
        form.findViewById(R.id.btn_submit).performClick();
        // Returns whatever alert the click brings up: either a form check's message or the
        // server's answer.
        return AppDriver.awaitAlert();
    }

    /** Opens the decision form of a row, chooses (the forward officers as preset), types the remark and submits. */
    private static String decide(Activity screen, String id, int spinner, int choice, int remark, String text) throws Exception {
        // The form is recognised by its spinner, which the view dialog of the same row does not
        // contain.
        Dialog form = dialog(row(screen, id), R.id.btn_modify, spinner);
        select(form, spinner, choice);
        return submit(form, remark, text);
    }

    /** The server took the decision; OK on its answer starts the screen again. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T succeeded(T screen, String answer) throws Exception {
        // Passing the answer as the message shows the server's actual text when the check fails.
        assertTrue(answer, answer.startsWith("Success : ") && answer.endsWith("\nClick OK to Continue"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK restarts the screen; the new instance is returned so callers carry on with it. The
        // cast is unchecked because getClass gives Class<? extends Activity>.
        return AppDriver.awaitStarted(screen, (Class<T>) screen.getClass());
    }

    private static String shownDate(String date) {
        // Turns the server's ISO yyyy-MM-dd date into the dd-MM-yyyy form the dialogs show.
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    /** The month's leaves to recommend, those recommended green. */
    private static void assertRecommendationList(ActivityLeaveRecommendation screen) throws Exception {
        JSONArray leaves = month("leave/getListOfLeaveforRecommendation", "leavelist", "4512");
        awaitRows(screen, leaves);
        for (int i = 0; i < leaves.length(); i++)
            assertEquals("Y".equals(leaves.getJSONObject(i).optString("lvrecommend")) ? Color.GREEN : Color.WHITE, colour(rows(screen).get(i)));
    }

    @Test
    public void recommendationAs4512() throws Exception {
        ActivityLeaveRecommendation screen = open("4512", "Leave Recommendation", ActivityLeaveRecommendation.class);
        assertRecommendationList(screen);
        assertFilters(screen, month("leave/getListOfLeaveforRecommendation", "leavelist", "4512"), "12346");

        // lvrecomreason exists only in the view dialog, which tells it apart from the decision
        // form.
        Dialog view = dialog(row(screen, "1009"), R.id.btn_view, R.id.lvrecomreason);
        JSONObject leave = leave("1009", "4512");
        assertEquals("RAMESH PATIL", text(view, R.id.name));
        assertEquals(shownDate(leave.getString("fromdate")), text(view, R.id.fromdate));
        assertEquals("Y", text(view, R.id.lvrecommend));
        assertEquals(shownDate(leave.getString("recommenddate")), text(view, R.id.recommenddate));
        view.findViewById(R.id.btn_close).performClick();

        // Yes goes through with an empty remark, while No needs one, as the form-check test shows.
        screen = succeeded(screen, decide(screen, "1008", R.id.spin_lvrecommend, YES, R.id.edittxt_recomreason, ""));
        assertRecommendationList(screen);
        assertEquals(Color.GREEN, colour(row(screen, "1008")));
        // The server records today's date as the recommendation date, in the ISO form that
        // LocalDate.toString gives.
        assertEquals(LocalDate.now().toString(), leave("1008", "4512").getString("recommenddate"));

        screen = succeeded(screen, decide(screen, "1010", R.id.spin_lvrecommend, NO, R.id.edittxt_recomreason, "Short of staff"));
        assertRecommendationList(screen);
        assertEquals(Color.WHITE, colour(row(screen, "1010")));
        assertEquals("N", leave("1010", "4512").getString("lvrecommend"));
        assertEquals("Short of staff", leave("1010", "4512").getString("lvrecomreason"));

        // Forward to the preset officers, 3301 for both: the leave leaves 4512's list, pending again.
        screen = succeeded(screen, decide(screen, "1007", R.id.spin_lvrecommend, FORWARD, R.id.edittxt_recomreason, ""));
        assertRecommendationList(screen);
        assertFalse(shown(screen).contains("Leave Id : 1007"));
        // 1007 is read as 3301, to whom it was forwarded, because it has left 4512's list.
        leave = leave("1007", "3301");
        assertEquals("3301", leave.getString("recommendby"));
        assertTrue(leave.isNull("lvrecommend"));
    }

    @Test
    public void sanctionAs3301() throws Exception {
        ActivityLeaveSanction screen = open("3301", "Leave Sanction", ActivityLeaveSanction.class);
        JSONArray leaves = month("leave/getListOfLeaveforSanction", "leavelist", "3301");
        awaitRows(screen, leaves);
        assertEquals(Color.YELLOW, colour(row(screen, "1008")));
        assertEquals(Color.WHITE, colour(row(screen, "1009")));
        // Before any decision, the sanction list colours these three leaves in three different
        // ways according to their state.
        assertEquals(Color.LTGRAY, colour(row(screen, "1013")));
        assertFilters(screen, leaves, "12346");

        Dialog view = dialog(row(screen, "1009"), R.id.btn_view, R.id.sancreason);
        JSONObject leave = leave("1009", "3301");
        assertEquals("RAMESH PATIL", text(view, R.id.name));
        assertEquals(leave.getString("recommendby"), text(view, R.id.recommendby));
        assertEquals(shownDate(leave.getString("todate")), text(view, R.id.todate));
        // 1009 is not yet sanctioned, so its sanction field is empty.
        assertEquals("", text(view, R.id.lvsanc));
        view.findViewById(R.id.btn_close).performClick();

        screen = succeeded(screen, decide(screen, "1009", R.id.spin_lvsanction, YES, R.id.edittxt_sancreason, ""));
        // The list fetched before the decisions is reused, because awaitRows compares only labels
        // and a decision does not change which ids are listed.
        awaitRows(screen, leaves);
        assertEquals(Color.GREEN, colour(row(screen, "1009")));
        assertEquals("Y", leave("1009", "3301").getString("lvsanc"));

        screen = succeeded(screen, decide(screen, "1012", R.id.spin_lvsanction, NO, R.id.edittxt_sancreason, "Duty roster full"));
        awaitRows(screen, leaves);
        assertEquals("N", leave("1012", "3301").getString("lvsanc"));

        // Forward the same-authority leave 1013 to 5120 to recommend: it then waits for him (yellow).
        Dialog form = dialog(row(screen, "1013"), R.id.btn_modify, R.id.spin_lvsanction);
        select(form, R.id.spin_lvsanction, FORWARD);
        Spinner officers = (Spinner) form.findViewById(R.id.spin_forwardrecofficer);
        // Officer entries begin with a zero-padded code, so 5120 is found by the prefix "005120";
        // the server then records it as "5120".
        for (int i = 0; i < officers.getCount(); i++)
            if (officers.getItemAtPosition(i).toString().startsWith("005120"))
                select(form, R.id.spin_forwardrecofficer, i);
        screen = succeeded(screen, submit(form, R.id.edittxt_sancreason, ""));
        awaitRows(screen, leaves);
        assertEquals(Color.YELLOW, colour(row(screen, "1013")));
        assertEquals("5120", leave("1013", "3301").getString("recommendby"));
    }

    @Test
    public void punchDiscrepancySanction() throws Exception {
        // 3301 is the one sanctioning officer of the unit, so the forward list holds him alone:
        // 4512 forwards its discrepancy 108 to him.
        ActivityPunchDiscrepancySanction screen = open("4512", "Punch Discrepancy Sanction", ActivityPunchDiscrepancySanction.class);
        awaitRows(screen, month("punch/getPunchdiscrepancyListforSanction", "punchdisclist", "4512"));
        // The restarted screen is not needed here, because the next open logs 4512 out and starts
        // a new one.
        succeeded(screen, decide(screen, "108", R.id.spin_sanction, FORWARD, R.id.edittxt_sancremark, ""));
        // Discrepancy 108 belongs to 12345, and it is read back as 3301, the officer it now waits
        // for.
        assertEquals("3301", discrepancy("12345", "108", "3301").getJSONObject("punchdiscrepancy").getString("sancofficer"));

        screen = open("3301", "Punch Discrepancy Sanction", ActivityPunchDiscrepancySanction.class);
        JSONArray list = month("punch/getPunchdiscrepancyListforSanction", "punchdisclist", "3301");
        awaitRows(screen, list);
        assertTrue(shown(screen).contains("Id : 108"));
        // The rows show the first four punches and the dialogs show all eight, hence two loops
        // over one table.
        int[] punches = {R.id.mpunch1, R.id.mpunch2, R.id.mpunch3, R.id.mpunch4, R.id.mpunch5, R.id.mpunch6, R.id.mpunch7, R.id.mpunch8};
        for (int i = 0; i < list.length(); i++) {
            for (int p = 0; p < 4; p++)
                assertEquals("Punch - " + (p + 1) + " : " + list.getJSONObject(i).getString("mpunch" + (p + 1)), AppDriver.text(rows(screen).get(i), punches[p]));
            assertEquals("Y".equals(list.getJSONObject(i).optString("dpesanc")) ? Color.GREEN : Color.WHITE, colour(rows(screen).get(i)));
        }
        assertFilters(screen, list, "12346");

        Dialog view = dialog(row(screen, "106"), R.id.btn_view, R.id.sancremark);
        JSONObject record = discrepancy("12345", "106", "3301").getJSONObject("punchdiscrepancy");
        // The dialog shows the server's strmpunch fields as they are, not the mpunch values used
        // on the rows.
        for (int p = 0; p < 8; p++)
            assertEquals(record.getString("strmpunch" + (p + 1)), text(view, punches[p]));
        assertEquals(shownDate(record.getString("schdate")), text(view, R.id.schdate));
        view.findViewById(R.id.btn_close).performClick();

        Dialog form = dialog(row(screen, "106"), R.id.btn_modify, R.id.spin_sanction);
        // The decision form repeats the same eight punches as the view dialog.
        for (int p = 0; p < 8; p++)
            assertEquals(record.getString("strmpunch" + (p + 1)), text(form, punches[p]));
        select(form, R.id.spin_sanction, YES);
        screen = succeeded(screen, submit(form, R.id.edittxt_sancremark, ""));
        awaitRows(screen, list);
        assertEquals(Color.GREEN, colour(row(screen, "106")));

        succeeded(screen, decide(screen, "107", R.id.spin_sanction, NO, R.id.edittxt_sancremark, "No gate entry"));
        // Discrepancy 107 belongs to 12346, so it is read back under that check number.
        record = discrepancy("12346", "107", "3301").getJSONObject("punchdiscrepancy");
        assertEquals("N", record.getString("dpesanc"));
        assertEquals("No gate entry", record.getString("sancremark"));
    }

    @Test
    public void formChecksAndTheSanctionOfAnUnrecommendedLeave() throws Exception {
        ActivityLeaveRecommendation recommendation = open("4512", "Leave Recommendation", ActivityLeaveRecommendation.class);
        assertRecommendationList(recommendation);
        Dialog form = dialog(row(recommendation, "1008"), R.id.btn_modify, R.id.spin_lvrecommend);
        select(form, R.id.spin_lvrecommend, NO);
        // No without a remark stops on the form's message.
        assertEquals("Please enter remark", submit(form, R.id.edittxt_recomreason, ""));
        // Only the alert is dismissed; the form stays open for the next try.
        ShadowDialog.getLatestDialog().dismiss();
        select(form, R.id.spin_lvrecommend, FORWARD);
        // Position 0 of the forward spinner is treated as no officer chosen.
        select(form, R.id.spin_forwardrecofficer, 0);
        assertEquals("Please recommend officer to forward leave", submit(form, R.id.edittxt_recomreason, ""));
        ShadowDialog.getLatestDialog().dismiss();
        select(form, R.id.spin_forwardsancofficer, 0);
        assertEquals("Please sanction officer to forward leave", submit(form, R.id.edittxt_recomreason, ""));
        // None of the refused submissions reached the server, so 1008 is still unrecommended.
        assertTrue(leave("1008", "4512").isNull("lvrecommend"));

        ActivityLeaveSanction sanction = open("3301", "Leave Sanction", ActivityLeaveSanction.class);
        awaitRows(sanction, month("leave/getListOfLeaveforSanction", "leavelist", "3301"));
        String answer = decide(sanction, "1008", R.id.spin_lvsanction, YES, R.id.edittxt_sancreason, "");
        // The expected text is the server's own reply to the same sanction. The screen must show
        // it wrapped as "Error : ... Click OK to Continue", and because that request is refused as
        // well, 1008 stays unsanctioned.
        String error = AppDriver.ask("leave/sanctionLeave", "checkno", "12345", "leaveid", "1008", "lvsanction", "Y", "sancreason", "",
                "sancofficer", "3301", "lvrecsancsameauthority", "N", "userid", "3301", "mpin", "3301").getString("error");
        assertEquals("Error : " + error + "\nClick OK to Continue", answer);
        assertTrue(leave("1008", "3301").isNull("lvsanc"));
    }
}
