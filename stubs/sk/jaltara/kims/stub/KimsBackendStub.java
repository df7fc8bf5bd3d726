/*
 * Stands in for the app's backend in tests. A small HTTP server on 127.0.0.1 (free port) that
 * answers the calls the app makes (ApplicationConstants.Backend, the methodology download and the
 * update check) and keeps the users, records and uploaded files it receives in memory while it
 * runs. Codelists come from stubs/data/<Name>.json, e.g. stubs/data/TaxonList.json.
 *
 * POST JSON endpoints reply {"IsOk", "StatusMessage", "Result", "TotalCount"}, without "Result"
 * when there is none (a refusal):
 *   Proceed/Registration, Proceed/Authentificate, Proceed/TaxonList, HabitatList,
 *   ZoologicalOccurenceCharacteristicList, TmlList, LayerList, TaxonomyList, Settings/MediaSize,
 *   Proceed/OccurenceRecordInsert, Proceed/MonitoringRecordInsert, Proceed/TransformPoint.
 * POST multipart: Proceed/UploadImage, UploadVideo, UploadSound (fields UserName, Password, ID, File).
 * GET: files/methodology (attachment), update/info.json, update/app.apk.
 */
package sk.jaltara.kims.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class KimsBackendStub {

    public enum MediaKind { IMAGE, VIDEO, SOUND }

    public static final class User {
        public final int id;
        public final String userName, password, firstName, lastName, email;

        User(int id, String userName, String password, String firstName, String lastName, String email) {
            this.id = id;
            this.userName = userName;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }
    }

    public static final class StoredFile {
        public final String name;
        public final byte[] bytes;

        StoredFile(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static final String[] CODELISTS = { "TaxonList", "HabitatList",
            "ZoologicalOccurenceCharacteristicList", "TmlList", "LayerList", "TaxonomyList" };
    /** Replaced in data files by baseUrl() at reply time. */
    private static final String BASE_URL_MARK = "@BASE_URL@";
    /** S-JTSK / Krovak East North (code 102067): negative easting and northing in metres. */
    private static final String KROVAK_EAST_NORTH = "+proj=krovak +lat_0=49.5 +lon_0=24.83333333333333"
            + " +alpha=30.28813972222222 +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel +towgs84=589,76,480,0,0,0,0 +units=m +no_defs";

    private static KimsBackendStub shared;

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final Map<String, String> codelists = new HashMap<>();
    private final Map<Integer, CoordinateReferenceSystem> crs = new HashMap<>();

    private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case user name
    private final Map<Integer, JsonObject> occurrenceRecords = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> monitoringRecords = new LinkedHashMap<>();
    private final Map<Integer, Integer> recordOwners = new HashMap<>();
    private final Map<Integer, Map<MediaKind, List<StoredFile>>> files = new HashMap<>();
    private final Map<MediaKind, long[]> mediaSizes = new EnumMap<>(MediaKind.class);
    private int nextUserId = 1;
    private int nextRecordId = 1001;
    private int versionCode = 2;
    private String versionName = "1.1";
    private byte[] apk = "stand-in apk".getBytes(StandardCharsets.UTF_8);
    private String methodologyName = "Metodika zberu.pdf";
    private byte[] methodology = "%PDF-1.4\n% stand-in methodology\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    public static synchronized KimsBackendStub shared() {
        if (shared == null) {
            try {
                shared = new KimsBackendStub();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return shared;
    }

    private KimsBackendStub() throws IOException {
        for (String name : CODELISTS) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(
                    new File("stubs/data/" + name + ".json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            codelists.put(name, gson.toJson(file.getAsJsonArray("entries")));
        }
        CRSFactory factory = new CRSFactory();
        crs.put(4326, factory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs"));
        crs.put(102067, factory.createFromParameters("S-JTSK Krovak East North", KROVAK_EAST_NORTH));
        mediaSizes.put(MediaKind.IMAGE, new long[] { 0, 5 * 1024 });
        mediaSizes.put(MediaKind.VIDEO, new long[] { 0, 50 * 1024 });
        mediaSizes.put(MediaKind.SOUND, new long[] { 0, 10 * 1024 });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kims-backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ------------------------------------------------------------------ public API for tests

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String updateUrl() {
        return baseUrl() + "update/info.json";
    }

    public String methodologyUrl() {
        return baseUrl() + "files/methodology";
    }

    /** Writes dir/kims.conf pointing the app at this server. */
    public void writeKimsConf(File dir) {
        dir.mkdirs();
        String conf = "# stands in for the app's backend: written by KimsBackendStub\n"
                + "protocol=http\nhost=127.0.0.1\nport=" + server.getAddress().getPort() + "\nurl=\n"
                + "updateUrl=" + updateUrl() + "\n";
        try {
            Files.write(new File(dir, "kims.conf").toPath(), conf.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized int addUser(String userName, String password) {
        return register(userName, password, null, null, null).id;
    }

    /** The user with that name (case-insensitive), or null. */
    public synchronized User user(String userName) {
        return userName == null ? null : users.get(userName.toLowerCase());
    }

    /** Data objects of stored occurrence records, by the id the server gave them. */
    public synchronized Map<Integer, JsonObject> occurrenceRecords() {
        return copy(occurrenceRecords);
    }

    public synchronized Map<Integer, JsonObject> monitoringRecords() {
        return copy(monitoringRecords);
    }

    public synchronized List<StoredFile> files(int recordId, MediaKind kind) {
        return new ArrayList<>(files.getOrDefault(recordId, new EnumMap<>(MediaKind.class))
                .getOrDefault(kind, new ArrayList<>()));
    }

    /** Limits in kB that Settings/MediaSize reports for the kind. */
    public synchronized void setMediaSize(MediaKind kind, long minKb, long maxKb) {
        mediaSizes.put(kind, new long[] { minKb, maxKb });
    }

    public synchronized void setUpdateInfo(int versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apk = apk.clone();
    }

    /** Name sent in Content-Disposition and the bytes of the methodology file. */
    public synchronized void setMethodologyFile(String name, byte[] bytes) {
        this.methodologyName = name;
        this.methodology = bytes.clone();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("Proceed/") && codelists.containsKey(path.substring("Proceed/".length()))) {
                sendJson(ex, codelist(path.substring("Proceed/".length()), body(ex)));
                return;
            }
            switch (path) {
                case "Proceed/Registration": sendJson(ex, registration(body(ex))); break;
                case "Proceed/Authentificate": sendJson(ex, authenticate(body(ex))); break;
                case "Settings/MediaSize": body(ex); sendJson(ex, mediaSize()); break;
                case "Proceed/OccurenceRecordInsert": sendJson(ex, insert(body(ex), occurrenceRecords)); break;
                case "Proceed/MonitoringRecordInsert": sendJson(ex, insert(body(ex), monitoringRecords)); break;
                case "Proceed/TransformPoint": sendJson(ex, transform(body(ex))); break;
                case "Proceed/UploadImage": sendJson(ex, upload(ex, MediaKind.IMAGE)); break;
                case "Proceed/UploadVideo": sendJson(ex, upload(ex, MediaKind.VIDEO)); break;
                case "Proceed/UploadSound": sendJson(ex, upload(ex, MediaKind.SOUND)); break;
                case "files/methodology":
                    synchronized (this) {
                        requireGet(ex);
                        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + methodologyName + "\"");
                        send(ex, 200, "application/pdf", methodology);
                    }
                    break;
                case "update/info.json": requireGet(ex); sendJson(ex, updateInfo()); break;
                case "update/app.apk":
                    requireGet(ex);
                    send(ex, 200, "application/vnd.android.package-archive", apk());
                    break;
                default: throw new Failure(404, "no such endpoint: " + path);
            }
        } catch (Failure f) {
            send(ex, f.status, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void requireGet(HttpExchange ex) {
        if (!"GET".equals(ex.getRequestMethod())) {
            throw new Failure(405, "GET expected");
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Failure(405, "POST expected");
        }
        try {
            return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "body is not a JSON object");
        }
    }

    private void sendJson(HttpExchange ex, JsonObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject reply(boolean ok, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("IsOk", ok);
        o.addProperty("StatusMessage", message);
        if (result != null) {
            o.add("Result", result);
        }
        o.addProperty("TotalCount", result instanceof JsonArray ? ((JsonArray) result).size() : result == null ? 0 : 1);
        return o;
    }

    // ------------------------------------------------------------------ endpoints

    private static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The user whose {UserName, Password} is under "User" in the request, or null. */
    private User credentials(JsonObject request) {
        JsonElement login = request.get("User");
        if (login == null || !login.isJsonObject()) {
            return null;
        }
        User u = user(text(login.getAsJsonObject(), "UserName"));
        String password = text(login.getAsJsonObject(), "Password");
        return u != null && u.password.equals(password) ? u : null;
    }

    private User register(String userName, String password, String firstName, String lastName, String email) {
        if (userName == null || userName.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("user name and password are required");
        }
        if (users.containsKey(userName.toLowerCase())) {
            throw new IllegalStateException("user name is taken: " + userName);
        }
        User u = new User(nextUserId++, userName, password, firstName, lastName, email);
        users.put(userName.toLowerCase(), u);
        return u;
    }

    private synchronized JsonObject registration(JsonObject r) {
        User u;
        try {
            u = register(text(r, "UserName"), text(r, "Password"), text(r, "FirstName"), text(r, "LastName"), text(r, "Email"));
        } catch (IllegalArgumentException | IllegalStateException e) {
            return reply(false, e.getMessage(), null);
        }
        JsonObject result = new JsonObject();
        result.addProperty("UserID", u.id);
        result.addProperty("UserName", u.userName);
        result.addProperty("FirstName", u.firstName);
        result.addProperty("LastName", u.lastName);
        result.addProperty("Email", u.email);
        result.addProperty("Status", "Active");
        return reply(true, "User registered", result);
    }

    private synchronized JsonObject authenticate(JsonObject r) {
        User u = credentials(r);
        return u == null ? reply(false, "Wrong user name or password", null) : reply(true, "OK", gson.toJsonTree(u.id));
    }

    private synchronized JsonObject codelist(String name, JsonObject r) {
        if (credentials(r) == null) {
            return reply(false, "Wrong user name or password", new JsonArray());
        }
        return reply(true, "OK", JsonParser.parseString(codelists.get(name).replace(BASE_URL_MARK, baseUrl())));
    }

    private synchronized JsonObject mediaSize() {
        JsonObject result = new JsonObject();
        String[] keys = { "Image", "Video", "Sound" };
        for (MediaKind kind : MediaKind.values()) {
            JsonObject limits = new JsonObject();
            limits.addProperty("Min", mediaSizes.get(kind)[0]);
            limits.addProperty("Max", mediaSizes.get(kind)[1]);
            result.add(keys[kind.ordinal()], limits);
        }
        return reply(true, "OK", result);
    }

    private synchronized JsonObject insert(JsonObject r, Map<Integer, JsonObject> store) {
        User u = credentials(r);
        if (u == null) {
            return reply(false, "Wrong user name or password", null);
        }
        if (r.get("Data") == null || !r.get("Data").isJsonObject()) {
            return reply(false, "Data object is missing", null);
        }
        int id = nextRecordId++;
        store.put(id, r.getAsJsonObject("Data").deepCopy());
        recordOwners.put(id, u.id);
        return reply(true, "Record stored", gson.toJsonTree(id));
    }

    private JsonObject transform(JsonObject r) {
        if (credentials(r) == null) {
            return reply(false, "Wrong user name or password", null);
        }
        int in, out;
        double x, y;
        try {
            in = r.get("EPSG_In").getAsInt();
            out = r.get("EPSG_Out").getAsInt();
            x = r.get("X").getAsDouble();
            y = r.get("Y").getAsDouble();
        } catch (RuntimeException e) {
            return reply(false, "X, Y, EPSG_In and EPSG_Out are required", null);
        }
        if (!crs.containsKey(in) || !crs.containsKey(out)) {
            return reply(false, "Unsupported EPSG code", null);
        }
        // The app sends a 4326 point as X = latitude, Y = longitude, and reads a 4326 result as
        // OutX = longitude, OutY = latitude (Wgs84.parseJson). 102067 is X = east, Y = north.
        ProjCoordinate source = in == 4326 ? new ProjCoordinate(y, x) : new ProjCoordinate(x, y);
        ProjCoordinate target = new ProjCoordinate();
        new CoordinateTransformFactory().createTransform(crs.get(in), crs.get(out)).transform(source, target);
        JsonObject result = new JsonObject();
        result.addProperty("OutX", target.x);
        result.addProperty("OutY", target.y);
        return reply(true, "OK", result);
    }

    private JsonObject upload(HttpExchange ex, MediaKind kind) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            throw new Failure(405, "POST expected");
        }
        Map<String, Multipart.Part> parts;
        try {
            parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        } catch (IllegalArgumentException e) {
            throw new Failure(400, e.getMessage());
        }
        Multipart.Part file = parts.get("File");
        if (file == null || file.fileName == null || !parts.containsKey("ID")
                || !parts.containsKey("UserName") || !parts.containsKey("Password")) {
            throw new Failure(400, "fields UserName, Password, ID and File are required");
        }
        synchronized (this) {
            User u = user(parts.get("UserName").text());
            if (u == null || !u.password.equals(parts.get("Password").text())) {
                throw new Failure(401, "Wrong user name or password");
            }
            Integer id;
            try {
                id = Integer.valueOf(parts.get("ID").text().trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "ID is not a number");
            }
            if (!recordOwners.containsKey(id)) {
                throw new Failure(404, "No record " + id);
            }
            if (recordOwners.get(id) != u.id) {
                throw new Failure(403, "Record " + id + " belongs to another user");
            }
            files.computeIfAbsent(id, k -> new EnumMap<>(MediaKind.class))
                    .computeIfAbsent(kind, k -> new ArrayList<>()).add(new StoredFile(file.fileName, file.bytes));
            return reply(true, "File stored", gson.toJsonTree(file.fileName));
        }
    }

    private synchronized JsonObject updateInfo() {
        JsonObject o = new JsonObject();
        o.addProperty("versionCode", versionCode);
        o.addProperty("versionName", versionName);
        o.addProperty("apkUrl", baseUrl() + "update/app.apk");
        o.addProperty("releaseNotes", "Opravy chýb a zlepšenia.");
        return o;
    }

    private synchronized byte[] apk() {
        return apk;
    }

    private static Map<Integer, JsonObject> copy(Map<Integer, JsonObject> records) {
        Map<Integer, JsonObject> result = new LinkedHashMap<>();
        records.forEach((id, data) -> result.put(id, data.deepCopy()));
        return result;
    }
}
