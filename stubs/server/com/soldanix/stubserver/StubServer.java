package com.soldanix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the app's server, for tests and the start command: a small working HTTP server on
 * 127.0.0.1 answering every "api/..." call the app makes (see shared/api.md). It loads data.json
 * (system property stubserver.data, else stubs/server/data.json) into memory at start and keeps all
 * changes in memory while it runs. Uploaded files are kept in memory and served back under "uploads/".
 */
public class StubServer implements HttpHandler {

    private final HttpServer http;
    private final ExecutorService pool;
    private final JSONObject db;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;

    private StubServer(int port, JSONObject db) throws Exception {
        this.db = db;
        JSONObject files = db.optJSONObject("files");
        if (files != null) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String k = it.next();
                uploads.put(k, Base64.getDecoder().decode(files.getString(k)));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        String path = System.getProperty("stubserver.data", "stubs/server/data.json");
        try {
            return new StubServer(port, new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot start with " + path + ": " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The data it holds, as it stands: tests read what the app sent. */
    public JSONObject data() {
        return db;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + s.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                byte[] data;
                synchronized (this) {
                    data = uploads.get(path.substring(9));
                }
                if (data == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream", data);
                return;
            }
            JSONObject reply;
            if (!path.startsWith("/api/")) {
                reply = fail("Unknown path " + path);
            } else {
                Req r = parse(ex);
                synchronized (this) {
                    reply = route(path.substring(5), r);
                }
            }
            send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                    (reply == null ? fail("Unknown endpoint " + path) : reply).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", ("{\"success\":0,\"result\":\"Server error\"}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** Request parameters from the query string and the body, in order; repeated names are all kept. */
    static class Req {
        final List<String[]> fields = new ArrayList<String[]>();
        final List<Upload> files = new ArrayList<Upload>();

        String get(String name) {
            for (String[] f : fields) if (f[0].equals(name)) return f[1];
            return null;
        }

        String str(String name) {
            String v = get(name);
            return v == null ? "" : v.trim();
        }

        List<String> all(String name) {
            List<String> l = new ArrayList<String>();
            for (String[] f : fields) if (f[0].equals(name)) l.add(f[1]);
            return l;
        }

        Upload file(String name) {
            for (Upload u : files) if (u.name.equals(name)) return u;
            return null;
        }
    }

    static class Upload {
        String name, filename;
        byte[] data;
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), r);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        byte[] body = bos.toByteArray();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(ct == null ? "" : ct);
        if (ct != null && ct.toLowerCase(Locale.US).startsWith("multipart/form-data") && m.find()) {
            parseMultipart(body, m.group(2) != null ? m.group(2) : m.group(1), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
        return r;
    }

    private static void parseForm(String s, Req r) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.fields.add(new String[]{URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")});
        }
    }

    private static final Pattern DISPOSITION = Pattern.compile("(?i)\\b(name|filename)\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)");

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int eol = indexOf(body, new byte[]{'\n'}, start);
            int next = eol < 0 ? -1 : indexOf(body, delim, eol + 1);
            if (next < 0) break;
            int end = next;
            if (end > eol + 1 && body[end - 1] == '\n') end--;
            if (end > eol + 1 && body[end - 1] == '\r') end--;
            parsePart(Arrays.copyOfRange(body, eol + 1, end), r);
            pos = next;
        }
    }

    private static void parsePart(byte[] part, Req r) {
        int sep = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0), skip = 4;
        if (sep < 0) {
            sep = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            skip = 2;
        }
        if (sep < 0) return;
        String name = null, filename = null;
        for (String line : new String(part, 0, sep, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.toLowerCase(Locale.US).startsWith("content-disposition:")) continue;
            Matcher m = DISPOSITION.matcher(line);
            while (m.find()) {
                String v = m.group(3) != null ? m.group(3) : m.group(2);
                if (m.group(1).equalsIgnoreCase("name")) name = v;
                else filename = v;
            }
        }
        if (name == null) return;
        byte[] data = Arrays.copyOfRange(part, sep + skip, part.length);
        if (filename != null) {
            Upload u = new Upload();
            u.name = name;
            u.filename = filename;
            u.data = data;
            r.files.add(u);
        } else {
            r.fields.add(new String[]{name, new String(data, StandardCharsets.UTF_8)});
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- endpoints

    private static final List<String> ENDPOINTS = Arrays.asList("authenticate", "soplist", "sopacknowledgement", "momlist",
            "momacknowledgement", "uniformtypes", "storeuniformtypes", "useruniformlist", "addincedent", "eoccurrenceadd",
            "eoccurrenceedit", "eoccurrencedeletephoto", "eoccurrencelist", "eoccurrencesearch", "eoccurrencedelete",
            "equipmenttypes", "storeequipments", "userequipmentlist", "getwarnings", "useracknowledge", "leavecategories",
            "storeleave", "leavelist", "changepassword", "refusallist", "storerefusal");

    /** Returns null for an unknown endpoint. */
    private JSONObject route(String name, Req r) throws Exception {
        if (!ENDPOINTS.contains(name)) return null;
        if (name.equals("authenticate")) return authenticate(r);
        JSONObject user;
        // These callers send no token: the user is identified by user_id.
        if (name.equals("eoccurrenceadd") || name.equals("addincedent")
                || (name.equals("storerefusal") && r.get("token") == null)) {
            user = find("users", r.str("user_id"));
            if (user == null) return fail("Unknown user.");
        } else {
            String userId = tokens.get(r.str("token"));
            user = userId == null ? null : find("users", userId);
            if (user == null) return reply(2).put("error", "Token expired");
        }
        String uid = user.getString("id");
        switch (name) {
            case "soplist": return sopList(uid);
            case "sopacknowledgement": return sopAck(r, uid);
            case "momlist": return momList(uid);
            case "momacknowledgement": return momAck(r, uid);
            case "uniformtypes": return uniformTypes();
            case "storeuniformtypes": return storeUniforms(r, uid);
            case "useruniformlist": return userUniforms(uid);
            case "addincedent": return addIncident(r, uid);
            case "eoccurrenceadd": return eoccurrenceSave(r, uid, null);
            case "eoccurrenceedit": return eoccurrenceSave(r, uid, ownOccurrence(r, uid));
            case "eoccurrencedeletephoto": return eoccurrenceDeletePhoto(r, uid);
            case "eoccurrencelist": return eoccurrences(uid, today("yyyy-MM-dd"), today("yyyy-MM-dd"), "No occurrence recorded for today.");
            case "eoccurrencesearch": return eoccurrenceSearch(r, uid);
            case "eoccurrencedelete": return eoccurrenceDelete(r, uid);
            case "equipmenttypes": return equipmentTypes();
            case "storeequipments": return storeEquipments(r, uid);
            case "userequipmentlist": return userEquipments(uid);
            case "getwarnings": return warnings(uid);
            case "useracknowledge": return warningAck(r, uid);
            case "leavecategories": return leaveCategories();
            case "storeleave": return storeLeave(r, uid);
            case "leavelist": return leaveList(uid);
            case "changepassword": return changePassword(r, user);
            case "refusallist": return refusals(uid);
            case "storerefusal": return storeRefusal(r, uid);
            default: return null;
        }
    }

    private JSONObject authenticate(Req r) throws Exception {
        String email = r.str("email"), password = r.str("password");
        if (email.isEmpty() || password.isEmpty()) return fail("Email and password are required.");
        JSONObject u = null;
        JSONArray users = db.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) u = users.getJSONObject(i);
        }
        if (u == null || !u.getString("password").equals(password)) return fail("Invalid email or password.");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        tokens.put(token.toString(), u.getString("id"));
        u.put("device_token", r.str("device_token"));
        JSONObject manager = find("users", u.getString("assigned_to"));
        JSONObject company = db.getJSONObject("company");
        JSONObject details = new JSONObject();
        for (String k : new String[]{"id", "name", "email", "mobile", "nric_no", "site", "active", "assigned_to"}) {
            details.put(k, u.getString(k));
        }
        details.put("company_id", company.getString("id"));
        details.put("assigned_to_name", manager == null ? "NA" : manager.getString("name"));
        details.put("user_image", u.getString("image").isEmpty() ? "" : fileUrl(u.getString("image")));
        return reply(1).put("token", token.toString()).put("role_id", u.getString("role_id")).put("user_details", details)
                .put("company_details", new JSONObject().put("company_user_id", company.getString("admin_id"))
                        .put("company_name", company.getString("name")));
    }

    private JSONObject sopList(String uid) throws Exception {
        JSONArray sops = db.getJSONArray("sops"), out = new JSONArray();
        for (int i = 0; i < sops.length(); i++) {
            JSONObject s = sops.getJSONObject(i);
            out.put(new JSONObject().put("id", s.getString("id")).put("title", s.getString("title"))
                    .put("description", s.getString("description"))
                    .put("acknowledged", contains(s.getJSONArray("acknowledged_by"), uid) ? "1" : "0"));
        }
        return out.length() == 0 ? fail("No SOP found.") : reply(1).put("soplist", out);
    }

    private JSONObject sopAck(Req r, String uid) throws Exception {
        if (!r.str("acknowledged").equals("1")) return fail("Nothing acknowledged.");
        storeFile("signatures", r.file("image"));
        JSONArray sops = db.getJSONArray("sops");
        for (int i = 0; i < sops.length(); i++) {
            JSONArray by = sops.getJSONObject(i).getJSONArray("acknowledged_by");
            if (!contains(by, uid)) by.put(uid);
        }
        return reply(1).put("result", "SOP acknowledged successfully.");
    }

    private JSONObject momList(String uid) throws Exception {
        JSONArray moms = db.getJSONArray("moms"), out = new JSONArray();
        for (int i = 0; i < moms.length(); i++) {
            JSONObject m = moms.getJSONObject(i);
            JSONArray attendee = new JSONArray(), subjects = new JSONArray(), assignees = new JSONArray();
            JSONArray a = m.getJSONArray("attendees"), s = m.getJSONArray("subjects");
            for (int j = 0; j < a.length(); j++) attendee.put(new JSONObject().put("attendee_name", a.getString(j)));
            for (int j = 0; j < s.length(); j++) {
                subjects.put(new JSONObject().put("subject", s.getJSONObject(j).getString("subject")));
                assignees.put(new JSONObject().put("assignee", s.getJSONObject(j).getString("assignee")));
            }
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "title", "created_at", "ended_at", "minutes_recorded_by", "location"}) o.put(k, m.getString(k));
            out.put(o.put("acknowledged", contains(m.getJSONArray("acknowledged_by"), uid) ? "1" : "0").put("attendee", attendee)
                    .put("subject", new JSONObject().put("subject_list", subjects).put("assign_by", assignees)));
        }
        return out.length() == 0 ? fail("No minutes of meeting found.") : reply(1).put("result", out);
    }

