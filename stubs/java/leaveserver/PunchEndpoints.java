/*
 * Part of the leave server stand-in (stubs/): the punch endpoints of shared/api.md §17-25, computed from
 * the punch seed (stubs/data/punch.json) and the leaves held in leave.json. Seeded dates are compared as
 * text (the date shift can produce days such as 02-30); day rows come from the calendar of the month asked.
 */
package leaveserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PunchEndpoints {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private final LeaveServer server;

    private PunchEndpoints(LeaveServer server) {
        this.server = server;
    }

    static void register(LeaveServer server) {
        PunchEndpoints p = new PunchEndpoints(server);
        server.register("punch/getListOfPunch", p::punchesOfDay);
        server.register("punch/getListOfAllPunch", p::punchesOfMonth);
        server.register("punch/getListOfPunchCard", p::punchCard);
        server.register("punch/getYyyymmDetailsforWorkoutCard", p::workoutMonths);
        server.register("punch/getListOfAdjledger", p::adjustments);
        server.register("punch/getListOfDPEData", p::dpeCard);
        server.register("punch/getPunchdiscrepancyListforSanction", p::discrepanciesToSanction);
        server.register("punch/getPunchdiscrepancy", p::discrepancy);
        server.register("punch/sanctionPunchdiscrepancy", p::sanctionDiscrepancy);
    }

    // ---- §17-22: the caller's own punches and cards ----

    private JSONObject punchesOfDay(Map<String, String> form) throws Exception {
        String emp = self(form);
        JSONArray list = new JSONArray();
        String date = form.get("pundate") == null ? "" : form.get("pundate").trim();
        if (realDate(date))
            for (String time : swipes(emp, date))
                list.put(new JSONObject().put("puntime", time));
        return new JSONObject().put("punchlist", list);
    }

    private JSONObject punchesOfMonth(Map<String, String> form) throws Exception {
        String emp = self(form);
        JSONArray rows = new JSONArray();
        for (LocalDate d : days(month(form))) {
            List<String> times = swipes(emp, d.toString());
            if (times.isEmpty())
                continue;
            JSONObject row = new JSONObject().put("date", d.toString());
            for (int i = 0; i < 12; i++)
                row.put("time" + (i + 1), i < times.size() ? times.get(i) : JSONObject.NULL);
            rows.put(row);
        }
        return new JSONObject().put("allpunchlist", rows);
    }

    private JSONObject punchCard(Map<String, String> form) throws Exception {
        String emp = self(form);
        JSONArray rows = new JSONArray();
        for (LocalDate d : days(month(form))) {
            Day day = day(emp, d);
            rows.put(new JSONObject().put("pundate", d.format(SHOWN)).put("day", day.name)
                    .put("shiftcd", day.shift.getString("shiftcd")).put("attend", day.code)
                    .put("starttm", day.shift.getString("starttm")).put("lnchsttm", day.shift.getString("lnchsttm"))
                    .put("lnchentm", day.shift.getString("lnchentm")).put("endtm", day.shift.getString("endtm"))
                    .put("latetm", day.late).put("remark", String.join("; ", day.remarks)));
        }
        return new JSONObject().put("punchcardlist", rows);
    }

    private JSONObject dpeCard(Map<String, String> form) throws Exception {
        String emp = self(form);
        YearMonth month = month(form);
        JSONArray rows = new JSONArray();
        for (LocalDate d : days(month)) {
            Day day = day(emp, d);
            JSONObject row = new JSONObject().put("schdate", day.date).put("day", day.name)
                    .put("shiftcd", day.shift.getString("shiftcd")).put("atndstatus", day.code.equals("WO") ? "W" : day.code)
                    .put("lvdays", day.lvdays).put("leavestatus", day.leavestatus).put("atndaction", day.action);
            for (int i = 0; i < 3 && i < day.outdoor.size(); i++)
                row.put("outdaction" + (i + 1), String.valueOf(day.outdoor.get(i)));
            for (int i = 0; i < 8 && i < day.swipes.size(); i++)
                row.put("punch" + (i + 1), day.swipes.get(i));
            rows.put(row);
        }
        return new JSONObject().put("jDPEdata", rows).put("dpefinalconfirm", month != null && listed("dpeconfirmed", emp, month));
    }

    private JSONObject workoutMonths(Map<String, String> form) throws Exception {
        String emp = self(form);
        YearMonth payslip = month(form);
        if (payslip == null)
            throw new LeaveServer.Refusal("Select the payslip month and year");
        YearMonth attendance = payslip.minusMonths(1);
        if (attendance.isAfter(YearMonth.now()))
            throw new LeaveServer.Refusal("No workout card yet for payslip month " + payslip.format(DateTimeFormatter.ofPattern("MM-yyyy")));
        JSONObject extras = seed().getJSONObject("workoutextra").optJSONObject(emp);
        String extra = extras == null ? null : text(extras, payslip.atDay(1).toString());
        String main = yyyymm(attendance.atDay(1).toString());
        return LeaveServer.ok("Attendance month(s) of payslip " + payslip.format(DateTimeFormatter.ofPattern("MM-yyyy")))
                .put("punchcardyyyymm", main).put("addpunchcardyyyymm", extra == null ? main : yyyymm(extra));
    }

    private JSONObject adjustments(Map<String, String> form) throws Exception {
        String emp = self(form);
        YearMonth month = month(form);
        JSONArray payments = new JSONArray(), recoveries = new JSONArray();
        JSONArray all = seed().getJSONObject("adjustments").optJSONArray(emp);
        for (int i = 0; month != null && all != null && i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (!a.getString("month").equals(month.atDay(1).toString()))
                continue;
            String of = a.getString("adjfor");
            JSONObject row = new JSONObject().put("adjcode", a.getString("adjcode")).put("description", a.getString("description"))
                    .put("adjmonth", String.valueOf(Integer.parseInt(of.substring(5, 7)))).put("adjyear", of.substring(0, 4));
            for (String key : new String[] {"adjdays", "adjhours", "adjminutes", "adjamount", "adjremark"})
                row.put(key, orNull(text(a, key)));
            (a.getString("kind").equals("P") ? payments : recoveries).put(row);
        }
        boolean processed = month != null && listed("workoutprocessed", emp, month);
        return new JSONObject().put("paymentdata", payments).put("recoverydata", recoveries).put("cardprtprocess", processed ? "1" : "0");
    }

    // ---- §23-25: punch discrepancies ----

    private JSONObject discrepanciesToSanction(Map<String, String> form) throws Exception {
        int officer = server.caller(form).getInt("checkno");
        YearMonth month = month(form);
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = seed().getJSONArray("discrepancies");
        for (int i = 0; month != null && i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (LeaveServer.number(text(d, "sancofficer")) != officer || !d.getString("schdate").startsWith(month.atDay(1).toString().substring(0, 8)))
                continue;
            JSONArray punches = d.getJSONArray("punches");
            JSONObject row = new JSONObject().put("punchdiscripancyid", String.valueOf(d.getInt("punchdiscripancyid")))
                    .put("checkno", d.getString("checkno")).put("schdate", d.getString("schdate")).put("datestamp", d.getString("datestamp"));
            for (int p = 0; p < 4; p++)
                row.put("mpunch" + (p + 1), p < punches.length() ? punches.getString(p) : "");
            rows.add(row.put("dpesanc", orNull(text(d, "dpesanc"))));
        }
        Collections.sort(rows, Comparator.comparing((JSONObject r) -> r.optString("schdate")).thenComparing(r -> Integer.valueOf(r.optString("punchdiscripancyid"))));
        return new JSONObject().put("punchdisclist", new JSONArray(rows));
    }

    private JSONObject discrepancy(Map<String, String> form) throws Exception {
        int user = server.caller(form).getInt("checkno");
        JSONObject d = discrepancyOf(form);
        if (user != LeaveServer.number(d.getString("checkno")) && user != LeaveServer.number(text(d, "sancofficer")))
            throw new LeaveServer.Refusal("This punch discrepancy is neither yours nor for you to sanction");
        JSONObject out = new JSONObject().put("checkno", d.getString("checkno"))
                .put("punchdiscripancyid", String.valueOf(d.getInt("punchdiscripancyid")));
        for (String key : new String[] {"datestamp", "schdate", "createuserid", "remark", "dpesanc", "sancofficer", "sancdtstamp", "sancremark"})
            out.put(key, orNull(text(d, key)));
        JSONArray punches = d.getJSONArray("punches");
        for (int p = 0; p < 8; p++)
            out.put("strmpunch" + (p + 1), p < punches.length() ? punches.getString(p) : JSONObject.NULL);
        JSONObject employee = server.employee(d.getString("checkno"));
        return new JSONObject().put("punchdiscrepancy", out).put("employee", new JSONObject().put("name", employee == null ? "" : employee.optString("name")));
    }

    private JSONObject sanctionDiscrepancy(Map<String, String> form) throws Exception {
        int user = server.caller(form).getInt("checkno");
        JSONObject d = discrepancyOf(form);
        String id = String.valueOf(d.getInt("punchdiscripancyid"));
        if (user != LeaveServer.number(text(d, "sancofficer")))
            throw new LeaveServer.Refusal("Only the sanctioning officer of punch discrepancy " + id + " can sanction it");
        if (LeaveServer.number(form.get("sancofficer")) > 0 && LeaveServer.number(form.get("sancofficer")) != user)
            throw new LeaveServer.Refusal("Punch discrepancy " + id + " has moved to another officer");
        if ("Y".equals(text(d, "dpesanc")))
            throw new LeaveServer.Refusal("Punch discrepancy " + id + " is already sanctioned");
        checkLock(d.getString("schdate"));
        String decision = form.get("dpesanc") == null ? "" : form.get("dpesanc").trim().toUpperCase(Locale.ROOT);
        String remark = form.get("sancremark") == null ? "" : form.get("sancremark").trim();
        if (decision.equals("Y")) {
            applyPunches(d);
            decide(d, "Y", remark);
            return LeaveServer.ok("Punch discrepancy " + id + " sanctioned");
        }
        if (decision.equals("N")) {
            if (remark.isEmpty())
                throw new LeaveServer.Refusal("Give a remark for not sanctioning");
            decide(d, "N", remark);
            return LeaveServer.ok("Punch discrepancy " + id + " not sanctioned");
        }
        if (decision.equals("F")) {
            int to = LeaveServer.number(form.get("fsancofficer"));
            if (to <= 0 || server.employee(String.valueOf(to)) == null)
                throw new LeaveServer.Refusal("Select the officer to forward to");
            if (to == user || to == LeaveServer.number(d.getString("checkno")))
                throw new LeaveServer.Refusal("Forward to another officer");
            d.put("sancofficer", String.valueOf(to)).put("dpesanc", JSONObject.NULL).put("sancdtstamp", JSONObject.NULL)
                    .put("sancremark", remark.isEmpty() ? JSONObject.NULL : remark);
            return LeaveServer.ok("Punch discrepancy " + id + " forwarded to " + String.format("%06d", to));
        }
        throw new LeaveServer.Refusal("Decision must be Y, N or F");
    }

    /** settings.dataentrylockforpunsanc (a month) is closed for punch sanction from dataentrylockonpunsanc on. */
    private void checkLock(String schdate) throws Exception {
        JSONObject settings = server.data("leave").optJSONObject("settings");
        String month = settings == null ? null : text(settings, "dataentrylockforpunsanc");
        String from = settings == null ? null : text(settings, "dataentrylockonpunsanc");
        if (month != null && from != null && month.length() >= 7 && schdate.substring(0, 7).compareTo(month.substring(0, 7)) <= 0
                && LocalDate.now().toString().compareTo(from) >= 0)
            throw new LeaveServer.Refusal("Punch sanction for " + month.substring(5, 7) + "-" + month.substring(0, 4) + " is locked since " + from.substring(8, 10) + "-" + from.substring(5, 7) + "-" + from.substring(0, 4));
    }

    private JSONObject discrepancyOf(Map<String, String> form) throws Exception {
        JSONArray all = seed().getJSONArray("discrepancies");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (d.getInt("punchdiscripancyid") == LeaveServer.number(form.get("punchdiscripancyid"))
                    && LeaveServer.number(d.getString("checkno")) == LeaveServer.number(form.get("checkno")))
                return d;
        }
        throw new LeaveServer.Refusal("No such punch discrepancy");
    }

    private static void decide(JSONObject d, String decision, String remark) throws Exception {
        d.put("dpesanc", decision).put("sancdtstamp", LocalDate.now().toString()).put("sancremark", remark.isEmpty() ? JSONObject.NULL : remark);
    }

    /** The corrected punches join the day's swipes; a swipe already there in the same minute stays as it is. */
    private void applyPunches(JSONObject d) throws Exception {
        JSONObject punches = seed().getJSONObject("punches");
        String emp = String.valueOf(LeaveServer.number(d.getString("checkno")));
        if (!punches.has(emp))
            punches.put(emp, new JSONObject());
        JSONArray old = punches.getJSONObject(emp).optJSONArray(d.getString("schdate"));
        List<String> times = new ArrayList<>();
        List<String> minutes = new ArrayList<>();
        for (int i = 0; old != null && i < old.length(); i++) {
            times.add(old.getString(i));
            minutes.add(old.getString(i).substring(0, 5));
        }
        JSONArray fixed = d.getJSONArray("punches");
        for (int i = 0; i < fixed.length(); i++)
            if (!minutes.contains(fixed.getString(i).substring(0, 5)))
                times.add(fixed.getString(i).substring(0, 5) + ":00");
        Collections.sort(times);
        punches.getJSONObject(emp).put(d.getString("schdate"), new JSONArray(times));
    }

    // ---- one day of attendance, shared by the punch card and the DPE card ----

    private static class Day {
        String date, name, code, late = "", lvdays = "0", leavestatus = "", action = "";
        JSONObject shift;
        List<String> swipes;
        List<Integer> outdoor = new ArrayList<>();
        List<String> remarks = new ArrayList<>();
    }

    private Day day(String emp, LocalDate d) throws Exception {
        JSONObject seed = seed();
        Day day = new Day();
        day.date = d.toString();
        day.name = d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        day.shift = shift(emp);
        day.swipes = swipes(emp, day.date);
        JSONObject outdoor = seed.getJSONObject("outdoor").optJSONObject(emp);
        JSONArray codes = outdoor == null ? null : outdoor.optJSONArray(day.date);
        for (int i = 0; codes != null && i < codes.length(); i++)
            day.outdoor.add(codes.getInt(i));
        if (!day.outdoor.isEmpty())
            day.remarks.add(day.outdoor.contains(5) ? "Full outdoor" : "Outdoor duty");
        String start = day.shift.getString("starttm"), end = day.shift.getString("endtm"), expected = start;
        JSONObject leave = leaveOn(emp, day.date);
        String type = leave == null ? null : leave.getString("lvtypeid");
        boolean timed = "PD".equals(type) || "TO".equals(type);
        if (timed) {
            String from = text(leave, "timefrom"), to = text(leave, "timeto");
            from = from == null ? "" : from;
            to = to == null ? "" : to;
            int code = from.isEmpty() || to.isEmpty() ? 0 : from.compareTo(start) <= 0 && to.compareTo(end) >= 0 ? 8
                    : from.compareTo(start) <= 0 ? 6 : to.compareTo(end) >= 0 ? 7 : 0;
            if (code > 0)
                day.outdoor.add(code);
            if (code == 6)
                expected = to;
            day.remarks.add(type + " " + from + "-" + to + (sanctioned(leave) ? "" : " pending"));
        }
        String holiday = text(seed.getJSONObject("holidays"), day.date);
        if (holiday != null) {
            day.code = "H";
            day.remarks.add(0, holiday);
        } else if (weeklyOff(emp, d)) {
            day.code = "WO";
        } else if (leave != null && !timed && "Y".equals(text(leave, "halfdaymark"))) {
            boolean first = "F".equals(text(leave, "half"));
            day.code = "P";
            day.lvdays = "0.5";
            day.leavestatus = "1/2 " + type;
            day.remarks.add(0, "1/2 " + type + (first ? " first half" : " second half") + (sanctioned(leave) ? "" : " pending"));
            if (first)
                expected = day.shift.getString("lnchentm");
        } else if (leave != null && !timed) {
            day.code = type;
            day.lvdays = "1";
            day.leavestatus = sanctioned(leave) ? type : type + " pending";
            day.remarks.add(0, type + (sanctioned(leave) ? " sanctioned" : " pending"));
        } else {
            boolean away = day.outdoor.contains(5) || day.outdoor.contains(8);
            day.code = day.swipes.isEmpty() && !away ? "A" : "P";
        }
        if (day.code.equals("P") && !day.swipes.isEmpty() && !day.outdoor.contains(1)) {
            int late = (seconds(day.swipes.get(0)) - seconds(expected)) / 60;
            day.late = late > 0 ? String.format("%02d:%02d", late / 60, late % 60) : "";
        }
        List<String> actions = new ArrayList<>();
        if (!day.late.isEmpty())
            actions.add("Late " + day.late);
        JSONObject fix = discrepancyOn(emp, day.date);
        if (fix != null) {
            String status = text(fix, "dpesanc");
            String word = "Y".equals(status) ? "sanctioned" : "N".equals(status) ? "not sanctioned" : "pending";
            actions.add("Punch discrepancy " + word);
            day.remarks.add("Punch discrepancy " + word);
        }
        day.action = String.join(", ", actions);
        return day;
    }

    /** A leave of the employee covering the date that is sanctioned or still pending (refused ones do not count). */
    private JSONObject leaveOn(String emp, String date) throws Exception {
        JSONArray leaves = server.data("leave").optJSONArray("leaves");
        JSONObject found = null;
        for (int i = 0; leaves != null && i < leaves.length(); i++) {
            JSONObject l = leaves.getJSONObject(i);
            if (LeaveServer.number(l.optString("checkno")) != LeaveServer.number(emp)
                    || l.optString("fromdate").compareTo(date) > 0 || l.optString("todate").compareTo(date) < 0
                    || "N".equals(text(l, "lvsanc")) || "N".equals(text(l, "lvsanction")) || "N".equals(text(l, "lvrecommend")))
                continue;
            if (found == null || sanctioned(l))
                found = l;
        }
        return found;
    }

    private static boolean sanctioned(JSONObject leave) throws Exception {
        return "Y".equals(text(leave, "lvsanc"));
    }

    private JSONObject discrepancyOn(String emp, String date) throws Exception {
        JSONArray all = seed().getJSONArray("discrepancies");
        JSONObject found = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (LeaveServer.number(d.getString("checkno")) == LeaveServer.number(emp) && d.getString("schdate").equals(date))
                found = d;
        }
        return found;
    }

    // ---- seed look-ups ----

    private JSONObject seed() {
        return server.data("punch");
    }

    /** The employee's swipes of that date in time order; none after today. */
    private List<String> swipes(String emp, String date) throws Exception {
        List<String> times = new ArrayList<>();
        JSONObject days = seed().getJSONObject("punches").optJSONObject(emp);
        JSONArray list = days == null || date.compareTo(LocalDate.now().toString()) > 0 ? null : days.optJSONArray(date);
        for (int i = 0; list != null && i < list.length(); i++)
            times.add(list.getString(i));
        Collections.sort(times);
        return times;
    }

    /** The calendar days of the month that the records cover, up to today. */
    private List<LocalDate> days(YearMonth month) throws Exception {
        List<LocalDate> days = new ArrayList<>();
        String from = seed().getString("recordsfrom"), today = LocalDate.now().toString();
        for (int i = 1; month != null && i <= month.lengthOfMonth(); i++) {
            LocalDate d = month.atDay(i);
            if (d.toString().compareTo(from) >= 0 && d.toString().compareTo(today) <= 0)
                days.add(d);
        }
        return days;
    }

    private JSONObject staff(String emp) throws Exception {
        JSONObject staff = seed().getJSONObject("staff");
        return staff.has(emp) ? staff.getJSONObject(emp) : staff.getJSONObject("default");
    }

    private JSONObject shift(String emp) throws Exception {
        JSONArray shifts = seed().getJSONArray("shifts");
        for (int i = 0; i < shifts.length(); i++)
            if (shifts.getJSONObject(i).getString("shiftcd").equals(staff(emp).getString("shiftcd")))
                return shifts.getJSONObject(i);
        return shifts.getJSONObject(0);
    }

    private boolean weeklyOff(String emp, LocalDate d) throws Exception {
        JSONArray off = staff(emp).getJSONArray("weeklyoff");
        for (int i = 0; i < off.length(); i++)
            if (off.getString(i).equals(d.getDayOfWeek().name()))
                return true;
        return false;
    }

    /** Whether the month (its first day) is listed for the employee under key, e.g. dpeconfirmed. */
    private boolean listed(String key, String emp, YearMonth month) throws Exception {
        JSONArray months = seed().getJSONObject(key).optJSONArray(emp);
        for (int i = 0; months != null && i < months.length(); i++)
            if (months.getString(i).equals(month.atDay(1).toString()))
                return true;
        return false;
    }

    // ---- small helpers ----

    /** The caller's check number; the checkno sent, if any, must be the caller's own. */
    private String self(Map<String, String> form) throws Exception {
        int me = server.caller(form).getInt("checkno");
        String asked = form.get("checkno");
        if (asked != null && !asked.trim().isEmpty() && LeaveServer.number(asked) != me)
            throw new LeaveServer.Refusal("Check No does not match the logged-in user");
        return String.valueOf(me);
    }

    /** monthid ("3" or "03") and yearid as a month, or null when blank or invalid. */
    private static YearMonth month(Map<String, String> form) {
        int m = LeaveServer.number(form.get("monthid")), y = LeaveServer.number(form.get("yearid"));
        return m >= 1 && m <= 12 && y >= 1900 && y <= 9999 ? YearMonth.of(y, m) : null;
    }

    private static boolean realDate(String date) {
        try {
            return LocalDate.parse(date).toString().equals(date);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String yyyymm(String date) {
        return date.substring(0, 4) + date.substring(5, 7);
    }

    private static int seconds(String time) {
        String[] p = (time + ":00").split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /** The value as text, or null when missing or JSON null (Android's optString would give "null"). */
    private static String text(JSONObject o, String key) throws Exception {
        return o.isNull(key) ? null : o.getString(key);
    }

    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
