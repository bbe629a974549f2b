/*
 * Logs in as user 12345 and applies leaves through each dedicated leave form and through the
 * generic "Apply Leave" form, then checks what the server stored by sending it the same requests
 * the app sends. Before each test the server gets its seed data back and a leave-free day of the
 * current month is chosen. The helpers open tiles, choose spinner items, fill date and time
 * pickers and press alert buttons, and after each step they wait with AppDriver.await until
 * background requests have answered. Dates go to the server as yyyy-MM-dd, and the forms show them
 * as dd-MM-yyyy.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplyLeaveTest {

    /**
     * Unlike Consumer it may throw checked exceptions, which the fill steps and their waits do.
     */
    private interface Fill {
        void fill(View form) throws Exception;
    }

    private Dashboard dashboard;
    /** The first free day after today in this month (late in the month, its first free day). */
    private Calendar day;

    @Before
    public void loginAs12345() throws Exception {
        // Reset so leaves added by earlier tests do not occupy days.
        AppDriver.server();
        dashboard = AppDriver.login("12345", "1234");
        // Searches forward day by day from tomorrow. If the first free day falls in the next month
        // the search starts again at the 1st, so day always lies in the current month. For
        // example, on the 30th with the 31st taken, it restarts from the 1st.
        day = freeDays(plus(today(), 1), 1, 1);
        if (day.get(Calendar.MONTH) != today().get(Calendar.MONTH))
            day = freeDays(monthStart(), 1, 1);
    }

    @Test
    public void casualLeaveForm() throws Exception {
        // Two free days in a row starting at day, for a two-day leave.
        Calendar from = freeDays(day, 1, 2);
        // The applied count on the dashboard before the new leave.
        int applied = Integer.parseInt(AppDriver.text(shown().getView(), R.id.Lapplied));
        JSONObject leave = submit("Casual Leave", R.id.submitbtn, R.id.Back, from, "CL", form -> {
            select(form, R.id.hdspin, 2);
            pick(form, R.id.CLfromDateCal, from);
            pick(form, R.id.CLtoDateCal, plus(from, 1));
            select(form, R.id.reasonspin, 2);
        }, R.id.CLfromDateCal, R.id.CLtoDateCal);
        // Space-joined values: the to date, two days, the reason, both officers, and nulls because
        // the leave is not yet recommended or sanctioned.
        assertEquals(iso(plus(from, 1)) + " 2 Domestic Work 4512 3301 null null",
                fields(leave, "todate", "lvdays", "reason", "recommendby", "sancby", "lvrecommend", "lvsanc"));
        // The dashboard it returns to counts the new leave
        AppDriver.await(() -> AppDriver.text(shown().getView(), R.id.Lapplied).equals(String.valueOf(applied + 1)));
    }

    @Test
    public void privilegeLeaveForm() throws Exception {
        JSONObject leave = submit("Privilege Leave", R.id.PLsubmitbtn, R.id.Back, day, "PL", form -> {
            select(form, R.id.hdspin, 1);
            select(form, R.id.hdtspin, 2);
            pick(form, R.id.PrlfromDateCal, day);
            select(form, R.id.reasonspin, 3);
        }, R.id.PrlfromDateCal, R.id.PrLtoDateCal);
        assertEquals("Y S 0.5", fields(leave, "halfdaymark", "half", "lvdays"));
    }

    @Test
    public void sickLeaveFormInThePast() throws Exception {
        // A full day's from date is yesterday at the latest
        Calendar past = freeDays(plus(today(), -1), -1, 1);
        JSONObject leave = submit("Sick Leave", R.id.SLsubmitbtn, R.id.SLBack, past, "SL", form -> {
            select(form, R.id.hdspin, 2);
            pick(form, R.id.SLfromDateCal, past);
        }, R.id.SLfromDateCal, R.id.SLtoDateCal);
        // With only a from date picked, the stored to date equals it.
        assertEquals(iso(past) + " Not feeling well", fields(leave, "todate", "reason"));
    }

    @Test
    public void partDayForm() throws Exception {
        JSONObject leave = submit("Part Day", R.id.PDLsubmitbtn, R.id.Back, day, "PD", form -> {
            pick(form, R.id.PDLdate, day);
            pick(form, R.id.PDLfromTime, 10, 0);
            pick(form, R.id.PDLToTime, 12, 30);
            select(form, R.id.reasonspin, 1);
        }, R.id.PDLdate, R.id.PDLfromTime, R.id.PDLToTime);
        // 12:30 minus 10:00 is stored as 02:30.
        assertEquals("10:00 12:30 02:30", fields(leave, "timefrom", "timeto", "leavetime"));
    }

    @Test
    public void substituteOffFormSendsTheInLieuDateItShowsAndTheTypedReason() throws Exception {
        // An array, because a lambda can only capture effectively final locals; fill runs twice,
        // so this holds the value from the second run.
        String[] inLieuShown = new String[1];
        JSONObject leave = submit("Substitute Off", R.id.SOsubmitbtn, R.id.back, day, "SO", form -> {
            pick(form, R.id.fromDateCal, day);
            inLieuShown[0] = AppDriver.text(form, R.id.toDateCal);
            select(form, R.id.reasonspin, 2);
            ((TextView) form.findViewById(R.id.Otherreasontxt)).setText("Election duty");
        }, R.id.fromDateCal, R.id.toDateCal);
        // The in-lieu field takes the picked from date, and the date sent is the one shown
        assertEquals(shown(day), inLieuShown[0]);
        // The form shows the date as dd-MM-yyyy, but the request carries the same date as
        // yyyy-MM-dd.
        assertEquals(iso(day), leave.getString("inlieudate"));
        // With "Others" picked, the typed text is the reason
        assertEquals("34 Election duty", fields(leave, "reasoncd", "reason"));
    }

    @Test
    public void casualLeaveGoesThroughTheClCheck() throws Exception {
        // One day fits in the CL balance left: the check passes it on to addLeave
        Calendar one = freeDays(monthStart(), 1, 1);
        View form = openGeneric(1);
        pick(form, R.id.edittxt_fromdate, one);
        select(form, R.id.spin_reasoncd, 1);
        click(form, R.id.btn_submit);
        // The success alert must name the id of the leave the server stored.
        assertSuccess(awaitAlert(), leaveOn(one, "CL"));
        press(BUTTON_POSITIVE);

        // Nine days are more than the year's CL opening: the check asks whether to go on; NO sends nothing, YES applies
        Calendar from = freeDays(plus(one, 1), 1, 9), to = plus(from, 8);
        form = openGeneric(1);
        pick(form, R.id.edittxt_fromdate, from);
        pick(form, R.id.edittxt_todate, to);
        select(form, R.id.spin_reasoncd, 3);
        // The same check sent directly with the app's fields gives the exact question the app must
        // show; the server returns it under "error".
        String question = ask("leave/chkCLCountAtLeaveEntry", "CL", from, to, "N", "", "4", "Going to native place").getString("error");
        click(form, R.id.btn_submit);
        assertEquals(question, awaitAlert());
        press(BUTTON_NEGATIVE);
        // After NO the server holds no CL on that day.
        assertNull(leaveOn(from, "CL"));
        click(form, R.id.btn_submit);
        assertEquals(question, awaitAlert());
        press(BUTTON_POSITIVE);
        assertSuccess(awaitAlert(), leaveOn(from, "CL"));
        assertEquals(iso(to) + " 9", fields(leaveOn(from, "CL"), "todate", "lvdays"));
    }

    @Test
    public void substituteOffSendsItsInLieuDate() throws Exception {
        // Searches backward from today for a leave-free day that has punches.
        Calendar worked = freeDays(today(), -1, 1, true);
        // Position 4 of the type spinner, stored by the server as SO.
        View form = openGeneric(4);
        pick(form, R.id.edittxt_fromdate, day);
        pick(form, R.id.edittxt_inlieudate, worked);
        click(form, R.id.btn_submit);
        JSONObject leave = backOnTheDashboard(day, "SO");
        assertEquals(iso(worked) + " Substitute Off", fields(leave, "inlieudate", "reason"));
    }

    @Test
    public void partDayAndTimeOffSendTheirTimesAndViewShowsThePunches() throws Exception {
        // PD: View shows the punches of the from date
        Calendar worked = freeDays(today(), -1, 1, true);
        View form = openGeneric(5);
        pick(form, R.id.edittxt_fromdate, worked);
        assertViewShowsPunches(form, worked);
        pick(form, R.id.edittxt_timefrom, 15, 0);
        pick(form, R.id.edittxt_timeto, 17, 30);
        click(form, R.id.btn_submit);
        JSONObject pd = backOnTheDashboard(worked, "PD");
        // 15:00 to 17:30 is 02:30, and a part day stores no in-lieu date.
        assertEquals("15:00 02:30 null", fields(pd, "timefrom", "leavetime", "inlieudate"));

        // TO: View shows the punches of the in-lieu date; an evening start ends the next day
        form = openGeneric(6);
        pick(form, R.id.edittxt_fromdate, day);
        pick(form, R.id.edittxt_inlieudate, worked);
        assertViewShowsPunches(form, worked);
        pick(form, R.id.edittxt_timefrom, 22, 0);
        // A time to earlier than the time from counts as the next day: 22:00 to 01:00 is 03:00.
        pick(form, R.id.edittxt_timeto, 1, 0);
        click(form, R.id.btn_submit);
        JSONObject to = backOnTheDashboard(day, "TO");
        assertEquals(iso(worked) + " 22:00 01:00 03:00", fields(to, "inlieudate", "timefrom", "timeto", "leavetime"));
    }

    @Test
    public void emptyRequiredFieldsShowTheFormsMessageAndSendNothing() throws Exception {
        // A snapshot of the month's leaves that must be unchanged at the end, proving no check
        // sent anything.
        String before = leaves(day).toString();
        View form = openGeneric(0);
        assertCheck(form, R.id.btn_submit, "Please select Leave type..");
        select(form, R.id.spin_lvtypeid, 4);
        pick(form, R.id.edittxt_fromdate, day);
        // Type 4 with a from date but no in-lieu date stops at the in-lieu check.
        assertCheck(form, R.id.btn_submit, "Please select inlieu date..");
        select(form, R.id.spin_lvtypeid, 5);
        pick(form, R.id.edittxt_fromdate, day);
        assertCheck(form, R.id.btn_submit, "Please select Time from..");
        pick(form, R.id.edittxt_timefrom, 11, 0);
        pick(form, R.id.edittxt_timeto, 10, 0);
        // A time to before the time from on a part day is refused.
        assertCheck(form, R.id.btn_submit, "Please check selected Times..");

        String half = "Please select the half day..";
        // A freshly opened form stops at its first check.
        assertCheck(open("Casual Leave"), R.id.submitbtn, half);
        assertCheck(open("Privilege Leave"), R.id.PLsubmitbtn, half);
        assertCheck(open("Sick Leave"), R.id.SLsubmitbtn, half);
        assertCheck(open("Part Day"), R.id.PDLsubmitbtn, "Please select PD Date..");
        assertCheck(open("Substitute Off"), R.id.SOsubmitbtn, "Please select from date..");
        assertEquals(before, leaves(day).toString());
    }

    @Test
    public void aLeaveOverOneAppliedIsRefusedWithTheServersError() throws Exception {
        // SL a half day: the to date follows the from date
        View form = openGeneric(3);
        select(form, R.id.spin_halfdaymark, 1);
        select(form, R.id.spin_half, 1);
        pick(form, R.id.edittxt_fromdate, day);
        // For a half day the form copies the from date into the to date.
        assertEquals(shown(day), AppDriver.text(form, R.id.edittxt_todate));
        click(form, R.id.btn_submit);
        assertEquals("Y F 0.5", fields(backOnTheDashboard(day, "SL"), "halfdaymark", "half", "lvdays"));

        // A PL over it
        form = openGeneric(2);
        pick(form, R.id.edittxt_fromdate, day);
        select(form, R.id.spin_reasoncd, 1);
        String before = leaves(day).toString();
        click(form, R.id.btn_submit);
        // Sending the same PL directly is refused too; its error text is what the app must show.
        String error = ask("leave/addLeave", "PL", day, day, "N", "", "1", "Urgent Work").getString("error");
        // The app wraps the server's error in its own prefix and suffix.
        assertEquals("Error : " + error + "\nClick OK to Continue", awaitAlert());
        assertEquals(before, leaves(day).toString());
        press(BUTTON_POSITIVE);
        awaitDashboard();
    }

    /** From its tile: fill, then Reset clears; Back asks and returns; fill again and Submit stores the leave. */
    private JSONObject submit(String tile, int submit, int back, Calendar day, String type, Fill fill, int... cleared) throws Exception {
        View form = open(tile);
        fill.fill(form);
        // Reset must empty every field listed in cleared.
        click(form, R.id.Clear);
        for (int id : cleared)
            assertEquals("", AppDriver.text(form, id));
        click(form, back);
        // Only the start is compared, so text after the question does not matter.
        assertTrue(awaitAlert().startsWith("Are you sure you want to go to Dashboard?"));
        press(BUTTON_POSITIVE);
        awaitDashboard();

        // Opening the tile again gives a new, empty form instance.
        form = open(tile);
        fill.fill(form);
        click(form, submit);
        return backOnTheDashboard(day, type);
    }

    /** The server's answer, then the dashboard; returns the leave stored. */
    private JSONObject backOnTheDashboard(Calendar day, String type) throws Exception {
        String alert = awaitAlert();
        JSONObject leave = leaveOn(day, type);
        // Passes only if the alert names the id of the leave found on the day.
        assertSuccess(alert, leave);
        press(BUTTON_POSITIVE);
        awaitDashboard();
        return leave;
    }

    /** The dashboard shown, once it has loaded. */
    private void awaitDashboard() throws Exception {
        // Waits until content_frame holds the dashboard fragment with its view and no dialog, such
        // as its loading dialog, is still showing.
        AppDriver.await(() -> shown() instanceof dashboard_main && shown().getView() != null && showing(Dialog.class) == null);
        // setDashboard puts this title back.
        assertEquals("Dashboard", dashboard.getTitle().toString());
    }

    private static void assertSuccess(String alert, JSONObject leave) throws Exception {
        // The alert text doubles as the failure message.
        assertTrue(alert, alert.startsWith("Success : ") && alert.contains("Leave Id : " + leave.getInt("leaveid")));
    }

    private static void assertCheck(View form, int submit, String message) throws Exception {
        click(form, submit);
        assertEquals(message, awaitAlert());
        press(BUTTON_POSITIVE);
    }

    private static void assertViewShowsPunches(View form, Calendar day) throws Exception {
        click(form, R.id.btn_view);
        AppDriver.await(() -> showing(AlertDialog.class) != null);
        Dialog dialog = showing(AlertDialog.class);
        View view = dialog.getWindow().getDecorView();
        assertEquals(shown(day), AppDriver.text(view, R.id.pundate));
        JSONArray punches = punches(day);
        // The dialog has 12 slots, pun1 to pun12, filled in order; slots past the last punch must
        // be empty.
        for (int i = 0; i < 12; i++)
            assertEquals(i < punches.length() ? punches.getJSONObject(i).getString("puntime") : "",
                    AppDriver.text(view, view.getResources().getIdentifier("pun" + (i + 1), "id", BuildConfig.APPLICATION_ID)));
        click(view, R.id.btn_close);
        // Waits for the close to take effect before the test goes on.
        AppDriver.await(() -> !dialog.isShowing());
    }

    private View open(String tile) throws Exception {
        // Opens the tile by its position in tiles, as a tap on the grid would.
        dashboard.openTile(Arrays.asList(Dashboard.tiles).indexOf(tile));
        // Waits for a form fragment, not the dashboard one, with its view built.
        AppDriver.await(() -> shown() != null && shown().getView() != null && !(shown() instanceof dashboard_main));
        assertEquals(tile, dashboard.getTitle().toString());
        return shown().getView();
    }

    /** The generic form with a type of R.array.lvtypeid chosen. */
    private View openGeneric(int type) throws Exception {
        View form = open("Apply Leave");
        select(form, R.id.spin_lvtypeid, type);
        return form;
    }

    private Fragment shown() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void click(View form, int id) {
        form.findViewById(id).performClick();
    }

    private static void select(View form, int spinner, int position) throws Exception {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        // A condition that is always true still runs the main looper once for 20 ms, which
        // delivers the spinner's selection callback.
        AppDriver.await(() -> true);
    }

    private static void pick(View form, int field, Calendar day) throws Exception {
        click(form, field);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        confirm();
    }

    private static void pick(View form, int field, int hour, int minute) throws Exception {
        click(form, field);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(hour, minute);
        confirm();
    }

    private static void confirm() throws Exception {
        // Date and time pickers are both platform AlertDialogs, so one cast covers both.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        picker.getButton(BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> !picker.isShowing());
    }

    /** Not AppDriver.awaitAlert: the dashboard a form returns to may show its loading dialog after the answer. */
    private static String awaitAlert() throws Exception {
        // Looks only for support-library AlertDialogs, so a ProgressDialog shown by the dashboard
        // is never taken for the answer.
        AppDriver.await(() -> showing(AlertDialog.class) != null);
        return ((TextView) showing(AlertDialog.class).findViewById(android.R.id.message)).getText().toString();
    }

    /** The latest dialog of the class that is showing, or null. */
    private static <T extends Dialog> T showing(Class<T> type) {
        // Walks from the newest dialog back, so the latest matching one that is showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && type.isInstance(shown.get(i)))
                return type.cast(shown.get(i));
        return null;
    }

    private static void press(int button) throws Exception {
        AlertDialog alert = showing(AlertDialog.class);
        alert.getButton(button).performClick();
        AppDriver.await(() -> !alert.isShowing());
    }

    /** The server's answer to 12345's request. */
    private static JSONObject ask(String method, String... fields) throws Exception {
        // Puts the three login pairs first, then copies the given pairs after them, 6 + n strings
        // in all.
        String[] all = Arrays.copyOf(new String[] {"checkno", "12345", "userid", "12345", "mpin", "1234"}, 6 + fields.length);
        System.arraycopy(fields, 0, all, 6, fields.length);
        return AppDriver.ask(method, all);
    }

    /** The server's answer to the fields the app sends for this leave. */
    private static JSONObject ask(String method, String type, Calendar from, Calendar to, String halfday, String half,
                                  String reasoncd, String reason) throws Exception {
        return ask(method, "lvtypeid", type, "halfdaymark", halfday, "half", half, "fromdate", iso(from), "todate", iso(to),
                "reasoncd", reasoncd, "reason", reason, "recofficer", "004512", "sancofficer", "003301");
    }

    /** 12345's leaves of the day's month. */
    private static JSONArray leaves(Calendar day) throws Exception {
        // Calendar months start at 0, so 1 is added.
        return ask("leave/getListOfLeave", "monthid", String.valueOf(day.get(Calendar.MONTH) + 1),
                "yearid", String.valueOf(day.get(Calendar.YEAR))).getJSONArray("leavelist");
    }

    private static JSONArray punches(Calendar day) throws Exception {
        return ask("punch/getListOfPunch", "pundate", iso(day)).getJSONArray("punchlist");
    }

    /** 12345's leave of the type (any if null) over the day. */
    private static JSONObject leaveOn(Calendar day, String type) throws Exception {
        JSONArray list = leaves(day);
        for (int i = 0; i < list.length(); i++) {
            JSONObject leave = list.getJSONObject(i);
            // yyyy-MM-dd strings compare in date order, so this holds when the day lies within
            // from and to.
            if (leave.getString("fromdate").compareTo(iso(day)) <= 0 && leave.getString("todate").compareTo(iso(day)) >= 0
                    && (type == null || leave.getString("lvtypeid").equals(type)))
                return leave;
        }
        return null;
    }

    /** The first of n days in a row free of 12345's leaves (and with punches if asked), looked for from start on by step days. */
    private static Calendar freeDays(Calendar start, int step, int n, boolean... punched) throws Exception {
        // When any of the n days from the current start has a leave, or no punches where they are
        // asked for, the start moves by step and i = -1 restarts the count at 0. For example n = 2
        // from the 10th with the 11th taken moves to the 11th, then to the 12th.
        Calendar day = start;
        for (int i = 0; i < n; i++)
            if (leaveOn(plus(day, i), null) != null || punched.length > 0 && punches(day).length() == 0) {
                day = plus(day, step);
                i = -1;
            }
        return day;
    }

    private static Calendar today() {
        return Calendar.getInstance();
    }

    private static Calendar monthStart() {
        Calendar first = today();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first;
    }

    private static Calendar plus(Calendar day, int days) {
        // Cloned, so the caller's Calendar is left unchanged.
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, days);
        return next;
    }

    private static String fields(JSONObject leave, String... keys) throws Exception {
        StringBuilder values = new StringBuilder();
        for (String key : keys)
            values.append(values.length() > 0 ? " " : "").append(leave.getString(key));
        return values.toString();
    }

    private static String iso(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    private static String shown(Calendar day) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(day.getTime());
    }

}
