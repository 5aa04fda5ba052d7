/*
 * Stand-in for the app's backend (UploadDataToServer.HOST), its report server (RPMReportGet) and
 * the Fitbit token endpoint (https://api.fitbit.com/oauth2/token), for tests and the start
 * command. A local HTTP server on 127.0.0.1 (port chosen by the system): it issues keys it
 * generates, stores what the app posts per serial number (surveys: every one received, those posted
 * unscored scored from their answers), answers GETs from what it holds, makes
 * the care report PDF from the stored compliance and exchanges authorization codes and refresh
 * tokens for tokens it generates. The IV and EP headers are recorded, not checked.
 */
package com.dalvirel.demosot.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BackendServer {
    public static final String KEYS = "/api/biostimdevices/AndroidKeysGet";
    public static final String COMPLIANCE = "/api/biostimdevices/CompliancePost";
    public static final String SURVEY_POST = "/api/biostimsurvey/SurveyPost";
    public static final String SURVEY_GET = "/api/biostimsurvey/SurveyGet/";
    public static final String ACHC_POST = "/api/biostimsurvey/ACHCSurveyPost";
    public static final String ACHC_GET = "/api/biostimsurvey/ACHCSurveyGet/";
    public static final String REP_GET = "/api/biostimdevices/RepGet/";
    public static final String POPUPS_GET = "/api/biostimdevices/InformationalPopupsGet/IOS/";
    public static final String REMINDER_POST = "/api/biostimdevices/NotificationReminderPost";
    public static final String FITBIT_ACTIVITY_GET = "/api/activities/FitbitActivityGet/";
    public static final String FITBIT_TOKEN_POST = "/api/activities/FitbitTokenPost";
    public static final String FITBIT_DEREGISTER_POST = "/api/activities/FitbitDeregisterPost";
    public static final String REPORT_GET = "/api/biostimdevices/RPMReportGet/";
    public static final String OAUTH_TOKEN = "/oauth2/token";

    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String HEX = "0123456789ABCDEF";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> keys = new LinkedHashMap<>();
    /** POST path -> serial number -> what is held (for CompliancePost: the merged DeviceInfo). */
    private final Map<String, Map<String, JsonObject>> held = new HashMap<>();
    private final Map<String, JsonObject> reps = new HashMap<>();
    private final Map<String, JsonArray> popups = new HashMap<>();
    private final Map<String, JsonObject> activity = new HashMap<>();
    /** refresh token -> Fitbit user id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Map<String, String>> lastHeaders = new HashMap<>();
    private JsonObject lastToken;
    private HttpServer server;

    public BackendServer() {
        keys.put("bgtServer", randomString(ALNUM, 32));
        keys.put("bgtServerEncrypt", randomString(ALNUM, 32));    // AES-256 key, UTF-8 bytes
        keys.put("emailServerEncrypt", randomString(ALNUM, 32));  // AES-256 key, UTF-8 bytes
        keys.put("bgtPrivate", randomString(HEX, 32));            // 16 bytes as hex
        keys.put("initialIV", randomString(HEX, 32));
        keys.put("ASUnlock", randomString(HEX, 32));
        keys.put("ASUnlockConfirm", randomString(HEX, 32));
        keys.put("fitbitProdConsumerKey", randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6));
        keys.put("fitbitProdConsumerSecret", randomString("0123456789abcdef", 32));
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    public String key(String name) {
        return keys.get(name);
    }

    /** What is held for a serial under a POST path (CompliancePost: the DeviceInfo with all days merged). */
    public synchronized JsonObject posted(String path, String serial) {
        Map<String, JsonObject> bySerial = held.get(path);
        return bySerial == null ? null : bySerial.get(serial);
    }

    /** Request headers of the last call to a path (case-insensitive names). */
    public synchronized Map<String, String> lastHeaders(String path) {
        return lastHeaders.get(path);
    }

    /** The last token answer of /oauth2/token. */
    public synchronized JsonObject lastToken() {
        return lastToken;
    }

    public synchronized void setRep(String serial, String name, String phoneNumber) {
        JsonObject rep = new JsonObject();
        rep.addProperty("serialNumber", serial);
        rep.addProperty("Name", name);
        rep.addProperty("PhoneNumber", phoneNumber);
        reps.put(serial, rep);
    }

    public synchronized void addPopup(String serial, String name, String imageUrl) {
        JsonObject popup = new JsonObject();
        popup.addProperty("name", name);
        popup.addProperty("imageURL", imageUrl);
        popups.computeIfAbsent(serial, s -> new JsonArray()).add(popup);
    }

    public synchronized void addSteps(String serial, String dateTime, int value) {
        addActivity(serial, "steps", dateTime, value);
    }

    public synchronized void addHeartRate(String serial, String dateTime, int value) {
        addActivity(serial, "heartRates", dateTime, value);
    }

    private void addActivity(String serial, String kind, String dateTime, int value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("dateTime", dateTime);
        entry.addProperty("value", value);
        activity.computeIfAbsent(serial, s -> {
            JsonObject o = new JsonObject();
            o.add("steps", new JsonArray());
            o.add("heartRates", new JsonArray());
            return o;
        }).getAsJsonArray(kind).add(entry);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
            lastHeaders.put(path, headers);

            if (method.equals("GET") && path.equals(KEYS)) {
                JsonArray answer = new JsonArray();
                keys.forEach((k, v) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("key", k);
                    o.addProperty("value", v);
                    answer.add(o);
                });
                send(exchange, 200, answer.toString());
            } else if (method.equals("POST") && path.equals(COMPLIANCE)) {
                JsonObject info = JsonParser.parseString(body).getAsJsonObject();
                String serial = info.get("serialNumber").getAsString();
                storeCompliance(serial, info);
                send(exchange, 201, "{}");
            } else if (method.equals("POST") && (path.equals(SURVEY_POST) || path.equals(ACHC_POST))) {
                for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if (path.equals(SURVEY_POST)) storeSurveys(o.get("serialNumber").getAsString(), o);
                    else store(path, o.get("serialNumber").getAsString(), o);
                }
                send(exchange, 200, "[]");
            } else if (method.equals("GET") && (path.startsWith(SURVEY_GET) || path.startsWith(ACHC_GET))) {
                String post = path.startsWith(SURVEY_GET) ? SURVEY_POST : ACHC_POST;
                JsonObject o = posted(post, serialOf(path));
                JsonArray answer = new JsonArray();
                if (o != null) answer.add(o);
                send(exchange, 200, answer.toString());
            } else if (method.equals("GET") && path.startsWith(REP_GET)) {
                JsonObject rep = reps.get(serialOf(path));
                if (rep == null) send(exchange, 404, "");
                else send(exchange, 200, rep.toString());
            } else if (method.equals("GET") && path.startsWith(POPUPS_GET)) {
                JsonArray list = popups.get(serialOf(path));
                send(exchange, 200, list == null ? "[]" : list.toString());
            } else if (method.equals("POST") && (path.equals(REMINDER_POST) || path.equals(FITBIT_TOKEN_POST)
                    || path.equals(FITBIT_DEREGISTER_POST))) {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                store(path, o.get("serialNumber").getAsString(), o);
                send(exchange, 200, "{}");
            } else if (method.equals("GET") && path.startsWith(FITBIT_ACTIVITY_GET)) {
                // The app strips the outer brackets and reads one object; nothing held is an empty answer.
                JsonObject o = activity.get(serialOf(path));
                send(exchange, 200, o == null ? "" : "[" + o + "]");
            } else if (method.equals("GET") && path.startsWith(REPORT_GET)) {
                JsonObject info = posted(COMPLIANCE, serialOf(path));
                if (info == null) {
                    send(exchange, 404, "");
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "application/pdf");
                    byte[] pdf = report(info);
                    exchange.sendResponseHeaders(200, pdf.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(pdf);
                    }
                }
            } else if (method.equals("POST") && path.equals(OAUTH_TOKEN)) {
                token(exchange, body);
            } else {
                send(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"message\":\"bad request\"}");
        }
    }

    private static String serialOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private void store(String path, String serial, JsonObject o) {
        held.computeIfAbsent(path, p -> new HashMap<>()).put(serial, o);
    }

    /** Keeps the latest device fields; days are merged by dayIndex, error logs without repeats. */
    private void storeCompliance(String serial, JsonObject info) {
        JsonObject old = posted(COMPLIANCE, serial);
        TreeMap<Integer, JsonElement> days = new TreeMap<>();
        JsonArray logs = new JsonArray();
        for (JsonObject o : old == null ? List.of(info) : List.of(old, info)) {
            for (JsonElement day : array(o, "dailyCompliances")) {
                days.put(day.getAsJsonObject().get("dayIndex").getAsInt(), day);
            }
            for (JsonElement log : array(o, "astroErrorLogs")) {
                if (!logs.contains(log)) logs.add(log);
            }
        }
        JsonArray merged = new JsonArray();
        days.values().forEach(merged::add);
        info.add("dailyCompliances", merged);
        info.add("astroErrorLogs", logs);
        store(COMPLIANCE, serial, info);
    }

    /**
     * Adds the posted surveys to those held (an entry held already, by survey type, question and
     * created date and time, is kept once) and scores each survey posted with a negative raw score
     * from its answers: raw = the answered scores' sum, percentage = raw * 100 / their maximum.
     */
    private void storeSurveys(String serial, JsonObject post) {
        JsonObject old = posted(SURVEY_POST, serial);
        for (String name : List.of("surveyScore", "surveyUserData", "painScore")) {
            JsonArray entries = old == null ? new JsonArray() : array(old, name);
            for (JsonElement entry : array(post, name)) {
                if (!isHeld(entries, entry.getAsJsonObject())) entries.add(entry);
            }
            post.add(name, entries);
        }
        for (JsonElement e : array(post, "surveyScore")) {
            JsonObject score = e.getAsJsonObject();
            if (number(score, "rawScoreCalculated") >= 0) continue;
            int raw = 0;
            int max = 0;
            for (JsonElement a : array(post, "surveyUserData")) {
                JsonObject answer = a.getAsJsonObject();
                if (text(answer, "surveyTypeId").equals(text(score, "surveyTypeId"))
                        && text(answer, "createdDateString").equals(text(score, "createdDateString"))
                        && number(answer, "scoreForTheQuestion") >= 0) {
                    raw += (int) number(answer, "scoreForTheQuestion");
                    max += (int) number(answer, "maxPossibleScore");
                }
            }
            if (max > 0) {
                score.addProperty("rawScoreCalculated", raw);
                score.addProperty("percentageScoreCalculated", Math.round(raw * 100f / max));
            }
        }
        store(SURVEY_POST, serial, post);
    }

    private static boolean isHeld(JsonArray entries, JsonObject entry) {
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject();
            if (text(o, "surveyTypeId").equals(text(entry, "surveyTypeId"))
                    && number(o, "questionId") == number(entry, "questionId")
                    && text(o, "createdDateString").equals(text(entry, "createdDateString"))
                    && text(o, "createdTimeString").equals(text(entry, "createdTimeString"))) return true;
        }
        return false;
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Authorization-code and refresh-token grants; client credentials in the Basic header. */
    private void token(HttpExchange exchange, String body) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((keys.get("fitbitProdConsumerKey") + ":"
                + keys.get("fitbitProdConsumerSecret")).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, oauthError("invalid_client"));
            return;
        }
        String userId;
        // Any non-empty code is accepted and answered with a new random user id, unlike Fitbit,
        // which accepts only a code it issued, once, and answers with that user's id.
        if ("authorization_code".equals(params.get("grant_type")) && params.get("code") != null
                && !params.get("code").isEmpty()) {
            userId = randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 6);
        } else if ("refresh_token".equals(params.get("grant_type"))
                && refreshTokens.containsKey(params.get("refresh_token"))) {
            userId = refreshTokens.remove(params.get("refresh_token"));
        } else {
            send(exchange, 400, oauthError("invalid_grant"));
            return;
        }
        String refresh = randomString("0123456789abcdef", 64);
        refreshTokens.put(refresh, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", randomString(ALNUM, 64));
        answer.addProperty("expires_in", 28800);
        answer.addProperty("refresh_token", refresh);
        // The scope here is fixed, whatever was authorised; Fitbit answers with the scopes the
        // user granted.
        answer.addProperty("scope", "activity heartrate settings sleep");
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("user_id", userId);
        lastToken = answer;
        send(exchange, 200, answer.toString());
    }

    private static String oauthError(String type) {
        return "{\"errors\":[{\"errorType\":\"" + type + "\"}],\"success\":false}";
    }

    /** The care report: the serial's days of use, 45 lines a page. */
    public static byte[] report(JsonObject info) {
        List<String> lines = new ArrayList<>();
        lines.add("Serial number: " + text(info, "serialNumber") + "    Model: " + text(info, "modelNumber"));
        lines.add("Overall compliance: " + Math.round(number(info, "overallCompliance")) + "%");
        lines.add("");
        lines.add("Date          Used min   Prescribed min   Sessions   Compliance");
        for (JsonElement e : array(info, "dailyCompliances")) {
            JsonObject day = e.getAsJsonObject();
            lines.add(String.format("%-14s%8d%17d%11d%12d%%", text(day, "UsageDate"), (int) number(day, "usedMinutes"),
                    (int) number(day, "prescribedMinutes"), (int) number(day, "sessionCount"),
                    Math.round(number(day, "compliancePercentage"))));
        }
        List<String> contents = new ArrayList<>();
        for (int first = 0; first < lines.size(); first += 45) {
            StringBuilder s = new StringBuilder("BT\n/F1 16 Tf\n50 800 Td\n(Care report) Tj\n/F2 10 Tf\n0 -30 Td\n14 TL\n");
            for (String line : lines.subList(first, Math.min(lines.size(), first + 45))) {
                s.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
            }
            contents.add(s.append("ET\n").toString());
        }

        // Objects: 1 catalog, 2 pages, 3-4 fonts, then a page and its content stream per page.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < contents.size(); i++) kids.append(5 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + contents.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>");
        for (int i = 0; i < contents.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>");
            byte[] stream = contents.get(i).getBytes(StandardCharsets.ISO_8859_1);
            objects.add("<< /Length " + stream.length + " >>\nstream\n" + contents.get(i) + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xrefOffset = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double number(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String randomString(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }
}
