/*
 * Part of the leave server stand-in (stubs/): login, dashboard, officers, applying for leave, own
 * leaves, recommendation, sanction and the yearly leave ledger (shared/api.md §1-16), each reply
 * computed from the data of stubs/data/leave.json as held, and changed, in memory.
 */
package leaveserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import leaveserver.LeaveServer.Refusal;

import static leaveserver.LeaveServer.number;
import static leaveserver.LeaveServer.ok;

class LeaveEndpoints {

    private interface Test {
        boolean test(JSONObject leave) throws Exception;
    }

    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter MONTH_YEAR = DateTimeFormatter.ofPattern("MMMM-yyyy", Locale.ENGLISH);
    private static final List<String> TYPES = Arrays.asList("CL", "PL", "SL", "SO", "PD", "TO");
    private static final String[] BALANCE_TYPES = {"CL", "PL", "SL"};
    private static final String UNSET_COLOUR = "#ff7fe5";
    private static final String[] STATE_COLOURS = {"#1e90ff", "#32cd32", "#ffa500", "#228b22", "#ff4040"};

    private final LeaveServer server;

    private LeaveEndpoints(LeaveServer server) {
        this.server = server;
    }

    static void register(LeaveServer server) {
        LeaveEndpoints e = new LeaveEndpoints(server);
        server.register("users/authorizeUser", e::authorize);
        server.register("users/getDashboardData", e::dashboard);
        server.register("employee/getEmployeeDetails", e::employeeDetails);
        server.register("leave/getListOfLeaveofficer", e::officers);
        server.register("users/getBESTLMSData", form -> merge(e.dashboard(form), e.employeeDetails(form), e.officers(form)));
        server.register("leave/chkCLCountAtLeaveEntry", e::checkCasualLeave);
        server.register("leave/addLeave", e::addLeave);
        server.register("leave/getListOfLeave", form -> {
            int me = server.caller(form).getInt("checkno");
            return e.monthList(form, l -> owner(l) == me);
        });
        server.register("leave/getLeave", e::getLeave);
        server.register("leave/modifyLeave", e::modifyLeave);
        server.register("leave/deleteLeave", e::deleteLeave);
        server.register("leave/getListOfLeaveforRecommendation", form -> {
            int me = server.caller(form).getInt("checkno");
            return e.monthList(form, l -> forRecommendation(l, me));
        });
        server.register("leave/recommendLeave", e::recommend);
        server.register("leave/getListOfLeaveforSanction", form -> {
            int me = server.caller(form).getInt("checkno");
            return e.monthList(form, l -> forSanction(l, me));
        });
        server.register("leave/sanctionLeave", e::sanction);
        server.register("leave/getListOfLeaveledger", e::ledger);
    }

    // ---- login chain and dashboard ----

    private JSONObject authorize(Map<String, String> form) throws Exception {
        JSONObject emp = server.employee(text(form, "checkno"));
        String mpin = text(form, "mpin");
        if (emp == null || mpin.isEmpty() || !emp.getString("mpin").equals(mpin))
            throw new Refusal("Invalid Check No / mPIN");
        JSONObject settings = settings();
        return new JSONObject().put("success", 1).put("error", "")
                .put("message", "Welcome " + emp.getString("name"))
                .put("checkno", String.valueOf(emp.getInt("checkno")))
                .put("rolegroupid", emp.getString("rolegroupid"))
                .put("rolegroupname", emp.getString("rolegroupname"))
                .put("cntrlockYyyymm", date(settings.getString("cntrlockYyyymm")).format(DateTimeFormatter.ofPattern("yyyyMM")))
                .put("userfor", emp.getString("userfor"))
                .put("version", settings.getString("version"))
                .put("versionremark", settings.getString("versionremark"))
                .put("bestmessage", settings.getString("bestmessage"));
    }

