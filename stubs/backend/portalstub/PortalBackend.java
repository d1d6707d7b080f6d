// Stand-in for the school portal's PHP web backend, which can't be had: an in-process HTTP server on a
// loopback port that implements the app's endpoints (connection/Api.kt) on in-memory data, seeded from
// /portalstub/seed.json. Used by the tests and the start command; written from the app's calls alone.
package portalstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalBackend {

    /** Request key -> stored student column, shared by addStudent.php and editstudent.php. */
    private static final String[][] STUDENT_FIELDS = {
            {"parentId", "parent"}, {"schoolId", "school"}, {"studentName", "studentname"},
            {"fatherName", "fathername"}, {"motherName", "mothername"}, {"classId", "classid"},
            {"sectionId", "sectionid"}, {"studentRoll", "roleno"}, {"address", "address"},
            {"pincode", "pincode"}, {"mobileNo", "mobileno"}, {"DOB", "dob"}};

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, List<Map<String, String>>> db = new HashMap<>();
    /** Uploaded files by their path under /uploads/, e.g. "student/3f2a.jpg". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    private PortalBackend() {
    }

    /** Loads the seed and starts serving on 127.0.0.1 at a free port. */
    public static PortalBackend start() {
        PortalBackend b = new PortalBackend();
        try (InputStream in = PortalBackend.class.getResourceAsStream("/portalstub/seed.json")) {
            if (in == null) throw new IllegalStateException("/portalstub/seed.json is not on the class path");
            Map<String, List<Map<String, String>>> seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, List<Map<String, String>>>>() { }.getType());
            b.db.putAll(seed);
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/apis/";
    }

    public String imageUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/uploads/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live rows of a table ("schools", "parents", "students", "homework", "comments", "likes", ...). */
    public List<Map<String, String>> rows(String table) {
        return t(table);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                byte[] file = files.get(path.substring("/uploads/".length()));
                String type = URLConnection.guessContentTypeFromName(path);
                if (file == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, type == null ? "application/octet-stream" : type, file);
                return;
            }
            Request r = path.startsWith("/apis/") ? Request.parse(ex) : null;
            Map<String, Object> answer = new LinkedHashMap<>();
            try {
                Object data = r == null ? null : call(path.substring("/apis/".length()), r);
                if (data == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                answer.put("status", 1);
                answer.put("message", data instanceof String ? data : "Success");
                answer.put("data", data);
            } catch (Fail f) {
                answer.put("status", 0);
                answer.put("message", f.getMessage());
                answer.put("data", f.getMessage());
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs one endpoint: a String answer is a message, anything else is the data; null = unknown path. */
    private Object call(String name, Request r) {
        Map<String, String> p = r.params;
        switch (name) {
            case "signUpParents.php": {
                String school = req(p, "schoolId"), mobile = req(p, "mobileNo"), password = req(p, "password");
                one("schools", "id", school, "school");
                if (!where("parents", "school", school, "mobileno", mobile).isEmpty())
                    throw new Fail("This mobile number is already registered");
                insert("parents", "parentid", row("school", school, "mobileno", mobile, "password", password,
                        "deviceid", opt(p, "deviceId"), "status", "Active"));
                return "Registered successfully, please log in";
            }
            case "parentlogin.php": {
                List<Map<String, String>> found = where("parents", "school", req(p, "schoolId"),
                        "mobileno", req(p, "mobileNo"), "password", req(p, "password"));
                if (found.isEmpty()) throw new Fail("Invalid mobile number or password");
                if (p.containsKey("deviceId")) found.get(0).put("deviceid", p.get("deviceId"));
                return pick(found.get(0), "parentid", "school", "status");
            }
            case "login.php": {
                List<Map<String, String>> found = where("schools", "mobileno", req(p, "mobileno"),
                        "password", req(p, "password"));
                if (found.isEmpty()) throw new Fail("Invalid mobile number or password");
                return pick(found.get(0), "id", "schoolname", "mobileno", "schoollogo");
            }
            case "signUpSchool.php": {
                Map<String, String> s = row("schoolname", req(p, "schoolname"), "mobileno", req(p, "mobileno"),
                        "password", req(p, "password"), "address", opt(p, "address"), "district", opt(p, "district"),
                        "state", opt(p, "state"), "pincode", opt(p, "pincode"));
                if (!where("schools", "mobileno", s.get("mobileno")).isEmpty())
                    throw new Fail("This mobile number is already registered");
                s.put("schoollogo", store("schooladmin/", r.anyFile("School logo is required")));
                insert("schools", "id", s);
                return "School registered successfully, please log in";
            }
            case "changepass.php": {
                Map<String, String> parent = one("parents", "parentid", req(p, "parentid"), "parent");
                if (!parent.get("password").equals(req(p, "oldpass"))) throw new Fail("Old password is incorrect");
                parent.put("password", req(p, "newpass"));
                return "Password changed successfully";
            }
            case "classList.php":
                return list(where("classes", "school", req(p, "schoolId")), "classid", "classname");
            case "sectionList.php":
                return list(where("sections", "classid", req(p, "classId")), "sectionid", "sectionname");
            case "getStates.php":
                return list(t("states"), "stateid", "statename");
            case "getDistricts.php":
                return list(where("districts", "stateid", req(p, "stateId")), "districtid", "districtname");
            case "addStudent.php": {
                for (String k : new String[]{"parentId", "schoolId", "studentName", "classId", "sectionId"}) req(p, k);
                one("parents", "parentid", p.get("parentId"), "parent");
                checkClass(p.get("schoolId"), p.get("classId"), p.get("sectionId"));
                Map<String, String> s = new LinkedHashMap<>();
                for (String[] f : STUDENT_FIELDS) s.put(f[1], opt(p, f[0]));
                s.put("photo", store("student/", r.anyFile("Student photo is required")));
                s.put("status", "Active");
                insert("students", "studentid", s);
                return "Student added successfully";
            }
            case "editstudent.php": {
                Map<String, String> s = one("students", "studentid", req(p, "studentId"), "student");
                Map<String, String> changed = new LinkedHashMap<>(s);
                for (String[] f : STUDENT_FIELDS) if (p.containsKey(f[0])) changed.put(f[1], p.get(f[0]));
                checkClass(changed.get("school"), changed.get("classid"), changed.get("sectionid"));
                if (!r.files.isEmpty()) changed.put("photo", store("student/", r.anyFile(null)));
                s.putAll(changed);
                return "Student updated successfully";
            }
            case "studentDetails.php": {
                List<Object> out = new ArrayList<>();
                for (Map<String, String> s : where("students", "classid", req(p, "classId"),
                        "sectionid", req(p, "sectionId"))) out.add(student(s));
                return out;
            }
            case "getStudentDetails.php": {
                List<Object> out = new ArrayList<>();
                for (Map<String, String> s : where("students", "parent", req(p, "parentId"))) out.add(student(s));
                return out;
            }
            case "changeStatus.php": {
                List<Map<String, String>> found = where("students", "studentid", req(p, "studentId"),
                        "classid", req(p, "classId"), "sectionid", req(p, "sectionId"));
                if (found.isEmpty()) throw new Fail("Unknown student in this class and section");
                String status = req(p, "status");
                if (!status.equals("Active") && !status.equals("Inactive"))
                    throw new Fail("status must be Active or Inactive");
                found.get(0).put("status", status);
                return "Status changed to " + status;
            }
            case "addHomeWork.php": {
                String title = req(p, "homeworktitle"), school = req(p, "schoolId");
                String classId = req(p, "classId"), sectionId = req(p, "sectionId");
                checkClass(school, classId, sectionId);
                Upload doc = r.anyFile("A document is required");
                String file = store("homework/", doc);
                files.put("homework/thumb/" + file, doc.bytes);
                insert("homework", "homeworkid", row("homeworktitle", title, "school", school, "classid", classId,
                        "sectionid", sectionId, "homeworkdate", today(), "document", file, "document_thumbnail", file));
                return "Homework added successfully";
            }
            case "homeWorkDetailsSchool.php": {
                List<Object> out = new ArrayList<>();
                for (Map<String, String> h : where("homework", "school", req(p, "schoolId"),
                        "classid", req(p, "classId"), "sectionid", req(p, "sectionId"))) out.add(homework(h));
                return out;
            }
            case "homeWorkDetailsParents.php": {
                String parent = req(p, "parentId"), school = req(p, "schoolId");
                List<Object> out = new ArrayList<>();
                for (Map<String, String> s : where("students", "parent", parent, "school", school)) {
                    for (Map<String, String> h : where("homework", "school", school,
                            "classid", s.get("classid"), "sectionid", s.get("sectionid"))) {
                        String id = h.get("homeworkid");
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("hw", homework(h));
                        m.put("islike", where("likes", "homework", id, "parent", parent).isEmpty() ? 0 : 1);
                        m.put("studentid", s.get("studentid"));
                        m.put("studentname", s.get("studentname"));
                        m.put("photo", s.get("photo"));
                        counts(m, id);
                        out.add(m);
                    }
                }
                return out;
            }
            case "likeHomeWork.php": {
                // One like per parent and homework: liking again changes nothing and still answers OK,
                // so the app keeps its liked icon (a failure would make it show "not liked").
                String hw = req(p, "homeworkId"), parent = req(p, "parentId");
                one("homework", "homeworkid", hw, "homework");
                one("parents", "parentid", parent, "parent");
                if (!where("likes", "homework", hw, "parent", parent).isEmpty()) return "Already liked";
                insert("likes", "likeid", row("homework", hw, "parent", parent, "school", opt(p, "schoolId"),
                        "student", opt(p, "studentId")));
                return "Liked";
            }
            case "homeWorkcomment.php": {
                String hw = req(p, "homeworkId"), parent = req(p, "parentId"), student = req(p, "studentId");
                if (opt(p, "comment").trim().isEmpty()) throw new Fail("Please write a comment");
                one("homework", "homeworkid", hw, "homework");
                if (where("students", "studentid", student, "parent", parent).isEmpty())
                    throw new Fail("Unknown student of this parent");
                insert("comments", "commentid", row("comments", p.get("comment"), "school", opt(p, "schoolId"),
                        "parent", parent, "student", student, "homework", hw, "date", today()));
                return "Comment added";
            }
            case "getCommentList.php":
                return comments(where("comments", "homework", req(p, "homeworkId")));
            case "getComment.php":
                return comments(where("comments", "homework", req(p, "homeworkId"), "parent", req(p, "parentsId")));
            case "addAnnouncement.php": {
                String school = req(p, "school"), classId = req(p, "class"), sectionId = req(p, "section");
                checkClass(school, classId, sectionId);
                insert("announcements", "announcementid", row("school", school, "classid", classId,
                        "sectionid", sectionId, "title", req(p, "announcementtitle"),
                        "description", opt(p, "description"), "announcementdate", req(p, "announcementdate")));
                return "Announcement added successfully";
            }
            case "getAnnouncement.php":
                return announcements(where("announcements", "school", req(p, "school")));
            case "getAnnouncementParent.php": {
                List<Map<String, String>> students = where("students", "parent", req(p, "parent"));
                List<Map<String, String>> chosen = new ArrayList<>();
                for (Map<String, String> a : where("announcements", "school", req(p, "school")))
                    if (inClassOf(a, students) != null) chosen.add(a);
                return announcements(chosen);
            }
            case "getNotice.php": {
                List<Map<String, String>> students = where("students", "parent", req(p, "parent"));
                List<Object> out = new ArrayList<>();
                for (Map<String, String> n : where("notices", "school", req(p, "school"))) {
                    for (Map<String, String> s : students) {
                        if (!n.get("classid").equals(s.get("classid")) || !n.get("sectionid").equals(s.get("sectionid")))
                            continue;
                        Map<String, Object> m = pick(n, "description", "noticedate");
                        m.put("classname", field("classes", "classid", n.get("classid"), "classname"));
                        m.put("studentname", s.get("studentname"));
                        out.add(m);
                    }
                }
                return out;
            }
            case "getHelpList.php":
                return list(where("help", "school", req(p, "schoolId")), "title", "description", "sdate");
            case "getEvents.php":
                return list(where("events", "school", req(p, "schoolId")), "eventstitle", "eventsdate", "description");
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- answers

    private Map<String, Object> student(Map<String, String> s) {
        Map<String, Object> m = new LinkedHashMap<String, Object>(s);
        m.put("classname", field("classes", "classid", s.get("classid"), "classname"));
        m.put("sectionname", field("sections", "sectionid", s.get("sectionid"), "sectionname"));
        return m;
    }

    private Map<String, Object> homework(Map<String, String> h) {
        Map<String, Object> m = pick(h, "homeworkid", "homeworktitle", "homeworkdate", "document", "document_thumbnail");
        counts(m, h.get("homeworkid"));
        return m;
    }

    /** totalcomment, totallike and the newest comment (or null) of a homework. */
    private void counts(Map<String, Object> m, String homeworkId) {
        List<Map<String, String>> cs = where("comments", "homework", homeworkId);
        m.put("totalcomment", String.valueOf(cs.size()));
        m.put("totallike", String.valueOf(where("likes", "homework", homeworkId).size()));
        m.put("comentDetails", cs.isEmpty() ? null : comment(cs.get(cs.size() - 1)));
    }

    private Map<String, Object> comment(Map<String, String> c) {
        Map<String, Object> m = pick(c, "comments", "school", "parent", "student", "homework", "date");
        m.put("studentname", field("students", "studentid", c.get("student"), "studentname"));
        m.put("photo", field("students", "studentid", c.get("student"), "photo"));
        return m;
    }

    private List<Object> comments(List<Map<String, String>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> c : rows) out.add(comment(c));
        return out;
    }

    private List<Object> announcements(List<Map<String, String>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> a : rows) {
            Map<String, Object> m = pick(a, "title", "description", "announcementdate");
            m.put("class", field("classes", "classid", a.get("classid"), "classname"));
            out.add(m);
        }
        return out;
    }

    /** The first of the students in the row's class and section, or null. */
    private static Map<String, String> inClassOf(Map<String, String> row, List<Map<String, String>> students) {
        for (Map<String, String> s : students)
            if (row.get("classid").equals(s.get("classid")) && row.get("sectionid").equals(s.get("sectionid"))) return s;
        return null;
    }

    // ---------------------------------------------------------------- data

    private List<Map<String, String>> t(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<Map<String, String>>());
    }

    /** Rows whose columns equal the given key/value pairs. */
    private List<Map<String, String>> where(String table, String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        next:
        for (Map<String, String> row : t(table)) {
            for (int i = 0; i < kv.length; i += 2) if (!kv[i + 1].equals(row.get(kv[i]))) continue next;
            out.add(row);
        }
        return out;
    }

    private Map<String, String> one(String table, String key, String value, String what) {
        List<Map<String, String>> found = where(table, key, value);
        if (found.isEmpty()) throw new Fail("Unknown " + what + " " + value);
        return found.get(0);
    }

    private String field(String table, String key, String value, String column) {
        List<Map<String, String>> found = where(table, key, value == null ? "" : value);
        return found.isEmpty() ? "" : found.get(0).get(column);
    }

    /** Adds the row with the next free numeric id under idKey. */
    private void insert(String table, String idKey, Map<String, String> row) {
        int max = 0;
        for (Map<String, String> r : t(table)) max = Math.max(max, Integer.parseInt(r.get(idKey)));
        Map<String, String> withId = new LinkedHashMap<>();
        withId.put(idKey, String.valueOf(max + 1));
        withId.putAll(row);
        t(table).add(withId);
    }

    /** The class must be the school's and the section the class's. */
    private void checkClass(String school, String classId, String sectionId) {
        if (!school.equals(one("classes", "classid", classId, "class").get("school")))
            throw new Fail("Class " + classId + " is not a class of school " + school);
        if (!classId.equals(one("sections", "sectionid", sectionId, "section").get("classid")))
            throw new Fail("Section " + sectionId + " is not a section of class " + classId);
    }

    /** Keeps an upload under dir with a new unique name and returns that name. */
    private String store(String dir, Upload u) {
        int dot = u.filename.lastIndexOf('.');
        String name = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? u.filename.substring(dot) : "");
        files.put(dir + name, u.bytes);
        return name;
    }

    private static String today() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> pick(Map<String, String> row, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, row.get(k));
        return m;
    }

    private static List<Object> list(List<Map<String, String>> rows, String... keys) {
        List<Object> out = new ArrayList<>();
        for (Map<String, String> r : rows) out.add(pick(r, keys));
        return out;
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail(key + " is required");
        return v;
    }

    private static String opt(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    /** A failed call: answered with status 0 and this message. */
    private static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- request parsing

    private static final class Upload {
        final String filename;
        final byte[] bytes;

        Upload(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** The keys of the query string and of a form-urlencoded or multipart body, and the file parts. */
    private static final class Request {
        final Map<String, String> params = new HashMap<>();
        final Map<String, Upload> files = new LinkedHashMap<>();

        Upload anyFile(String missing) {
            if (files.isEmpty()) throw new Fail(missing);
            return files.values().iterator().next();
        }

        static Request parse(HttpExchange ex) throws IOException {
            Request r = new Request();
            r.form(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
            if (type != null && type.toLowerCase().startsWith("multipart/form-data") && b.find()) r.multipart(body, b.group(1));
            else r.form(new String(body, StandardCharsets.UTF_8));
            return r;
        }

        private void form(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                if (!k.isEmpty()) params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }

        /** Parts sit between "--boundary" lines; each has headers, a blank line, then its bytes. */
        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, blank, start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attr(head, "name"), filename = attr(head, "filename");
                if (name != null && filename != null) files.put(name, new Upload(filename, content));
                else if (name != null) params.put(name, new String(content, StandardCharsets.UTF_8));
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
