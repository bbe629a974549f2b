/*
 * Stand-in for the BEST-LMS leave server (stubs/): the real server cannot be had here. A small
 * working replacement written from what the app sends and reads (shared/api.md): form-encoded POSTs
 * under /leaveservice/webresources/<group>/<method> on 127.0.0.1:8080, JSON replies computed from
 * the data it holds, and the BEST message image on 127.0.0.1:80. Its data is held in memory, loaded
 * from the seed files in stubs/data. Start it with:
 * mvn -q test-compile exec:exec -Dlaunch.main=leaveserver.LeaveServer (see README).
 */
package leaveserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LeaveServer {

    /** One server method: the form fields in, the JSON reply out. */
    public interface Endpoint {
        JSONObject handle(Map<String, String> form) throws Exception;
    }

    /** A request the server turns down: answered as {"success":0,"error":message}. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    static final String BASE = "/leaveservice/webresources/";
    static final String IMAGE = "/x/SRData/LMS/IMG_MESSAGE.jpg";
    private static final Pattern DATE = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})(.*)$");
    private static LeaveServer running;
    private HttpServer api, web;

    final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Seed data by file name (stubs/data/NAME.json), dates moved to the current month. */
    final Map<String, JSONObject> data = new HashMap<>();
    private final File dataDir;

    LeaveServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        reset();
        LeaveEndpoints.register(this);
        PunchEndpoints.register(this);
    }

    /** Starts the stand-in once in this JVM (on 127.0.0.1:8080 and :80) and returns it. */
    public static synchronized LeaveServer start() throws Exception {
        if (running == null) {
            LeaveServer server = new LeaveServer(new File("stubs/data"));
            server.api = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            server.api.createContext(BASE, server::serve);
            server.api.start();
            server.web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            server.web.createContext(IMAGE, LeaveServer::serveImage);
            server.web.start();
            running = server;
        }
        return running;
    }

    /** Stops the stand-in, so that the app finds no server; start() brings up a new one. */
    public static synchronized void stop() {
        if (running != null) {
            running.api.stop(0);
            running.web.stop(0);
            running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Leave server stand-in on http://127.0.0.1:8080" + BASE + " and http://127.0.0.1:80" + IMAGE);
    }

    /** Loads the seed files again, dropping every change made since. */
    public synchronized void reset() throws Exception {
        data.clear();
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null)
            throw new IOException("no seed data in " + dataDir.getAbsolutePath());
        for (File file : files) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            int shift = monthsSince(seed.optString("anchor", ""));
            data.put(file.getName().replace(".json", ""), (JSONObject) shiftDates(seed, shift));
        }
    }

    public JSONObject data(String name) {
        return data.get(name);
    }

    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** The seed's anchor month (yyyy-MM) is laid on the current month: its dates move by the months between. */
    static int monthsSince(String anchor) {
        if (!anchor.matches("\\d{4}-\\d{2}"))
            return 0;
        Calendar now = Calendar.getInstance();
        int anchorMonths = Integer.parseInt(anchor.substring(0, 4)) * 12 + Integer.parseInt(anchor.substring(5, 7)) - 1;
        return now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - anchorMonths;
    }

    private static Object shiftDates(Object value, int months) {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value, out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(out, shiftDate(key, months), shiftDates(in.opt(key), months));
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, out = new JSONArray();
            for (int i = 0; i < in.length(); i++)
                out.put(shiftDates(in.opt(i), months));
            return out;
        }
        return value instanceof String ? shiftDate((String) value, months) : value;
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves a yyyy-MM-dd date (with anything after it) by whole months; the seed uses days 1-28. */
    static String shiftDate(String text, int months) {
        Matcher m = DATE.matcher(text);
        if (months == 0 || !m.matches())
            return text;
        int total = Integer.parseInt(m.group(1)) * 12 + Integer.parseInt(m.group(2)) - 1 + months;
        return String.format("%04d-%02d-%s%s", total / 12, total % 12 + 1, m.group(3), m.group(4));
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        Endpoint endpoint = endpoints.get(path);
        int status = 200;
        String reply;
        try {
            if (endpoint == null) {
                status = 404;
                reply = "No such method: " + path;
            } else {
                Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (this) {
                    reply = endpoint.handle(form).toString();
                }
            }
        } catch (Refusal refusal) {
            reply = "{\"success\":0,\"error\":" + JSONObject.quote(refusal.getMessage()) + ",\"message\":\"\"}";
        } catch (Exception e) {
            status = 500;
            reply = "Server error: " + e;
        }
        send(exchange, status, status == 200 ? "application/json" : "text/plain", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void serveImage(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 70, 140));
        g.fillRect(0, 0, 320, 160);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("BEST message", 60, 90);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- helpers shared by the endpoint classes ----

    static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("success", 1).put("message", message).put("error", "");
    }

    /** Check numbers are compared as numbers ("004512" is 4512); blank or non-numeric is -1. */
    static int number(String code) {
        try {
            return Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The employee with that check number, or null. */
    JSONObject employee(String checkno) throws Exception {
        JSONArray employees = data("leave").getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++)
            if (employees.getJSONObject(i).getInt("checkno") == number(checkno))
                return employees.getJSONObject(i);
        return null;
    }

    /** The calling employee: userid and mpin must match a stored employee. */
    JSONObject caller(Map<String, String> form) throws Exception {
        JSONObject employee = employee(form.get("userid"));
        if (employee == null || !employee.getString("mpin").equals(form.get("mpin")))
            throw new Refusal("Invalid user / mPIN");
        return employee;
    }
}