    private JSONObject dashboard(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form);
        LocalDate month = month(form), year = month.withDayOfYear(1);
        JSONObject opening = opening(emp, year.getYear()), open = new JSONObject(), current = new JSONObject();
        for (String type : BALANCE_TYPES) {
            String key = "open" + type.toLowerCase();
            open.put(key, decimal(opening.getDouble(key)));
            current.put(key, decimal(opening.getDouble(key) - days(emp, type, year, month, LeaveEndpoints::sanctioned)));
        }
        return new JSONObject().put("curropendt", month.format(DMY)).put("yearopendt", year.format(DMY))
                .put("currleaveledger", current).put("openleaveledger", open).put("leavestatus", leaveStatus(emp, month));
    }

    /** 0-4: the user's own leaves of the month applied, recommended, not recommended, sanctioned, refused; 5-12: officer counts. */
    private JSONArray leaveStatus(JSONObject emp, LocalDate month) throws Exception {
        final int me = emp.getInt("checkno");
        LocalDate end = month.plusMonths(1);
        List<JSONObject> own = leaves(l -> owner(l) == me && touches(l, month, end));
        int[] states = {
                own.size(),
                count(own, l -> "Y".equals(get(l, "lvrecommend"))),
                count(own, l -> "N".equals(get(l, "lvrecommend"))),
                count(own, LeaveEndpoints::sanctioned),
                count(own, l -> "N".equals(get(l, "lvsanc")))};
        JSONArray status = new JSONArray();
        for (int i = 0; i < states.length; i++)
            status.put(new JSONObject().put("data", String.valueOf(states[i])).put("color", states[i] > 0 ? STATE_COLOURS[i] : UNSET_COLOUR));
        officerCounts(status, leaves(l -> forRecommendation(l, me)), month, l -> !get(l, "lvrecommend").isEmpty(),
                l -> get(l, "lvrecommend").isEmpty() && get(l, "lvsanc").isEmpty());
        officerCounts(status, leaves(l -> forSanction(l, me)), month, l -> !get(l, "lvsanc").isEmpty(),
                l -> get(l, "lvsanc").isEmpty() && !"N".equals(get(l, "lvrecommend")));
        return status;
    }

    /** Adds total, actioned and pending of the month, and pending from earlier months. */
    private static void officerCounts(JSONArray status, List<JSONObject> mine, LocalDate month, Test actioned, Test pending) throws Exception {
        LocalDate end = month.plusMonths(1);
        List<JSONObject> ofMonth = new ArrayList<>(), older = new ArrayList<>();
        for (JSONObject l : mine) {
            if (touches(l, month, end))
                ofMonth.add(l);
            else if (date(l.getString("todate")).isBefore(month))
                older.add(l);
        }
        int[] counts = {ofMonth.size(), count(ofMonth, actioned), count(ofMonth, pending), count(older, pending)};
        for (int c : counts)
            status.put(new JSONObject().put("data", String.valueOf(c)).put("color", UNSET_COLOUR));
    }

    private JSONObject employeeDetails(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form), settings = settings();
        JSONObject employee = new JSONObject();
        for (String key : new String[] {"joindate", "name", "psid", "cycle", "tmppsid", "firstname"})
            employee.put(key, emp.getString(key));
        employee.put("recofficer", String.valueOf(emp.getInt("recofficer"))).put("sancofficer", String.valueOf(emp.getInt("sancofficer")));
        JSONObject reply = new JSONObject().put("employee", employee).put("leavedefaultofficer", defaultOfficers(emp));
        for (String what : new String[] {"user", "recsanc", "punsanc"}) {
            reply.put("dataentrylockfor" + what, date(settings.getString("dataentrylockfor" + what)).format(MONTH_YEAR));
            reply.put("dataentrylockon" + what, date(settings.getString("dataentrylockon" + what)).format(DMY));
        }
        return reply;
    }

    private JSONObject officers(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form);
        JSONArray unit = new JSONArray(), employees = seed().getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject o = employees.getJSONObject(i);
            int code = o.getInt("checkno");
            if (isOfficer(o) && (o.getString("psid").equals(emp.getString("psid")) || code == emp.getInt("recofficer") || code == emp.getInt("sancofficer")))
                unit.put(officerEntry(o).put("psid", o.getString("psid")));
        }
        return new JSONObject().put("leaveofficer", unit).put("leavedefaultofficer", defaultOfficers(emp));
    }

    private JSONArray defaultOfficers(JSONObject emp) throws Exception {
        JSONArray list = new JSONArray();
        JSONObject rec = server.employee(emp.getString("recofficer")), sanc = server.employee(emp.getString("sancofficer"));
        if (rec != null && (sanc == null || rec.getInt("checkno") != sanc.getInt("checkno")))
            list.put(officerEntry(rec));
        if (sanc != null)
            list.put(officerEntry(sanc));
        return list;
    }

    private static JSONObject officerEntry(JSONObject officer) throws Exception {
        return new JSONObject().put("checkno", String.valueOf(officer.getInt("checkno")))
                .put("name", officer.getString("name")).put("officertype", officer.getString("officertype"));
    }

    // ---- applying for leave ----

    private JSONObject checkCasualLeave(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form);
        if (!"CL".equalsIgnoreCase(text(form, "lvtypeid")))
            return ok("Not a CL: no CL balance to check");
        LocalDate from = date(text(form, "fromdate")), to = date(text(form, "todate"));
        if (from == null || to == null || to.isBefore(from))
            throw new Refusal("Give a valid from and to date");
        double asked = "Y".equalsIgnoreCase(text(form, "halfdaymark")) ? 0.5 : span(from, to);
        LocalDate year = from.withDayOfYear(1);
        double left = opening(emp, year.getYear()).getDouble("opencl") - days(emp, "CL", year, year.plusYears(1), LeaveEndpoints::live);
        if (asked > left)
            throw new Refusal("CL balance left for " + year.getYear() + " is " + decimal(left) + " day(s) and this leave asks "
                    + decimal(asked) + ". Do you want to continue?");
        return ok("CL balance left for " + year.getYear() + " is " + decimal(left) + " day(s); this leave asks " + decimal(asked));
    }

    private JSONObject addLeave(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form);
        if (number(text(form, "checkno")) != emp.getInt("checkno"))
            throw new Refusal("A leave can be applied for your own check number only");
        JSONObject leave = newLeave(emp, form);
        for (JSONObject other : leaves(l -> owner(l) == owner(leave) && live(l)))
            if (overlap(leave, other))
                throw new Refusal("This leave overlaps leave Id " + other.getInt("leaveid") + " (" + other.getString("lvtypeid") + " "
                        + date(other.getString("fromdate")).format(DMY) + " to " + date(other.getString("todate")).format(DMY) + ")");
        int id = 1;
        for (JSONObject l : leaves(l -> true))
            id = Math.max(id, l.getInt("leaveid") + 1);
        leave.put("leaveid", id);
        seed().getJSONArray("leaves").put(leave);
        return ok("Leave applied successfully. Leave Id : " + id);
    }

    private JSONObject newLeave(JSONObject emp, Map<String, String> form) throws Exception {
        String type = text(form, "lvtypeid").toUpperCase();
        if (!TYPES.contains(type))
            throw new Refusal("Unknown leave type " + type);
        LocalDate from = date(text(form, "fromdate")), to = date(text(form, "todate"));
        if (from == null || to == null || to.isBefore(from))
            throw new Refusal("Give a valid from and to date");
        boolean half = "Y".equalsIgnoreCase(text(form, "halfdaymark")), timed = type.equals("PD") || type.equals("TO");
        boolean inLieu = type.equals("SO") || type.equals("TO");
        String whichHalf = text(form, "half").toUpperCase();
        if (half && (!Arrays.asList("CL", "PL", "SL").contains(type) || !(whichHalf.equals("F") || whichHalf.equals("S"))))
            throw new Refusal("A half day is for CL, PL or SL, in the first (F) or second (S) half");
        if ((half || inLieu || timed) && !to.equals(from))
            throw new Refusal("A half day, SO, PD or TO leave is for one day: from and to dates must be the same");
        LocalDate lieu = date(text(form, "inlieudate"));
        if (inLieu && lieu == null)
            throw new Refusal(type + " needs the in-lieu date (the day worked)");
        LocalTime timeFrom = time(text(form, "timefrom")), timeTo = time(text(form, "timeto"));
        if (timed && (timeFrom == null || timeTo == null))
            throw new Refusal(type + " needs the from and to times");
        int minutes = timed ? minutes(text(form, "leavetime"), timeFrom, timeTo) : 0;
        if (timed && minutes <= 0)
            throw new Refusal("The to time must be after the from time");
        JSONObject rec = officer(text(form, "recofficer"), false), sanc = officer(text(form, "sancofficer"), true);
        double lvdays = half ? 0.5 : timed ? Math.min(1, round(minutes / 480.0)) : span(from, to);
        Object none = JSONObject.NULL;
        return new JSONObject().put("leaveid", 0).put("checkno", String.valueOf(emp.getInt("checkno"))).put("lvtypeid", type)
                .put("datestamp", LocalDate.now().toString()).put("fromdate", from.toString()).put("todate", to.toString())
                .put("inlieudate", inLieu ? lieu.toString() : none).put("halfdaymark", half ? "Y" : "N").put("half", half ? whichHalf : none)
                .put("timefrom", timed ? timeFrom.toString() : none).put("timeto", timed ? timeTo.toString() : none)
                .put("leavetime", timed ? String.format("%02d:%02d", minutes / 60, minutes % 60) : none)
                .put("reasoncd", text(form, "reasoncd")).put("reason", text(form, "reason")).put("lvdays", lvdays)
                .put("recommendby", String.valueOf(rec.getInt("checkno"))).put("lvrecommend", none).put("recommenddate", none).put("lvrecomreason", none)
                .put("sancby", String.valueOf(sanc.getInt("checkno"))).put("lvsanction", none).put("sancdate", none).put("sancreason", none)
                .put("lvsanc", none).put("lvadj", "0").put("slpladj", "N").put("ndadj", "N");
    }

    /** Minutes of a PD/TO leave: leavetime if sent, else to − from (an evening start ending earlier ends the next day). */
    private static int minutes(String leavetime, LocalTime from, LocalTime to) {
        LocalTime given = time(leavetime);
        if (given != null)
            return given.getHour() * 60 + given.getMinute();
        int m = (int) ChronoUnit.MINUTES.between(from, to);
        return m <= 0 && from.getHour() >= 21 ? m + 1440 : m;
    }

    /** Two half days of one date in different halves do not overlap; anything else sharing a date does. */
    private static boolean overlap(JSONObject a, JSONObject b) throws Exception {
        if (!touches(a, date(b.getString("fromdate")), date(b.getString("todate")).plusDays(1)))
            return false;
        return !("Y".equals(a.getString("halfdaymark")) && "Y".equals(b.getString("halfdaymark")) && !get(a, "half").equals(get(b, "half")));
    }

    /** An officer known to the server; a sanctioning officer must be of type S. */
    private JSONObject officer(String code, boolean sanctioning) throws Exception {
        JSONObject o = number(code) > 0 ? server.employee(code) : null;
        String role = sanctioning ? "sanctioning" : "recommending";
        if (number(code) <= 0)
            throw new Refusal("Select the " + role + " officer");
        if (o == null || !isOfficer(o) || sanctioning && !"S".equals(o.getString("officertype")))
            throw new Refusal("Unknown " + role + " officer " + number(code));
        return o;
    }

    // ---- own leaves ----

    private JSONObject getLeave(Map<String, String> form) throws Exception {
        int me = server.caller(form).getInt("checkno");
        JSONObject leave = leave(form);
        if (me != owner(leave) && me != number(get(leave, "recommendby")) && me != number(get(leave, "sancby")))
            throw new Refusal("Leave Id " + leave.getInt("leaveid") + " is neither yours nor one you recommend or sanction");
        JSONObject applicant = server.employee(leave.getString("checkno"));
        return new JSONObject().put("leave", new JSONObject(leave.toString()))
                .put("employee", new JSONObject().put("checkno", leave.getString("checkno")).put("name", applicant == null ? "" : applicant.getString("name")));
    }

    private JSONObject modifyLeave(Map<String, String> form) throws Exception {
        JSONObject leave = ownUnactioned(form, "modified");
        JSONObject rec = officer(text(form, "recofficer"), false), sanc = officer(text(form, "sancofficer"), true);
        leave.put("recommendby", String.valueOf(rec.getInt("checkno"))).put("sancby", String.valueOf(sanc.getInt("checkno")));
        return ok("Leave Id " + leave.getInt("leaveid") + " modified: recommending officer " + rec.getInt("checkno") + ", sanctioning officer " + sanc.getInt("checkno"));
    }

    private JSONObject deleteLeave(Map<String, String> form) throws Exception {
        JSONObject leave = ownUnactioned(form, "deleted");
        JSONArray all = seed().getJSONArray("leaves");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i) == leave) {
                all.remove(i);
                break;
            }
        return ok("Leave Id " + leave.getInt("leaveid") + " deleted");
    }

    private JSONObject ownUnactioned(Map<String, String> form, String what) throws Exception {
        int me = server.caller(form).getInt("checkno");
        JSONObject leave = leave(form);
        if (owner(leave) != me)
            throw new Refusal("Only your own leave can be " + what);
        if (!get(leave, "lvrecommend").isEmpty() || !get(leave, "lvsanction").isEmpty() || !get(leave, "lvsanc").isEmpty())
            throw new Refusal("Leave Id " + leave.getInt("leaveid") + " cannot be " + what + ": an officer has already acted on it");
        return leave;
    }

    // ---- officers ----

    private JSONObject recommend(Map<String, String> form) throws Exception {
        int me = server.caller(form).getInt("checkno");
        JSONObject leave = leave(form);
        int id = leave.getInt("leaveid"), sentRec = number(text(form, "recofficer"));
        if (number(get(leave, "recommendby")) != me)
            throw new Refusal("Leave Id " + id + " is not for you to recommend");
        if (sentRec > 0 && sentRec != me)
            throw new Refusal("Leave Id " + id + " has changed since it was shown: load it again");
        if (!get(leave, "lvsanc").isEmpty())
            throw new Refusal("Leave Id " + id + " is already " + ("Y".equals(get(leave, "lvsanc")) ? "sanctioned" : "refused"));
        String decision = text(form, "lvrecommend").toUpperCase(), remark = text(form, "lvrecomreason");
        if (decision.equals("F")) {
            forward(leave, form, remark, "lvrecomreason");
            return ok("Leave Id " + id + " forwarded to " + leave.getString("recommendby") + " / " + leave.getString("sancby"));
        }
        decide(decision, remark);
        leave.put("lvrecommend", decision).put("recommenddate", LocalDate.now().toString()).put("lvrecomreason", remark);
        return ok("Leave Id " + id + (decision.equals("Y") ? " recommended" : " not recommended"));
    }

    private JSONObject sanction(Map<String, String> form) throws Exception {
        int me = server.caller(form).getInt("checkno");
        JSONObject leave = leave(form);
        int id = leave.getInt("leaveid"), sentSanc = number(text(form, "sancofficer"));
        if (number(get(leave, "sancby")) != me)
            throw new Refusal("Leave Id " + id + " is not for you to sanction");
        if (sentSanc > 0 && sentSanc != me)
            throw new Refusal("Leave Id " + id + " has changed since it was shown: load it again");
        if (!get(leave, "lvsanc").isEmpty())
            throw new Refusal("Leave Id " + id + " is already " + ("Y".equals(get(leave, "lvsanc")) ? "sanctioned" : "refused"));
        boolean same = sameAuthority(leave);
        String decision = text(form, "lvsanction").toUpperCase(), remark = text(form, "sancreason");
        if (!same && !"Y".equals(get(leave, "lvrecommend")))
            throw new Refusal("Leave Id " + id + " is not recommended yet"
                    + ("N".equals(get(leave, "lvrecommend")) ? ": its recommending officer refused it" : ": it awaits officer " + get(leave, "recommendby")));
        if (decision.equals("F")) {
            forward(leave, form, remark, "sancreason");
            return ok("Leave Id " + id + " forwarded to " + leave.getString("recommendby") + " / " + leave.getString("sancby"));
        }
        decide(decision, remark);
        String today = LocalDate.now().toString();
        leave.put("lvsanction", decision).put("lvsanc", decision).put("sancdate", today).put("sancreason", remark);
        if (same)
            leave.put("lvrecommend", decision).put("recommenddate", today).put("lvrecomreason", remark);
        return ok("Leave Id " + id + (decision.equals("Y") ? " sanctioned" : " refused"));
    }

    private static void decide(String decision, String remark) throws Refusal {
        if (!decision.equals("Y") && !decision.equals("N"))
            throw new Refusal("Choose Yes, No or Forward");
        if (decision.equals("N") && remark.isEmpty())
            throw new Refusal("Give the remark for No");
    }

    private void forward(JSONObject leave, Map<String, String> form, String remark, String remarkKey) throws Exception {
        JSONObject rec = officer(text(form, "frecofficer"), false), sanc = officer(text(form, "fsancofficer"), true);
        if (rec.getInt("checkno") == owner(leave) || sanc.getInt("checkno") == owner(leave))
            throw new Refusal("A leave cannot be forwarded to its own applicant");
        Object none = JSONObject.NULL;
        leave.put("recommendby", String.valueOf(rec.getInt("checkno"))).put("sancby", String.valueOf(sanc.getInt("checkno")))
                .put("lvrecommend", none).put("recommenddate", none).put("lvsanction", none).put("sancdate", none).put("lvsanc", none)
                .put(remarkKey, remark.isEmpty() ? none : remark);
    }

    // ---- ledger ----

    private JSONObject ledger(Map<String, String> form) throws Exception {
        JSONObject emp = server.caller(form);
        LocalDate year = LocalDate.of(year(form), 1, 1), today = LocalDate.now();
        JSONObject opening = opening(emp, year.getYear());
        JSONArray rows = new JSONArray();
        for (int m = 0; m < 12; m++) {
            LocalDate start = year.plusMonths(m), end = start.plusMonths(1);
            JSONObject row = new JSONObject().put("yyyymm", start.format(DateTimeFormatter.ofPattern("yyyyMM")));
            for (String type : BALANCE_TYPES)
                row.put("open" + type.toLowerCase(), decimal(opening.getDouble("open" + type.toLowerCase())
                        - days(emp, type, year, start, LeaveEndpoints::sanctioned)));
            double slHalf = days(emp, "SL", start, end, l -> sanctioned(l) && "Y".equals(l.getString("halfdaymark")));
            double taken = 0;
            for (String type : TYPES)
                taken += days(emp, type, start, end, LeaveEndpoints::sanctioned);
            int working = 0;
            for (LocalDate d = start; d.isBefore(end) && !d.isAfter(today); d = d.plusDays(1))
                working += d.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : 1;
            int awaiting = count(leaves(l -> owner(l) == emp.getInt("checkno") && touches(l, start, end)),
                    l -> get(l, "lvsanc").isEmpty() && !"N".equals(get(l, "lvrecommend")));
            row.put("plappl", decimal(days(emp, "PL", start, end, LeaveEndpoints::live)))
                    .put("slappl", decimal(days(emp, "SL", start, end, LeaveEndpoints::live)))
                    .put("plconsume", decimal(days(emp, "PL", start, end, LeaveEndpoints::sanctioned)))
                    .put("slfull", decimal(days(emp, "SL", start, end, LeaveEndpoints::sanctioned) - slHalf))
                    .put("slhalf", decimal(slHalf))
                    .put("clconsume", decimal(days(emp, "CL", start, end, LeaveEndpoints::sanctioned)))
                    .put("acconsume", "0").put("spllv", "0")
                    .put("spconsume", decimal(days(emp, "SO", start, end, LeaveEndpoints::sanctioned)))
                    .put("workdays", decimal(Math.max(0, working - taken)))
                    .put("absent", "0").put("suspdays", "0").put("wpleave", "0").put("sr4410", "0").put("matleave", "0")
                    .put("remark", awaiting == 0 ? "" : awaiting + " leave(s) awaiting sanction")
                    .put("placrualamt", "0").put("slacrualamt", "0").put("latedebit", "0").put("creditdate", "");
            rows.put(row);
        }
        double[] open = new double[3], used = new double[3], closing = new double[3], carry = new double[3], recovery = new double[3];
        for (int i = 0; i < 3; i++) {
            open[i] = opening.getDouble("open" + BALANCE_TYPES[i].toLowerCase());
            used[i] = days(emp, BALANCE_TYPES[i], year, year.plusYears(1), LeaveEndpoints::sanctioned);
            closing[i] = open[i] - used[i];
            carry[i] = i == 0 ? 0 : Math.max(0, i == 1 ? Math.min(300, closing[i]) : closing[i]);
            recovery[i] = Math.max(0, -closing[i]);
        }
        rows.put(summary(String.valueOf(year.getYear()), used)).put(summary("Closing", closing))
                .put(summary("Days Debited", new double[3])).put(summary("Adj from PL", new double[3]))
                .put(summary("Carry Forward", carry)).put(summary("Leave Recovery", recovery));
        return new JSONObject().put("leaveledgerlist", rows).put("leaveacrualupto", year.plusYears(1).minusDays(1).format(DMY));
    }

    /** A closing row: CL, PL, SL both in the list columns (open*) and the closing-dialog columns. */
    private static JSONObject summary(String label, double[] clPlSl) throws Exception {
        return new JSONObject().put("yyyymm", label)
                .put("opencl", decimal(clPlSl[0])).put("openpl", decimal(clPlSl[1])).put("opensl", decimal(clPlSl[2]))
                .put("clconsume", decimal(clPlSl[0])).put("plconsume", decimal(clPlSl[1])).put("slfull", decimal(clPlSl[2]));
    }

    // ---- data ----

    private JSONObject seed() {
        return server.data("leave");
    }

    private JSONObject settings() throws Exception {
        return seed().getJSONObject("settings");
    }

    /** The year-opening balances; a year not seeded takes those of the nearest seeded year. */
    private JSONObject opening(JSONObject emp, int year) throws Exception {
        JSONObject years = seed().getJSONObject("balances").optJSONObject(String.valueOf(emp.getInt("checkno")));
        JSONObject best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Iterator<String> it = years == null ? null : years.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            int distance = Math.abs(number(key) - year);
            if (distance < bestDistance) {
                best = years.getJSONObject(key);
                bestDistance = distance;
            }
        }
        return best != null ? best : new JSONObject().put("opencl", 0).put("openpl", 0).put("opensl", 0);
    }

    private List<JSONObject> leaves(Test test) throws Exception {
        JSONArray all = seed().getJSONArray("leaves");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++)
            if (test.test(all.getJSONObject(i)))
                found.add(all.getJSONObject(i));
        found.sort((a, b) -> (a.optString("fromdate") + a.optInt("leaveid")).compareTo(b.optString("fromdate") + b.optInt("leaveid")));
        return found;
    }

    private JSONObject monthList(Map<String, String> form, Test test) throws Exception {
        LocalDate month = month(form), end = month.plusMonths(1);
        JSONArray list = new JSONArray();
        for (JSONObject l : leaves(l -> test.test(l) && touches(l, month, end)))
            list.put(new JSONObject(l.toString()));
        return new JSONObject().put("leavelist", list);
    }

    /** The leave named by leaveid; a checkno sent must be its owner. */
    private JSONObject leave(Map<String, String> form) throws Exception {
        final int id = number(text(form, "leaveid")), checkno = number(text(form, "checkno"));
        List<JSONObject> found = leaves(l -> l.getInt("leaveid") == id);
        if (found.isEmpty() || (checkno > 0 && checkno != owner(found.get(0))))
            throw new Refusal("No leave with Id " + text(form, "leaveid") + " for check no " + text(form, "checkno"));
        return found.get(0);
    }

    /** Days of the employee's leaves of a type that fall in [start, end), for leaves passing the test. */
    private double days(JSONObject emp, String type, LocalDate start, LocalDate end, Test test) throws Exception {
        int me = emp.getInt("checkno");
        double total = 0;
        for (JSONObject l : leaves(l -> owner(l) == me && type.equals(l.getString("lvtypeid")) && test.test(l))) {
            LocalDate from = date(l.getString("fromdate")), to = date(l.getString("todate"));
            LocalDate a = from.isBefore(start) ? start : from, b = to.isBefore(end) ? to : end.minusDays(1);
            if (!b.isBefore(a))
                total += l.getDouble("lvdays") * span(a, b) / span(from, to);
        }
        return round(total);
    }

    // ---- leave states ----

    private static int owner(JSONObject leave) throws Exception {
        return number(leave.getString("checkno"));
    }

    private static boolean sanctioned(JSONObject leave) {
        return "Y".equals(get(leave, "lvsanc"));
    }

    /** Not refused at recommendation or sanction. */
    private static boolean live(JSONObject leave) {
        return !"N".equals(get(leave, "lvrecommend")) && !"N".equals(get(leave, "lvsanc"));
    }

    private static boolean sameAuthority(JSONObject leave) {
        return number(get(leave, "recommendby")) == number(get(leave, "sancby"));
    }

    /** Others' leaves the officer recommends; same-authority leaves are decided at sanction. */
    private static boolean forRecommendation(JSONObject leave, int officer) throws Exception {
        return number(get(leave, "recommendby")) == officer && !sameAuthority(leave) && owner(leave) != officer;
    }

    private static boolean forSanction(JSONObject leave, int officer) throws Exception {
        return number(get(leave, "sancby")) == officer && owner(leave) != officer;
    }

    private static boolean isOfficer(JSONObject emp) {
        String type = emp.optString("officertype");
        return type.equals("R") || type.equals("S");
    }

    private static boolean touches(JSONObject leave, LocalDate start, LocalDate end) throws Exception {
        return date(leave.getString("fromdate")).isBefore(end) && !date(leave.getString("todate")).isBefore(start);
    }

    // ---- small helpers ----

    private static String get(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key).trim();
    }

    private static String text(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null || value.trim().equalsIgnoreCase("null") ? "" : value.trim();
    }

    private static int count(List<JSONObject> leaves, Test test) throws Exception {
        int n = 0;
        for (JSONObject l : leaves)
            n += test.test(l) ? 1 : 0;
        return n;
    }

    private static JSONObject merge(JSONObject... parts) throws Exception {
        JSONObject merged = new JSONObject();
        for (JSONObject part : parts)
            for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                String key = it.next();
                merged.put(key, part.get(key));
            }
        return merged;
    }

    private static int year(Map<String, String> form) {
        int year = number(text(form, "yearid"));
        return year > 0 ? year : LocalDate.now().getYear();
    }

    private static LocalDate month(Map<String, String> form) {
        int month = number(text(form, "monthid"));
        return LocalDate.of(year(form), month >= 1 && month <= 12 ? month : LocalDate.now().getMonthValue(), 1);
    }

    static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalTime time(String text) {
        try {
            return LocalTime.parse(text.length() > 5 ? text.substring(0, 5) : text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long span(LocalDate from, LocalDate to) {
        return ChronoUnit.DAYS.between(from, to) + 1;
    }

    private static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static String decimal(double value) {
        return BigDecimal.valueOf(round(value)).stripTrailingZeros().toPlainString();
    }
}
