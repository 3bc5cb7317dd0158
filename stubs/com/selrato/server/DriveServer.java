/*
 * Any bearer token handed to addUser is accepted, without the expiry and scope checks the service
 * makes on OAuth tokens, and all files, contents and permissions live only as long as this object.
 */
package com.selrato.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive (API v2), which GoogleDrive (com.selrato.webapi.service) reaches through
 * the Drive client library when the system property "tenmate.drive_root_url" points at it. It
 * serves, on the loopback address only, the calls the app makes, keeping files, their content and
 * permissions in memory per user as the service does:
 * <ul>
 * <li>{@code GET /drive/v2/about};</li>
 * <li>{@code GET /drive/v2/files?q=...}: the caller's files (owned or shared to the user); the query
 * takes {@code and}, {@code or}, {@code not}, parentheses, {@code title|mimeType|description =, !=,
 * contains 'v'}, {@code trashed|hidden = true|false}, {@code 'ID' in parents} ('root' as well) and
 * {@code 'EMAIL' in owners};</li>
 * <li>{@code POST /drive/v2/files} (metadata only) and {@code POST /upload/drive/v2/files} with
 * uploadType resumable (then {@code PUT} of the content to the session), multipart or media;</li>
 * <li>{@code GET /drive/v2/files/ID} (alt=media: the content), {@code DELETE /drive/v2/files/ID}
 * (owner only; a folder goes with what it holds);</li>
 * <li>{@code GET, POST /drive/v2/files/ID/permissions}.</li>
 * </ul>
 * Requests carry "Authorization: Bearer TOKEN" with a token given to addUser (else 401). With
 * setQuota, uploads beyond the users' quota are refused with 403 storageQuotaExceeded. Errors come
 * in Drive's JSON error form.
 * <p>
 * By hand: {@code java -cp target/classes:GSON_JAR com.selrato.server.DriveServer PORT TOKEN=EMAIL...}
 * (PORT 0: a free one), then run the app with -Dtenmate.drive_root_url=URL as printed.
 */
public class DriveServer {
    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v2/files";
    private static final String UPLOAD = "/upload/drive/v2/files";

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    // token -> email; files by id (in order of creation), their content and permissions
    private final Map<String, String> mUsers = new HashMap<String, String>();
    private final Map<String, JsonObject> mFiles = new LinkedHashMap<String, JsonObject>();
    private final Map<String, byte[]> mContents = new HashMap<String, byte[]>();
    private final Map<String, List<JsonObject>> mPermissions = new HashMap<String, List<JsonObject>>();
    // resumable upload sessions: id -> {metadata, owner, total length, content so far}
    private final Map<String, Object[]> mSessions = new HashMap<String, Object[]>();
    /**
     * One quota holds for every user, where the service gives each account its own; the
     * Long.MAX_VALUE default means no upload is ever refused.
     */
    private long mQuota = Long.MAX_VALUE;

