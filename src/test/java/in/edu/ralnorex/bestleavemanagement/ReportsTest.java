/*
 * Robolectric tests that open each report screen from the Dashboard and check it against a
 * LeaveServer started before every test: daily and monthly punches, punch card, DPE card, leave
 * record and workout card. For each check, the test fetches the same report straight from the
 * server through ask. It then waits until the screen's RecyclerView holds that many rows and
 * compares rows and detail dialogs field by field. open holds the server's monitor while a screen
 * starts, and pick chooses a month and presses Search. The last two tests cover months with no
 * records and the colour of each attendance code, including a half-day leave the test adds itself.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.*;

import leaveserver.LeaveServer;

import static in.edu.ralnorex.bestleavemanagement.AppDriver.await;
import static in.edu.ralnorex.bestleavemanagement.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Replaced before every test by startServer; open synchronizes on this object.
     */
    private LeaveServer server;
    /**
     * Null until the first open in a test, after which every open in that test reuses the same
     * logged-in Dashboard.
     */
    private Dashboard dashboard;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.server();
    }

    /** Logs in as 12345 (once a test), opens the screen from its Dashboard tile. */
    private <T extends Activity> T open(String tile, Class<T> screen) throws Exception {
        if (dashboard == null)
            dashboard = AppDriver.login("12345", "1234");
        // On a device the screen is laid out, and its spinners' first selection has emptied the list, before
        // the server answers. The stand-in answers holding its own lock: holding it keeps the answer back.
        synchronized (server) {
            // The tile's index is its position in Dashboard.tiles, so the name must match an entry
            // exactly; indexOf gives -1 otherwise.
            dashboard.openTile(Arrays.asList(Dashboard.tiles).indexOf(tile));
            T shown = AppDriver.awaitStarted(dashboard, screen);
            // Both waits run while the lock is still held, so the screen's start-up work is
            // finished before a reply can fill its list.
            await(() -> shown.findViewById(R.id.hist_list_view).isLaidOut());
            // Called only for its waiting, since its condition already holds.
            await(() -> true);
            return shown;
        }
    }

    /**
     * Puts the login fields every report request carries in front of the caller's own name/value
     * pairs. For example, ask(m, "pundate", d) sends checkno, userid, mpin and then pundate.
     */
    private static JSONObject ask(String method, String... fields) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("checkno", "12345", "userid", "12345", "mpin", "1234"));
        all.addAll(Arrays.asList(fields));
        // The list always has six more entries than fields, so toArray allocates a new String[]
        // rather than filling fields.
        return AppDriver.ask(method, all.toArray(fields));
    }

    /** The month so many months back, as the app sends it. */
    private static String[] month(int ago) {
        // Calendar.add rolls the year over, so in January month(1) gives monthid 12 of the
        // previous year, and a negative ago moves forward. Callers read index 1 for the month
        // number 1 to 12 and index 3 for the year.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -ago);
        return new String[]{"monthid", "" + (month.get(Calendar.MONTH) + 1), "yearid", "" + month.get(Calendar.YEAR)};
    }

    /** Month, year, Search. (Robolectric's setSelection(int) calls the listener with no view: a device never does.) */
    private static void pick(Activity screen, int ago) throws Exception {
        // The month number is used directly as the spinner position, which leaves position 0 for
        // the --Select-- entry. The year's position is its index in Utility's year list.
        await(() -> screen.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        ((Spinner) screen.findViewById(R.id.spn_month)).setSelection(Integer.parseInt(month(ago)[1]), false);
        ((Spinner) screen.findViewById(R.id.spn_year)).setSelection(new Utility().getYearList().indexOf(month(ago)[3]), false);
        // Lets the selection listeners run before Search reads the spinners.
        await(() -> true);
        screen.findViewById(R.id.btn_search).performClick();
    }

    /**
     * The count alone can't tell a list not yet loaded from an empty result, so the progress bar
     * must also be gone; callers pass 0 for months without records.
     */
    private static RecyclerView awaitRows(Activity screen, int list, int count) throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(list);
        await(() -> rows.getAdapter().getItemCount() == count && screen.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        return rows;
    }

    private static View row(RecyclerView rows, int position) throws Exception {
        // Scrolling first gets the position bound, because findViewHolderForAdapterPosition
        // returns null for a row that has no holder.
        rows.scrollToPosition(position);
        await(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** View on the row: its detail dialog, once shown (after the progress dialog). */
    private static View view(RecyclerView rows, int position) throws Exception {
        row(rows, position).findViewById(R.id.btn_view).performClick();
        // The latest dialog may still be the progress dialog, so the wait needs one that has a
        // close button and is showing.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_close) != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The view shows each field of the record it has a view of that name for; returns how many. */
    private static int assertShows(View view, JSONObject record) throws Exception {
        // Fields without a view of the same id name are skipped, so the count tells how much of
        // the record the layout covers. A leave ledger row matches 4 fields and its dialog 24.
        int shown = 0;
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (view.findViewById(id(key)) == null)
                continue;
            // The key is the failure message, naming the field that differs.
            assertEquals(key, record.getString(key), text(view, id(key)));
            shown++;
        }
        return shown;
    }

    private static String alert() throws Exception {
        String message = AppDriver.awaitAlert();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private static int id(String name) {
        try {
            // Reads the id from R.id by reflection. An unknown name gives View.NO_ID, for which
            // findViewById returns null, so assertShows skips such keys.
            return R.id.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return View.NO_ID;
        }
    }

    private static String shows(Activity screen, int id) {
        // Searches the whole window, so ids in any part of the screen are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String dmy(String yyyyMMdd) throws Exception {
        // Turns a yyyy-MM-dd server date into the dd-MM-yyyy text the screens show. Locale.US
        // keeps the digits ASCII under any default locale.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(yyyyMMdd));
    }

    /** Punch card and DPE rows: the server's days, with the text and colour of their attendance; returns the colours. */
    private static List<Integer> assertCard(RecyclerView rows, JSONArray days, boolean dpe) throws Exception {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            View row = row(rows, i);
            // DPE records carry an ISO schdate that is shown reformatted, while a punch card's
            // pundate is shown exactly as sent.
            assertEquals(dpe ? dmy(day.getString("schdate")) : day.getString("pundate"), text(row, R.id.pundate));
            String code = day.getString(dpe ? "atndstatus" : "attend").trim();
            // A present day counts as half when its DPE record debits 0.5 leave days, or when its
            // punch card remark names a half day of one of the listed leave types.
            boolean half = code.equals("P") && (dpe ? day.getString("lvdays").equals("0.5") : day.getString("remark").matches(".*1/2 (CL|PL|SL|SP|AL|SR|HP|WP).*"));
            // Half days read 1/2 P on both cards. Otherwise the punch card shows the code itself,
            // while DPE shows P, H or A as they are, WO for an empty code or W, and the leave
            // status for any other code.
            assertEquals(half ? "1/2 P" : !dpe || code.matches("[PHA]") ? code : code.matches("W?") ? "WO" : day.getString("leavestatus"), text(row, R.id.attend));
            colours.add(((ColorDrawable) row.findViewById(R.id.attend).getBackground()).getColor());
            // Colour follows the raw code, so a half day stays green. An empty code, WO or W is
            // white and any unlisted code yellow, giving at most five distinct colours.
            assertEquals(code.equals("P") ? Color.GREEN : code.equals("H") ? Color.rgb(135, 206, 250) : code.equals("A") ? Color.RED
                    : code.matches("|WO|W") ? Color.WHITE : Color.YELLOW, (int) colours.get(i));
        }
        return colours;
    }

    /** The payslip month's attendance month(s), their punch card rows, payments and recoveries, and its status. */
    private static void assertWorkoutCard(Activity screen, int payslip) throws Exception {
        // Asks which attendance month or months feed the payslip month. The LinkedHashSet keeps
        // their order and drops the second when both are the same, so the header lists one or two
        // months.
        JSONObject months = ask("punch/getYyyymmDetailsforWorkoutCard", month(payslip));
        JSONArray days = new JSONArray(), pay = new JSONArray(), rec = new JSONArray();
        String shown = "", done = "";
        for (String m : new LinkedHashSet<>(Arrays.asList(months.getString("punchcardyyyymm"), months.getString("addpunchcardyyyymm")))) {
            // m holds the year in its first four characters and the month after them.
            String[] month = {"monthid", m.substring(4), "yearid", m.substring(0, 4)};
            JSONObject adjustments = ask("punch/getListOfAdjledger", month);
            append(days, ask("punch/getListOfPunchCard", month).getJSONArray("punchcardlist"));
            append(pay, adjustments.getJSONArray("paymentdata"));
            append(rec, adjustments.getJSONArray("recoverydata"));
            // Each month adds a leading comma, which is cut off where the header is compared.
            shown += "," + m.substring(4) + "-" + m.substring(0, 4);
            // Overwritten on each pass, so the flag of the last attendance month decides the
            // expected message.
            done = "Workout Card " + (adjustments.getString("cardprtprocess").equals("1") ? "" : "Not ") + "Processed!!!!";
        }
        // Copied into a final local so the await lambda can use it.
        String processed = done;
        await(() -> shows(screen, R.id.txtview_msgworkoutcard).equals(processed));
        // %02d pads the month, so month 3 is expected as 03.
        assertEquals(String.format("Payslip Month - %02d - %s", Integer.parseInt(month(payslip)[1]), month(payslip)[3]), shows(screen, R.id.txtview_payslipmmyyyy));
        assertEquals("Attendance Month - " + shown.substring(1), shows(screen, R.id.txtview_punchcardmmyyyy));
        // The punch card rows of every attendance month are appended in order and must appear as
        // one list.
        assertCard(awaitRows(screen, R.id.hist_list_view, days.length()), days, false);
        assertAdjustments(awaitRows(screen, R.id.adjpay_list_view, pay.length()), pay);
        assertAdjustments(awaitRows(screen, R.id.adjrec_list_view, rec.length()), rec);
        assertEquals(pay.length() == 0 ? "No Extra Payment" : "Payment", shows(screen, R.id.txtview_adjpaymsg));
        assertEquals(rec.length() == 0 ? "No Recovery" : "Recovery", shows(screen, R.id.txtview_adjrecmsg));
    }

    private static void assertAdjustments(RecyclerView rows, JSONArray adjustments) throws Exception {
        // Every payment or recovery row must show exactly four of its fields.
        for (int i = 0; i < adjustments.length(); i++)
            assertEquals(4, assertShows(row(rows, i), adjustments.getJSONObject(i)));
    }

    private static void append(JSONArray to, JSONArray rows) throws Exception {
        // Adds each of rows' elements to the end of to, in order.
        for (int i = 0; i < rows.length(); i++)
            to.put(rows.get(i));
    }

    // ---- the jobs ----

    @Test
    public void dailyPunchOpensOnTodayAndListsAPickedDay() throws Exception {
        // The screen opens on today without any picking, so the first pass only checks that.
        ActivityReportDailyPunch screen = open("Daily Punch", ActivityReportDailyPunch.class);
        // today, then a day of the previous month with swipes, then one without
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JSONArray month = ask("punch/getListOfAllPunch", month(1)).getJSONArray("allpunchlist");
        Calendar none = Calendar.getInstance();
        none.add(Calendar.MONTH, -1);
        none.set(Calendar.DATE, 1);
        // Steps from the first day of the previous month to the first day whose ISO date appears
        // nowhere in the month's reply text; that day must have no punches.
        while (month.toString().contains(iso.format(none.getTime())))
            none.add(Calendar.DATE, 1);
        // Today, the previous month's first listed day, and the first day without records, in that
        // order.
        String[] dates = {iso.format(Calendar.getInstance().getTime()), month.getJSONObject(0).getString("date"), iso.format(none.getTime())};
        for (int d = 0; d < 3; d++) {
            String date = dates[d];
            if (d > 0) {
                screen.findViewById(R.id.edittxt_pundate).performClick();
                DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // DatePickerDialog months count from 0, hence the minus one.
                picker.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8)));
                picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            await(() -> shows(screen, R.id.edittxt_pundate).equals(dmy(date)));
            JSONArray punches = ask("punch/getListOfPunch", "pundate", date).getJSONArray("punchlist");
            // Today may or may not have punches, but the listed day must have some and the
            // searched-out day none.
            assertTrue(d == 0 || (d == 2) == (punches.length() == 0));
            // alert also dismisses the message, so the list can be checked afterwards.
            if (punches.length() == 0)
                assertEquals("No Punch Record..", alert());
            RecyclerView rows = awaitRows(screen, R.id.hist_list_view, punches.length());
            for (int i = 0; i < punches.length(); i++)
                assertEquals(1, assertShows(row(rows, i), punches.getJSONObject(i)));
        }
    }

    @Test
    public void monthlyPunchListsTheMonthAndViewShowsTheDay() throws Exception {
        ActivityReportDailyPunchMonthly screen = open("Monthly Punch", ActivityReportDailyPunchMonthly.class);
        pick(screen, 1);
        JSONArray days = ask("punch/getListOfAllPunch", month(1)).getJSONArray("allpunchlist");
        RecyclerView rows = awaitRows(screen, R.id.hist_list_view, days.length());
        // Ends as the last day with a fifth punch time; the test needs at least one such day in
        // the month.
        int busiest = -1;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            assertEquals(dmy(day.getString("date")), text(row(rows, i), R.id.pundate));
            for (int t = 1; t <= 4; t++)
                assertEquals(day.isNull("time" + t) ? "" : day.getString("time" + t).substring(0, 5), text(row(rows, i), id("pun" + t)));
            busiest = day.isNull("time5") ? busiest : i;
        }
        JSONObject day = days.getJSONObject(busiest);
        View dialog = view(rows, busiest);
        assertEquals(dmy(day.getString("date")), text(dialog, R.id.pundate));
        for (int t = 1; t <= 12; t++)
            assertEquals(day.isNull("time" + t) ? "" : day.getString("time" + t), text(dialog, id("pun" + t)));
    }

    @Test
    public void punchCardOpensOnThePreviousMonthAndSearchesAnother() throws Exception {
        ActivityReportPunchCard screen = open("Punch Card", ActivityReportPunchCard.class);
        JSONArray days = ask("punch/getListOfPunchCard", month(1)).getJSONArray("punchcardlist");
        RecyclerView rows = awaitRows(screen, R.id.hist_list_view, days.length());
        // The screen opens on the previous month without a Search, and the month spinner's
        // position equals that month's number.
        assertEquals(month(1)[1], "" + ((Spinner) screen.findViewById(R.id.spn_month)).getSelectedItemPosition());
        assertCard(rows, days, false);
        pick(screen, 2);
        days = ask("punch/getListOfPunchCard", month(2)).getJSONArray("punchcardlist");
        assertCard(awaitRows(screen, R.id.hist_list_view, days.length()), days, false);
        int late = 0;
        // Finds the first day of the searched month with a late time; such a day must exist.
        while (days.getJSONObject(late).getString("latetm").isEmpty())
            late++;
        // rows now holds the second month's days, and the detail dialog shows ten of the record's
        // fields.
        assertEquals(10, assertShows(view(rows, late), days.getJSONObject(late)));
    }

    @Test
    public void dpeCardShowsTheMonthAndItsConfirmation() throws Exception {
        ActivityReportDPECard screen = open("DPE Card", ActivityReportDPECard.class);
        JSONObject reply = ask("punch/getListOfDPEData", month(1));
        JSONArray days = reply.getJSONArray("jDPEdata");
        RecyclerView rows = awaitRows(screen, R.id.hist_list_view, days.length());
        assertCard(rows, days, true);
        assertEquals("DPE Card Confirmed!!!", shows(screen, R.id.txtview_msgdpecard));
        int outdoor = 0;
        // The first day with an outdoor action; its dialog shows Utility's description of each
        // action present and an empty string for the rest.
        while (!days.getJSONObject(outdoor).has("outdaction1"))
            outdoor++;
        JSONObject day = days.getJSONObject(outdoor);
        View dialog = view(rows, outdoor);
        for (int i = 1; i <= 3; i++)
            assertEquals(day.has("outdaction" + i) ? new Utility().getOutdoordescription(day.getString("outdaction" + i)) : "", text(dialog, id("outdaction" + i)));
        // Dismissed so the next Search works on the screen and not the dialog.
        ShadowDialog.getLatestDialog().dismiss();

        pick(screen, 0);
        reply = ask("punch/getListOfDPEData", month(0));
        awaitRows(screen, R.id.hist_list_view, reply.getJSONArray("jDPEdata").length());
        // The current month's card is expected to be unconfirmed.
        assertEquals("DPE Card Not Confirmed By Est. Section!!!", shows(screen, R.id.txtview_msgdpecard));
    }

    @Test
    public void leaveRecordShowsTheYearAndItsLedgers() throws Exception {
        ActivityReportLeaveRecord screen = open("Leave Record", ActivityReportLeaveRecord.class);
        JSONObject reply = ask("leave/getListOfLeaveledger", "yearid", month(0)[3]);
        JSONArray ledger = reply.getJSONArray("leaveledgerlist");
        // Only the first fourteen ledger rows are listed.
        RecyclerView rows = awaitRows(screen, R.id.hist_list_view, 14);
        for (int i = 0; i < 14; i++)
            assertEquals(4, assertShows(row(rows, i), ledger.getJSONObject(i)));
        assertEquals("Leave Acrual Given Upto - " + reply.getString("leaveacrualupto"), shows(screen, R.id.txtview_msgleaveacrual));

        int month = 0;
        // The first month that consumed any CL, whose dialog shows 24 fields.
        while (ledger.getJSONObject(month).getString("clconsume").equals("0"))
            month++;
        View dialog = view(rows, month);
        assertEquals(24, assertShows(dialog, ledger.getJSONObject(month)));
        ShadowDialog.getLatestDialog().dismiss();

        // the closing summary: row 0's opening, rows 12 to 17
        dialog = view(rows, 12);
        // Row 0 supplies the opening line and rows 12 to 17 the others, one name per dialog line.
        String[] names = {"open", "total", "closing", "daysdebited", "adjfrompl", "carryforward", "leaverecovery"};
        for (int i = 0; i < names.length; i++) {
            // For the opening line the keys become open plus the first two letters of each key, so
            // plconsume reads openpl.
            JSONObject summary = ledger.getJSONObject(i == 0 ? 0 : 11 + i);
            // Only the total line's label has Consumed added after its yyyymm.
            assertEquals(summary.getString("yyyymm") + (i == 1 ? " Consumed" : ""), text(dialog, id("yyyymm_" + names[i])));
            for (String key : new String[]{"plconsume", "slfull", "clconsume"})
                assertEquals(summary.getString(i > 0 ? key : "open" + key.substring(0, 2)), text(dialog, id(key + "_" + names[i])));
        }
        ShadowDialog.getLatestDialog().dismiss();

        // a ledger with only its total and closing rows after the months: the closing row still opens its dialog
        ArrayList<JSONObject> shorter = new ArrayList<>();
        // With fourteen rows the total is row 12 and the closing row 13.
        for (int i = 0; i < 14; i++)
            shorter.add(ledger.getJSONObject(i));
        ((ActivityReportLeaveRecordAdapter) rows.getAdapter()).updateHistory(shorter);
        // view fails by timing out if the closing row's button opens no dialog.
        view(rows, 13);
    }

    @Test
    public void workoutCardShowsThePayslipMonthsAndAdjustments() throws Exception {
        ActivityReportWorkoutCard screen = open("Workout Card", ActivityReportWorkoutCard.class);
        // The current payslip month is expected to draw on two attendance months and be processed.
        assertWorkoutCard(screen, 0);
        assertEquals(2, shows(screen, R.id.txtview_punchcardmmyyyy).split(",").length);
        assertEquals("Workout Card Processed!!!!", shows(screen, R.id.txtview_msgworkoutcard));
        // pick(-1) chooses next month, whose card is expected to be unprocessed.
        pick(screen, -1);
        assertWorkoutCard(screen, -1);
        assertEquals("Workout Card Not Processed!!!!", shows(screen, R.id.txtview_msgworkoutcard));
        // Search on --Select-- leaves the card up as it is and sends nothing
        String payslip = shows(screen, R.id.txtview_payslipmmyyyy);
        ((Spinner) screen.findViewById(R.id.spn_month)).setSelection(0, false);
        screen.findViewById(R.id.btn_search).performClick();
        // No progress bar appears, since Search on position 0 starts no request.
        assertEquals(View.GONE, screen.findViewById(R.id.progressbar).getVisibility());
        assertEquals(payslip, shows(screen, R.id.txtview_payslipmmyyyy));
        assertFalse(screen.isFinishing());
    }

    // ---- the branches they rest on ----

    @Test
    public void aMonthWithoutRecordsSaysSo() throws Exception {
        // Every open reuses the same Dashboard, and the four screens stay open side by side.
        Activity[] opened = {open("Monthly Punch", ActivityReportDailyPunchMonthly.class), open("Punch Card", ActivityReportPunchCard.class),
                open("DPE Card", ActivityReportDPECard.class), open("Workout Card", ActivityReportWorkoutCard.class)};
        for (Activity screen : opened) {
            // Twelve months back is expected to hold no records for any of the four screens.
            pick(screen, 12);
            // Only the DPE screen words its empty-month alert differently.
            assertEquals(screen == opened[2] ? "No DPE Card Record.." : "No Punch Card Record..", alert());
            awaitRows(screen, R.id.hist_list_view, 0);
        }
        assertEquals("DPE Card Not Confirmed By Est. Section!!!", shows(opened[2], R.id.txtview_msgdpecard));
        // Even with no records, the workout card still shows its months and messages, with empty
        // adjustment lists.
        assertWorkoutCard(opened[3], 12);
        assertEquals("No Extra Payment", shows(opened[3], R.id.txtview_adjpaymsg));
    }

    @Test
    public void attendanceCodesHaveTheirColours() throws Exception {
        // a half-day leave on a day present in the previous month
        JSONArray days = ask("punch/getListOfPunchCard", month(1)).getJSONArray("punchcardlist");
        int present = 0;
        // The first present day with no remark, so a half-day leave on it is the only reason it
        // would show as half.
        while (!days.getJSONObject(present).getString("attend").equals("P") || !days.getJSONObject(present).getString("remark").isEmpty())
            present++;
        // Reverses the three dash-separated parts of pundate for the leave request's from and to
        // dates.
        String[] dmy = days.getJSONObject(present).getString("pundate").split("-");
        String day = dmy[2] + "-" + dmy[1] + "-" + dmy[0];
        // A single-day CL half day, expected to be accepted with success 1.
        assertEquals(1, ask("leave/addLeave", "lvtypeid", "CL", "halfdaymark", "Y", "half", "F", "fromdate", day, "todate", day,
                "reasoncd", "1", "reason", "Urgent Work", "recofficer", "004512", "sancofficer", "003301").getInt("success"));
        for (boolean dpe : new boolean[]{false, true}) {
            Activity screen = dpe ? open("DPE Card", ActivityReportDPECard.class) : open("Punch Card", ActivityReportPunchCard.class);
            days = ask(dpe ? "punch/getListOfDPEData" : "punch/getListOfPunchCard", month(1)).getJSONArray(dpe ? "jDPEdata" : "punchcardlist");
            RecyclerView rows = awaitRows(screen, R.id.hist_list_view, days.length());
            // The month must show all five colours, now including the green of the half day.
            assertEquals(5, new HashSet<>(assertCard(rows, days, dpe)).size());
            // Reuses the punch card's index on both lists, so both cards must list the days in the
            // same order.
            assertEquals("1/2 P", text(row(rows, present), R.id.attend));
        }
    }
}