    private JSONObject momAck(Req r, String uid) throws Exception {
        JSONObject m = find("moms", r.str("mom_id"));
        if (m == null || !r.str("acknowledged").equals("1")) return fail("Minutes not found.");
        storeFile("signatures", r.file("image"));
        if (!contains(m.getJSONArray("acknowledged_by"), uid)) m.getJSONArray("acknowledged_by").put(uid);
        return reply(1).put("result", "Minutes acknowledged successfully.");
    }

    private JSONObject uniformTypes() throws Exception {
        JSONArray types = db.getJSONArray("uniform_types"), out = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            JSONArray sizes = new JSONArray();
            for (int j = 0; j < t.getJSONArray("sizes").length(); j++) {
                JSONObject s = t.getJSONArray("sizes").getJSONObject(j);
                sizes.put(new JSONObject().put("uniform_size_id", s.getString("id")).put("uniform_size", s.getString("name")));
            }
            out.put(new JSONObject().put("uniform_typs", new JSONObject().put("uniform_type_id", t.getString("id"))
                    .put("uniform_type", t.getString("name"))).put("uniform_sizes", sizes));
        }
        return out.length() == 0 ? fail("No uniform types found.") : reply(1).put("result", out);
    }

    private JSONObject storeUniforms(Req r, String uid) throws Exception {
        List<String> ids = r.all("uniform_id[]");
        if (ids.isEmpty()) return fail("Please select a uniform.");
        JSONArray items = new JSONArray();
        for (String id : ids) {
            JSONObject type = find("uniform_types", id);
            if (type == null) return fail("Unknown uniform type " + id + ".");
            String sizeId = r.str("uniform_size_id[" + id + "]");
            if (findIn(type.getJSONArray("sizes"), sizeId) == null) return fail("Please choose a size for " + type.getString("name") + ".");
            int qty = positive(r.str("quantity[" + id + "]"));
            if (qty < 1) return fail("Quantity must be a positive number.");
            items.put(new JSONObject().put("uniform_id", id).put("uniform_size_id", sizeId).put("quantity", "" + qty));
        }
        String date = r.str("submitted_date");
        db.getJSONArray("uniform_requests").put(new JSONObject().put("id", "" + nextId++).put("user_id", uid)
                .put("assigned_to", r.str("assigned_to")).put("request_process", "0")
                .put("assign_date", date.isEmpty() ? today("dd/MM/yyyy") : date).put("remark", r.str("remark"))
                .put("items", items).put("signature", storeFile("signatures", r.file("signature"))));
        return reply(1).put("result", "Uniform requested successfully.");
    }

    private JSONObject userUniforms(String uid) throws Exception {
        JSONArray reqs = db.getJSONArray("uniform_requests"), details = new JSONArray(), decoded = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject q = reqs.getJSONObject(i);
            if (!q.getString("user_id").equals(uid)) continue;
            details.put(new JSONObject().put("id", q.getString("id")).put("request_process", q.getString("request_process"))
                    .put("assign_date", q.getString("assign_date")).put("remark", q.getString("remark")));
            JSONArray list = new JSONArray();
            for (int j = 0; j < q.getJSONArray("items").length(); j++) {
                JSONObject it = q.getJSONArray("items").getJSONObject(j);
                JSONObject type = find("uniform_types", it.getString("uniform_id"));
                JSONObject size = findIn(type.getJSONArray("sizes"), it.getString("uniform_size_id"));
                list.put(new JSONObject().put("uniform_list", new JSONObject()
                        .put("uniform_id", type.getString("name") + " (" + size.getString("name") + ")")
                        .put("quantity", it.getString("quantity"))));
            }
            decoded.put(list);
        }
        if (details.length() == 0) return fail("No requested uniforms found.");
        return reply(1).put("uniforms", new JSONObject().put("uniform_details", details).put("decoded_type_size_quantity", decoded));
    }

    private JSONObject addIncident(Req r, String uid) throws Exception {
        if (r.str("incident_title").isEmpty() || r.str("incident_details").isEmpty() || r.str("action_taken").isEmpty()) {
            return fail("Title, details and action taken are required.");
        }
        JSONObject inc = new JSONObject().put("id", "" + nextId++).put("user_id", uid).put("created_at", today("yyyy-MM-dd HH:mm:ss"));
        for (String k : new String[]{"incident_title", "date_time", "incident_details", "action_taken", "reported_to_id",
                "reported_by_id", "officer_incharge", "incident_site"}) inc.put(k, r.str(k));
        JSONArray images = new JSONArray(), attachments = new JSONArray();
        for (Upload u : r.files) {
            if (u.name.startsWith("incident_images")) images.put(storeFile("incidents", u));
            else if (u.name.startsWith("file_name")) attachments.put(storeFile("incidents", u));
        }
        db.getJSONArray("incidents").put(inc.put("signature", storeFile("signatures", r.file("signature")))
                .put("images", images).put("attachments", attachments));
        return reply(1).put("result", "Incident reported successfully.");
    }

    /** Adds an occurrence (occ null) or edits occ; the edit keeps the recorded date. */
    private JSONObject eoccurrenceSave(Req r, String uid, JSONObject occ) throws Exception {
        String title = r.str("eoccurrence_title"), details = r.str("details_of_eoccurrence"), dt = r.str("date_time");
        if (occ == null && r.get("eoccurrence_id") != null) return fail("E-occurrence not found.");
        if (title.isEmpty() || details.isEmpty()) return fail("Heading and details are required.");
        if (occ == null) {
            if (parse("yyyy-MM-dd HH:mm:ss", dt) == null) return fail("Invalid date and time.");
            occ = new JSONObject().put("id", "" + nextId++).put("user_id", uid).put("date_time", dt).put("photos", new JSONArray());
            db.getJSONArray("eoccurrences").put(occ);
        }
        occ.put("title", title).put("details_of_eoccurrence", details).put("eoccurrence_site", r.str("eoccurrence_site"));
        for (Upload u : r.files) {
            if (!u.name.startsWith("eoccurrence_images")) continue;
            String id = "" + nextId++, ext = u.filename.lastIndexOf('.') > 0 ? u.filename.substring(u.filename.lastIndexOf('.')) : ".jpg";
            uploads.put("eoccurrence/" + id + ext, u.data);
            occ.getJSONArray("photos").put(new JSONObject().put("id", id).put("photo_name", id + ext));
        }
        return reply(1).put("result", r.get("eoccurrence_id") == null ? "E-occurrence added successfully." : "E-occurrence updated successfully.");
    }

    private JSONObject ownOccurrence(Req r, String uid) throws Exception {
        JSONObject occ = find("eoccurrences", r.str("eoccurrence_id"));
        return occ != null && occ.getString("user_id").equals(uid) ? occ : null;
    }

    private JSONObject eoccurrenceDeletePhoto(Req r, String uid) throws Exception {
        JSONObject occ = ownOccurrence(r, uid);
        int removed = 0, total = Math.max(positive(r.str("total_images")), 1);
        for (int i = 0; occ != null && i < total; i++) {
            String pid = r.str("delete_eoccurrence_image_id" + i);
            JSONArray photos = occ.getJSONArray("photos");
            for (int j = photos.length() - 1; j >= 0; j--) {
                if (photos.getJSONObject(j).getString("id").equals(pid)) {
                    uploads.remove("eoccurrence/" + photos.getJSONObject(j).getString("photo_name"));
                    photos.remove(j);
                    removed++;
                }
            }
        }
        return removed > 0 ? reply(1).put("result", "Photo removed.") : fail("Photo not found.");
    }

    private JSONObject eoccurrenceSearch(Req r, String uid) throws Exception {
        Date from = parse("dd-MM-yyyy", r.str("start_date")), to = parse("dd-MM-yyyy", r.str("end_date"));
        if (from == null || to == null) return fail("Please choose a start and an end date.");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return eoccurrences(uid, iso.format(from), iso.format(to), "No occurrence found.");
    }

    /** The user's occurrences dated from..to (yyyy-MM-dd, inclusive). */
    private JSONObject eoccurrences(String uid, String from, String to, String none) throws Exception {
        JSONArray all = db.getJSONArray("eoccurrences"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            String day = o.getString("date_time").length() >= 10 ? o.getString("date_time").substring(0, 10) : "";
            if (!o.getString("user_id").equals(uid) || day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
            JSONObject e = new JSONObject(o.toString());
            e.remove("user_id");
            out.put(e);
        }
        if (out.length() == 0) return fail(none);
        return reply(1).put("image_path", fileUrl("eoccurrence/")).put("eoccurrence", out);
    }

    private JSONObject eoccurrenceDelete(Req r, String uid) throws Exception {
        JSONObject occ = ownOccurrence(r, uid);
        if (occ == null) return fail("E-occurrence not found.");
        JSONArray all = db.getJSONArray("eoccurrences");
        for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i) == occ) all.remove(i);
        for (int j = 0; j < occ.getJSONArray("photos").length(); j++) {
            uploads.remove("eoccurrence/" + occ.getJSONArray("photos").getJSONObject(j).getString("photo_name"));
        }
        return reply(1).put("result", "E-occurrence deleted.");
    }

    private JSONObject equipmentTypes() throws Exception {
        JSONArray types = db.getJSONArray("equipment_types"), out = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            out.put(new JSONObject().put("id", types.getJSONObject(i).getString("id")).put("equipment_name", types.getJSONObject(i).getString("name")));
        }
        return out.length() == 0 ? fail("No equipment found.") : reply(1).put("result", out);
    }

    private JSONObject storeEquipments(Req r, String uid) throws Exception {
        String type = r.str("request_type");
        if (!type.equals("new") && !type.equals("repair")) return fail("Please choose new or repair.");
        List<String> ids = r.all("equipment_id[]");
        if (ids.isEmpty()) return fail("Please select equipment.");
        JSONArray items = new JSONArray();
        for (String id : ids) {
            if (find("equipment_types", id) == null) return fail("Unknown equipment " + id + ".");
            int qty = positive(r.str("quantity[" + id + "]"));
            if (qty < 1) return fail("Quantity must be a positive number.");
            items.put(new JSONObject().put("equipment_id", id).put("quantity", "" + qty)
                    .put("description", r.str("description[" + id + "]")).put("remark", r.str("remark[" + id + "]")));
        }
        db.getJSONArray("equipment_requests").put(new JSONObject().put("id", "" + nextId++).put("user_id", uid)
                .put("issued_by", r.str("issued_by")).put("request_type", type).put("request_process", "0")
                .put("date_time", today("yyyy-MM-dd HH:mm:ss")).put("items", items)
                .put("signature", storeFile("signatures", r.file("signature"))));
        return reply(1).put("result", "Equipment requested successfully.");
    }

    private JSONObject userEquipments(String uid) throws Exception {
        JSONArray reqs = db.getJSONArray("equipment_requests"), heads = new JSONArray(), details = new JSONArray();
        for (int i = 0; i < reqs.length(); i++) {
            JSONObject q = reqs.getJSONObject(i);
            if (!q.getString("user_id").equals(uid)) continue;
            heads.put(new JSONObject().put("id", q.getString("id")).put("request_type", q.getString("request_type"))
                    .put("request_process", q.getString("request_process")).put("date_time", q.getString("date_time")));
            JSONArray list = new JSONArray();
            for (int j = 0; j < q.getJSONArray("items").length(); j++) {
                JSONObject it = new JSONObject(q.getJSONArray("items").getJSONObject(j).toString());
                list.put(new JSONObject().put("equipment_detail", it.put("equipment_id", find("equipment_types", it.getString("equipment_id")).getString("name"))));
            }
            details.put(new JSONObject().put("decode_equipment_details", list));
        }
        if (heads.length() == 0) return fail("No requested equipments found.");
        return reply(1).put("equipments", new JSONObject().put("user_equipment_details", heads).put("details", details));
    }

    private JSONObject warnings(String uid) throws Exception {
        JSONArray all = db.getJSONArray("warnings"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.getJSONObject(i);
            if (!w.getString("user_id").equals(uid)) continue;
            out.put(new JSONObject().put("warning", new JSONObject().put("warning_id", w.getString("id")).put("warning", w.getString("warning")))
                    .put("warning_by", new JSONObject().put("warning_by_name", nameOf(w.getString("warning_by"))))
                    .put("acknowledge", w.getString("acknowledge")));
        }
        return reply(1).put("result", out);
    }

    private JSONObject warningAck(Req r, String uid) throws Exception {
        JSONObject w = find("warnings", r.str("warning_id"));
        if (w == null || !w.getString("user_id").equals(uid) || !r.str("acknowledge").equals("1")) return fail("Warning not found.");
        w.put("acknowledge", "1").put("signature", storeFile("signatures", r.file("signature")));
        return reply(1).put("result", "Warning acknowledged.");
    }

    private JSONObject leaveCategories() throws Exception {
        JSONArray cats = db.getJSONArray("leave_categories"), rec = db.getJSONArray("leave_recommenders"), recs = new JSONArray();
        for (int i = 0; i < rec.length(); i++) recs.put(new JSONObject().put("id", rec.getString(i)).put("name", nameOf(rec.getString(i))));
        return reply(1).put("result", new JSONObject().put("leaves_categories", new JSONArray(cats.toString())).put("recommended_by", recs));
    }

    private JSONObject storeLeave(Req r, String uid) throws Exception {
        Date from = parse("dd-MM-yyyy", r.str("leave_from")), to = parse("dd-MM-yyyy", r.str("leave_to"));
        if (find("leave_categories", r.str("leave_id")) == null || from == null || to == null || to.before(from)
                || r.str("total_leaves").isEmpty() || r.str("recommended_by").isEmpty()) {
            return fail("All fields are mandatory.");
        }
        String now = today("yyyy-MM-dd HH:mm:ss");
        JSONObject l = new JSONObject().put("id", "" + nextId++).put("user_id", uid).put("leave_status", "Pending")
                .put("leave_approved_by", "").put("updated_by", "").put("created_at", now).put("updated_at", now);
        for (String k : new String[]{"leave_id", "leave_from", "leave_to", "total_leaves", "recommended_by"}) l.put(k, r.str(k));
        db.getJSONArray("leaves").put(l);
        return reply(1).put("result", "Leave applied successfully.");
    }

    private JSONObject leaveList(String uid) throws Exception {
        JSONArray all = db.getJSONArray("leaves"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = new JSONObject(all.getJSONObject(i).toString());
            if (!l.getString("user_id").equals(uid)) continue;
            l.remove("user_id");
            l.put("leave_id", find("leave_categories", l.getString("leave_id")).getString("leave_type"));
            for (String k : new String[]{"recommended_by", "leave_approved_by", "updated_by"}) l.put(k, nameOf(l.getString(k)));
            out.put(l);
        }
        return out.length() == 0 ? fail("No requested leaves found.") : reply(1).put("result", out);
    }

    private JSONObject changePassword(Req r, JSONObject user) throws Exception {
        String password = r.str("password");
        if (!user.getString("password").equals(r.str("old_password"))) return fail("Old password is incorrect.");
        if (password.length() < 6) return fail("The password must be at least 6 characters.");
        if (!password.equals(r.str("password_confirmation"))) return fail("The password confirmation does not match.");
        user.put("password", password);
        return reply(1).put("result", "Password changed successfully.");
    }

    private JSONObject refusals(String uid) throws Exception {
        JSONArray all = db.getJSONArray("refusals"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (f.getString("user_id").equals(uid)) {
                out.put(new JSONObject().put("id", f.getString("id")).put("date", f.getString("date")).put("acknowledge", f.getInt("acknowledge")));
            }
        }
        return reply(1).put("data", out);
    }

    private JSONObject storeRefusal(Req r, String uid) throws Exception {
        JSONObject f = find("refusals", r.str("refusal_id"));
        if (f == null || !f.getString("user_id").equals(uid)) return fail("Training refusal not found.");
        f.put("acknowledge", 1).put("acknowledge_date", r.str("acknowledge_date")).put("signature", storeFile("signatures", r.file("signature")));
        return reply(1).put("result", "Training refusal acknowledged.");
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject reply(int success) throws Exception {
        return new JSONObject().put("success", success);
    }

    private static JSONObject fail(String result) {
        try {
            return reply(0).put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject find(String table, String id) throws Exception {
        return findIn(db.getJSONArray(table), id);
    }

    private static JSONObject findIn(JSONArray arr, String id) throws Exception {
        for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).getString("id").equals(id)) return arr.getJSONObject(i);
        return null;
    }

    private static boolean contains(JSONArray arr, String v) throws Exception {
        for (int i = 0; i < arr.length(); i++) if (arr.getString(i).equals(v)) return true;
        return false;
    }

    private String nameOf(String userId) throws Exception {
        JSONObject u = find("users", userId);
        return u == null ? userId : u.getString("name");
    }

    private static int positive(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String today(String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    private static Date parse(String format, String s) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
        f.setLenient(false);
        try {
            return s.length() == format.length() ? f.parse(s) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps an uploaded file under uploads/dir and returns its path there ("" when there is none). */
    private String storeFile(String dir, Upload u) {
        if (u == null) return "";
        String path = dir + "/" + (nextId++) + "_" + u.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(path, u.data);
        return path;
    }

    private String fileUrl(String path) {
        return baseUrl() + "uploads/" + path;
    }
}