    public DriveServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                synchronized (DriveServer.this) {
                    serve(exchange);
                }
            } catch (DriveError e) {
                JsonObject error = new JsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("domain", e.mDomain);
                item.addProperty("reason", e.mReason);
                item.addProperty("message", e.getMessage());
                JsonArray errors = new JsonArray();
                errors.add(item);
                error.add("errors", errors);
                error.addProperty("code", e.mCode);
                error.addProperty("message", e.getMessage());
                JsonObject body = new JsonObject();
                body.add("error", error);
                send(exchange, e.mCode, body);
            } catch (RuntimeException e) {
                // Any failure other than a DriveError answers 500 with an empty body, not in the
                // JSON error form the service uses for its errors.
                send(exchange, 500, null);
            } finally {
                exchange.close();
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** The root URL of the service, for tenmate.drive_root_url. */
    public String getRootUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** Lets the user of the email in with the access token. */
    public synchronized void addUser(String token, String email) {
        mUsers.put(token, email);
    }

    /** The bytes each user may store; uploads beyond it are refused. */
    public synchronized void setQuota(long bytes) {
        mQuota = bytes;
    }

    /** The files (any user's) the query selects, as the service would list them to their owners. */
    public synchronized List<JsonObject> find(String query) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        Predicate<JsonObject> q = query == null ? f -> true : new Query(query).parse();
        for (JsonObject file : mFiles.values()) {
            if (q.test(file)) result.add(file.deepCopy());
        }
        return result;
    }

    /** The path of titles from the user's root to the file, e.g. "com.selrato.tenmate/public/x". */
    public synchronized String path(String id) {
        JsonObject file = mFiles.get(id);
        if (file == null) return null;
        JsonObject parent = file.getAsJsonArray("parents").get(0).getAsJsonObject();
        String title = file.get("title").getAsString();
        return parent.get("isRoot").getAsBoolean() ? title : path(parent.get("id").getAsString()) + "/" + title;
    }

    public synchronized byte[] content(String id) {
        return mContents.get(id);
    }

    public synchronized List<JsonObject> permissions(String id) {
        return mPermissions.containsKey(id) ? new ArrayList<JsonObject>(mPermissions.get(id)) : null;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange);
        String user = mUsers.get(bearer(exchange));
        if (user == null) throw new DriveError(401, "global", "authError", "Invalid Credentials");

        if (path.equals("/drive/v2/about") && method.equals("GET")) {
            JsonObject about = new JsonObject();
            about.addProperty("kind", "drive#about");
            about.addProperty("name", user);
            about.add("user", owner(user));
            about.addProperty("rootFolderId", rootId(user));
            about.addProperty("permissionId", permissionId(user));
            about.addProperty("quotaBytesTotal", Long.toString(mQuota));
            about.addProperty("quotaBytesUsed", Long.toString(used(user)));
            send(exchange, 200, about);
        } else if (path.equals(FILES) && method.equals("GET")) {
            Predicate<JsonObject> q = params.containsKey("q") ? new Query(params.get("q")).parse() : f -> true;
            JsonArray items = new JsonArray();
            // Every matching file comes back in one list, in creation order; the service's
            // maxResults and pageToken parameters are ignored, and no nextPageToken is given.
            for (JsonObject file : mFiles.values()) {
                if (canList(file, user) && q.test(file)) items.add(file);
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.add("items", items);
            send(exchange, 200, list);
        } else if (path.equals(FILES) && method.equals("POST")) {
            send(exchange, 200, insert(json(body), user, new byte[0]));
        } else if (path.equals(UPLOAD) && method.equals("POST")) {
            upload(exchange, params, body, user);
        } else if (path.equals(UPLOAD) && method.equals("PUT") && mSessions.containsKey(params.get("upload_id"))) {
            resume(exchange, params.get("upload_id"), body);
        } else if (path.startsWith(FILES + "/")) {
            String[] parts = path.substring(FILES.length() + 1).split("/");
            JsonObject file = mFiles.get(parts[0]);
            if (file == null || !canRead(file, user)) {
                throw new DriveError(404, "global", "notFound", "File not found: " + parts[0]);
            }
            if (parts.length == 1 && method.equals("GET")) {
                if ("media".equals(params.get("alt"))) {
                    exchange.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
                    byte[] content = mContents.get(parts[0]);
                    // The whole content is always sent; a Range header, which the service honours
                    // for partial downloads, is ignored.
                    exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                    exchange.getResponseBody().write(content);
                } else {
                    send(exchange, 200, file);
                }
            } else if (parts.length == 1 && method.equals("DELETE")) {
                if (!user.equals(ownerOf(file))) {
                    throw new DriveError(403, "global", "insufficientFilePermissions",
                            "The user does not have sufficient permissions for this file.");
                }
                delete(parts[0]);
                send(exchange, 204, null);
            } else if (parts.length == 2 && parts[1].equals("permissions") && method.equals("GET")) {
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#permissionList");
                list.add("items", mGson.toJsonTree(mPermissions.get(parts[0])));
                send(exchange, 200, list);
            } else if (parts.length == 2 && parts[1].equals("permissions") && method.equals("POST")) {
                if (!user.equals(ownerOf(file))) {
                    throw new DriveError(403, "global", "insufficientFilePermissions",
                            "The user does not have sufficient permissions for this file.");
                }
                send(exchange, 200, addPermission(parts[0], json(body)));
            } else {
                throw new DriveError(404, "global", "notFound", "Not Found");
            }
        } else {
            // Only the routes above are served, so calls the service also has, such as files
            // update, patch, copy, trash and untrash or the children and parents collections,
            // answer 404 here.
            throw new DriveError(404, "global", "notFound", "Not Found");
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> params, byte[] body, String user)
            throws IOException {
        String type = params.get("uploadType");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("resumable".equals(type)) {
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            JsonObject metadata = json(body);
            if (!metadata.has("mimeType") && exchange.getRequestHeaders().containsKey("X-Upload-Content-Type")) {
                metadata.addProperty("mimeType", exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            }
            if (length != null) checkQuota(user, Long.parseLong(length));
            String id = UUID.randomUUID().toString().replace("-", "");
            mSessions.put(id, new Object[] {metadata, user, length == null ? -1L : Long.parseLong(length),
                    new ByteArrayOutputStream()});
            exchange.getResponseHeaders().set("Location", getRootUrl() + UPLOAD.substring(1)
                    + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, null);
        } else if ("multipart".equals(type) && contentType != null && contentType.contains("boundary=")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            List<byte[]> parts = multipart(body, boundary);
            if (parts.size() != 2) throw new DriveError(400, "global", "badContent", "Bad multipart content");
            JsonObject metadata = json(parts.get(0));
            checkQuota(user, parts.get(1).length);
            send(exchange, 200, insert(metadata, user, parts.get(1)));
        } else if ("media".equals(type)) {
            JsonObject metadata = new JsonObject();
            if (contentType != null) metadata.addProperty("mimeType", contentType);
            checkQuota(user, body.length);
            send(exchange, 200, insert(metadata, user, body));
        } else {
            throw new DriveError(400, "global", "invalidParameter", "Invalid value for: uploadType");
        }
    }

    /** A chunk of a resumable upload ("Content-Range: bytes FIRST-LAST/TOTAL" or "bytes *\/TOTAL"). */
    private void resume(HttpExchange exchange, String id, byte[] body) throws IOException {
        Object[] session = mSessions.get(id);
        ByteArrayOutputStream content = (ByteArrayOutputStream) session[3];
        content.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = (Long) session[2];
        if (range != null && !range.endsWith("/*")) total = Long.parseLong(range.substring(range.indexOf('/') + 1));
        if (total >= 0 && content.size() >= total) {
            mSessions.remove(id);
            checkQuota((String) session[1], content.size());
            send(exchange, 200, insert((JsonObject) session[0], (String) session[1], content.toByteArray()));
        } else {
            if (content.size() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (content.size() - 1));
            exchange.sendResponseHeaders(308, -1);
        }
    }

    private JsonObject insert(JsonObject metadata, String user, byte[] content) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        String now = Instant.now().toString();
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("title", metadata.has("title") ? metadata.get("title").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : "application/octet-stream");
        if (metadata.has("description")) file.add("description", metadata.get("description"));
        file.addProperty("createdDate", now);
        file.addProperty("modifiedDate", now);
        JsonObject labels = new JsonObject();
        labels.addProperty("hidden", metadata.has("labels") && metadata.getAsJsonObject("labels").has("hidden")
                && metadata.getAsJsonObject("labels").get("hidden").getAsBoolean());
        // No route here ever sets trashed, so a query asking for trashed = true selects nothing.
        labels.addProperty("trashed", false);
        labels.addProperty("starred", false);
        file.add("labels", labels);
        JsonArray parents = new JsonArray();
        if (metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0) {
            for (JsonElement p : metadata.getAsJsonArray("parents")) {
                String parentId = p.getAsJsonObject().get("id").getAsString();
                JsonObject parentFile = mFiles.get(parentId);
                if (parentId.equals("root") || parentId.equals(rootId(user))) {
                    parents.add(parent(rootId(user), true));
                } else if (parentFile == null || !canRead(parentFile, user)) {
                    throw new DriveError(404, "global", "notFound", "File not found: " + parentId);
                } else {
                    parents.add(parent(parentId, false));
                }
            }
        } else {
            parents.add(parent(rootId(user), true));
        }
        file.add("parents", parents);
        JsonArray owners = new JsonArray();
        owners.add(owner(user));
        file.add("owners", owners);
        file.addProperty("shared", false);
        if (!MIME_FOLDER.equals(file.get("mimeType").getAsString())) {
            file.addProperty("fileSize", Long.toString(content.length));
            file.addProperty("downloadUrl", getRootUrl() + FILES.substring(1) + "/" + id + "?alt=media");
        }
        mFiles.put(id, file);
        mContents.put(id, content);
        List<JsonObject> permissions = new ArrayList<JsonObject>();
        permissions.add(permission(permissionId(user), "user", "owner", user));
        mPermissions.put(id, permissions);
        return file;
    }

    private JsonObject addPermission(String fileId, JsonObject request) {
        String type = request.has("type") ? request.get("type").getAsString() : "";
        String role = request.has("role") ? request.get("role").getAsString() : "";
        String value = request.has("value") ? request.get("value").getAsString() : "";
        if (!Arrays.asList("user", "group", "domain", "anyone").contains(type)) {
            throw new DriveError(400, "global", "invalid", "Invalid permission type specified");
        }
        if (!Arrays.asList("reader", "writer", "owner").contains(role)) {
            throw new DriveError(400, "global", "invalid", "Invalid permission role specified");
        }
        if (!type.equals("anyone") && !value.contains(type.equals("domain") ? "." : "@")) {
            throw new DriveError(400, "global", "invalid", "Permission value field required");
        }
        boolean withLink = request.has("withLink") && request.get("withLink").getAsBoolean();
        String id = type.equals("anyone") ? (withLink ? "anyoneWithLink" : "anyone")
                : type.equals("domain") ? value : permissionId(value);
        JsonObject permission = permission(id, type, role, type.equals("anyone") ? null : value);
        if (withLink) permission.addProperty("withLink", true);
        if (request.has("additionalRoles")) permission.add("additionalRoles", request.get("additionalRoles"));
        List<JsonObject> permissions = mPermissions.get(fileId);
        for (int i = 0; i < permissions.size(); i++) {
            if (permissions.get(i).get("id").getAsString().equals(id)) permissions.remove(i--);
        }
        permissions.add(permission);
        mFiles.get(fileId).addProperty("shared", true);
        return permission;
    }

    private void delete(String id) {
        for (JsonObject child : new ArrayList<JsonObject>(mFiles.values())) {
            for (JsonElement p : child.getAsJsonArray("parents")) {
                if (p.getAsJsonObject().get("id").getAsString().equals(id)) {
                    delete(child.get("id").getAsString());
                    break;
                }
            }
        }
        mFiles.remove(id);
        mContents.remove(id);
        mPermissions.remove(id);
    }

    private void checkQuota(String user, long length) {
        if (used(user) + length > mQuota) {
            throw new DriveError(403, "usageLimits", "storageQuotaExceeded",
                    "The user's Drive storage quota has been exceeded.");
        }
    }

    private long used(String user) {
        long used = 0;
        for (Map.Entry<String, JsonObject> e : mFiles.entrySet()) {
            if (user.equals(ownerOf(e.getValue()))) used += mContents.get(e.getKey()).length;
        }
        return used;
    }

    private static String ownerOf(JsonObject file) {
        return file.getAsJsonArray("owners").get(0).getAsJsonObject().get("emailAddress").getAsString();
    }

    // Listed: owned by the user or shared to the user's address.
    private boolean canList(JsonObject file, String user) {
        for (JsonObject p : mPermissions.get(file.get("id").getAsString())) {
            if (p.has("emailAddress") && p.get("emailAddress").getAsString().equals(user)) return true;
        }
        return false;
    }

    // Read: listed, or open to anyone.
    private boolean canRead(JsonObject file, String user) {
        if (canList(file, user)) return true;
        for (JsonObject p : mPermissions.get(file.get("id").getAsString())) {
            if (p.get("type").getAsString().equals("anyone")) return true;
        }
        return false;
    }

    private static String permissionId(String email) {
        return Integer.toUnsignedString(email.toLowerCase().hashCode());
    }

    private static String rootId(String email) {
        return "root" + permissionId(email);
    }

    private static JsonObject owner(String email) {
        JsonObject user = new JsonObject();
        user.addProperty("kind", "drive#user");
        user.addProperty("displayName", email.substring(0, Math.max(0, email.indexOf('@'))));
        user.addProperty("emailAddress", email);
        user.addProperty("permissionId", permissionId(email));
        user.addProperty("isAuthenticatedUser", true);
        return user;
    }

    private static JsonObject parent(String id, boolean isRoot) {
        JsonObject parent = new JsonObject();
        parent.addProperty("kind", "drive#parentReference");
        parent.addProperty("id", id);
        parent.addProperty("isRoot", isRoot);
        return parent;
    }

    private static JsonObject permission(String id, String type, String role, String email) {
        JsonObject permission = new JsonObject();
        permission.addProperty("kind", "drive#permission");
        permission.addProperty("id", id);
        permission.addProperty("type", type);
        permission.addProperty("role", role);
        if (email != null) permission.addProperty("emailAddress", email);
        return permission;
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "global", "parseError", "Parse Error");
        }
    }

    /** The bodies of the parts of a multipart/related content. */
    private static List<byte[]> multipart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<byte[]>();
        String[] pieces = text.split("\r?\n?--" + Pattern.quote(boundary));
        for (String piece : pieces) {
            int start = piece.indexOf("\r\n\r\n");
            if (piece.startsWith("--") || start < 0) continue;
            parts.add(piece.substring(start + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : mGson.toJson(body).getBytes(StandardCharsets.UTF_8);
        if (body != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** An error answer of the service. */
    private static class DriveError extends RuntimeException {
        final int mCode;
        final String mDomain;
        final String mReason;

        DriveError(int code, String domain, String reason, String message) {
            super(message);
            mCode = code;
            mDomain = domain;
            mReason = reason;
        }
    }

    /** A files.list query, read into a test of the file's fields. */
    private static class Query {
        private final List<String> mTokens = new ArrayList<String>();
        private int mPos;

        Query(String q) {
            Matcher m = Pattern
                    .compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|[=()]|[^\\s=!()']+)").matcher(q);
            int end = 0;
            while (m.find() && m.start() == end) {
                mTokens.add(m.group(1));
                end = m.end();
            }
            if (q.substring(end).trim().length() > 0) throw invalid();
        }

        Predicate<JsonObject> parse() {
            Predicate<JsonObject> p = or();
            if (mPos != mTokens.size()) throw invalid();
            return p;
        }

        private Predicate<JsonObject> or() {
            Predicate<JsonObject> p = and();
            while (accept("or")) p = p.or(and());
            return p;
        }

        private Predicate<JsonObject> and() {
            Predicate<JsonObject> p = not();
            while (accept("and")) p = p.and(not());
            return p;
        }

        private Predicate<JsonObject> not() {
            if (accept("not")) return not().negate();
            if (accept("(")) {
                Predicate<JsonObject> p = or();
                if (!accept(")")) throw invalid();
                return p;
            }
            String left = next();
            if (left.startsWith("'")) {
                final String value = unquote(left);
                if (!accept("in")) throw invalid();
                String field = next();
                if (field.equals("parents")) {
                    return f -> {
                        for (JsonElement e : f.getAsJsonArray("parents")) {
                            JsonObject parent = e.getAsJsonObject();
                            if (parent.get("id").getAsString().equals(value)
                                    || value.equals("root") && parent.get("isRoot").getAsBoolean()) return true;
                        }
                        return false;
                    };
                } else if (field.equals("owners")) {
                    return f -> ownerOf(f).equalsIgnoreCase(value);
                }
                throw invalid();
            }
            final String op = next();
            final String right = next();
            if (left.equals("trashed") || left.equals("hidden")) {
                if (!op.equals("=") && !op.equals("!=") || !right.matches("true|false")) throw invalid();
                final boolean want = Boolean.parseBoolean(right) == op.equals("=");
                return f -> f.getAsJsonObject("labels").get(left).getAsBoolean() == want;
            }
            // Only title, mimeType and description take string comparisons; other fields the
            // service lets a query test, such as modifiedDate, starred, sharedWithMe or fullText,
            // give 400 invalid here.
            if (!Arrays.asList("title", "mimeType", "description").contains(left) || !right.startsWith("'")) {
                throw invalid();
            }
            final String value = unquote(right);
            if (op.equals("contains")) {
                return f -> f.has(left) && f.get(left).getAsString().contains(value);
            } else if (op.equals("=") || op.equals("!=")) {
                return f -> (f.has(left) && f.get(left).getAsString().equals(value)) == op.equals("=");
            }
            throw invalid();
        }

        private boolean accept(String token) {
            if (mPos < mTokens.size() && mTokens.get(mPos).equals(token)) {
                mPos++;
                return true;
            }
            return false;
        }

        private String next() {
            if (mPos >= mTokens.size()) throw invalid();
            return mTokens.get(mPos++);
        }

        private static String unquote(String s) {
            return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
        }

        private static DriveError invalid() {
            return new DriveError(400, "global", "invalid", "Invalid query");
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: DriveServer PORT TOKEN=EMAIL...  (PORT 0: a free one)");
            System.exit(2);
        }
        DriveServer server = new DriveServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.addUser(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("Google Drive stand-in at " + server.getRootUrl());
        System.out.println("Run the app with -Dtenmate.drive_root_url=" + server.getRootUrl());
    }
}
