// Stand-in for the Qiniu storage service (upload host and bucket domain) that the real Qiniu Android SDK talks to:
// a small HTTP server on 127.0.0.1. It makes upload tokens, takes the SDK's form upload (multipart POST with token,
// key and file) after checking the token's signature, deadline and scope, keeps the bytes under their key, answers
// {"hash","key"} as Qiniu does, and serves each stored file back at GET /<key>.
package standin.qiniu;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QiniuUploadServer {
    private static final String ACCESS_KEY = "StandInQiniuAccessKey";
    private static final String SECRET_KEY = "StandInQiniuSecretKey";
    /** How long an upload token is good for, in seconds. */
    private static final long TOKEN_SECONDS = 3600;

    private static final Pattern SCOPE = Pattern.compile("\"scope\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern DEADLINE = Pattern.compile("\"deadline\"\\s*:\\s*(\\d+)");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * Files live only in this map, so all of them are gone when the process ends, unlike objects
     * kept in a Qiniu bucket.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private static HttpServer server;
    private static ExecutorService executor;

    /**
     * An upload token for scope ("bucket" or "bucket:key"), made the way Qiniu's server SDKs make them:
     * AK:urlsafeBase64(HmacSHA1(SK, encodedPolicy)):encodedPolicy.
     */
    public static String uploadToken(String scope) {
        long deadline = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        String policy = "{\"scope\":\"" + jsonEscape(scope) + "\",\"deadline\":" + deadline + "}";
        String encodedPolicy = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encodedPolicy) + ":" + encodedPolicy;
    }

    /** Starts listening on 127.0.0.1:port; does nothing when already running. */
    public static synchronized void start(final int port) {
        if (server != null) {
            return;
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "QiniuUploadServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        final HttpServer[] started = new HttpServer[1];
        final IOException[] failure = new IOException[1];
        // Started from a daemon thread, so the server's dispatcher thread is a daemon as well.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
                    s.createContext("/", new Handler());
                    s.setExecutor(executor);
                    s.start();
                    started[0] = s;
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        }, "QiniuUploadServer-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (started[0] == null) {
            executor.shutdownNow();
            executor = null;
            throw new IllegalStateException("Qiniu stand-in cannot listen on 127.0.0.1:" + port, failure[0]);
        }
        server = started[0];
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Stores data under key, as an upload would. */
    public static void put(String key, byte[] data) {
        files.put(key, data);
    }

    /** The bytes stored under key, or null. */
    public static byte[] get(String key) {
        return files.get(key);
    }

    private static class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                if ("POST".equals(method)) {
                    // Every POST is taken as a form upload, so Qiniu's block upload paths such as
                    // /mkblk and /mkfile, which the Android SDK uses for files above its size
                    // threshold, end here with 400.
                    upload(exchange);
                } else if ("GET".equals(method)) {
                    download(exchange);
                } else {
                    sendJson(exchange, 405, "{\"error\":\"method not allowed\"}");
                }
            } finally {
                exchange.close();
            }
        }
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = contentType == null ? null
                : parseMultipart(readAll(exchange.getRequestBody()), contentType);
        if (fields == null) {
            sendJson(exchange, 400, "{\"error\":\"invalid multipart format\"}");
            return;
        }
        byte[] tokenField = fields.get("token");
        String scope = tokenField == null ? null : checkToken(new String(tokenField, StandardCharsets.UTF_8));
        if (scope == null) {
            sendJson(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        byte[] file = fields.get("file");
        if (file == null || file.length == 0) {
            sendJson(exchange, 400, "{\"error\":\"file is empty\"}");
            return;
        }
        String hash = etag(file);
        byte[] keyField = fields.get("key");
        String key = keyField == null ? hash : new String(keyField, StandardCharsets.UTF_8);
        int colon = scope.indexOf(':');
        if (colon >= 0 && !scope.substring(colon + 1).equals(key)) {
            sendJson(exchange, 403, "{\"error\":\"key doesn't match with scope\"}");
            return;
        }
        // Overwrites whatever is already stored under key, whatever the scope; Qiniu refuses to
        // replace an existing file with other content when the scope names only the bucket.
        files.put(key, file);
        // Always answers with {hash,key}, where Qiniu would reply with the policy's returnBody or
        // redirect to its returnUrl when one is set.
        sendJson(exchange, 200, "{\"hash\":\"" + hash + "\",\"key\":\"" + jsonEscape(key) + "\"}");
    }

    /** The token's scope when its key and signature are ours and its deadline has not passed, else null. */
    private static String checkToken(String token) {
        String[] parts = token.split(":");
        if (parts.length != 3 || !parts[0].equals(ACCESS_KEY) || !parts[1].equals(sign(parts[2]))) {
            return null;
        }
        String policy;
        try {
            policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Only scope and deadline are read from the policy; Qiniu also enforces fields such as
        // insertOnly, fsizeLimit and mimeLimit, which pass unchecked here.
        Matcher scope = SCOPE.matcher(policy);
        Matcher deadline = DEADLINE.matcher(policy);
        if (!scope.find() || !deadline.find()
                || Long.parseLong(deadline.group(1)) < System.currentTimeMillis() / 1000) {
            return null;
        }
        return scope.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private static void download(HttpExchange exchange) throws IOException {
        // Serves every key without looking for a download token in the query, as a public bucket
        // would; a private Qiniu bucket needs a signed URL with e= and token=.
        String key = exchange.getRequestURI().getPath();
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        byte[] data = files.get(key);
        if (data == null) {
            sendJson(exchange, 404, "{\"error\":\"Document not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", mimeType(key, data));
        exchange.getResponseHeaders().set("ETag", "\"" + etag(data) + "\"");
        // Always sends the whole file with 200 and ignores any Range header, which Qiniu answers
        // with 206 and the asked part; a HEAD request gets 405 here rather than the headers.
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Form fields by name, or null when the body is not multipart/form-data. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || at < 0) {
            return null;
        }
        String boundary = contentType.substring(at + "boundary=".length());
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        boundary = boundary.trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<String, byte[]>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) {
            return null;
        }
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, dataStart, dataEnd));
            }
            pos = dataEnd + next.length;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Qiniu's hash of a file: urlsafe base64 of 0x16 and the SHA-1 of each 4 MB block (of their SHA-1s for more blocks). */
    private static String etag(byte[] data) {
        try {
            int blockSize = 4 * 1024 * 1024;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte prefix;
            if (data.length <= blockSize) {
                digest = sha1.digest(data);
                prefix = 0x16;
            } else {
                MessageDigest all = MessageDigest.getInstance("SHA-1");
                for (int off = 0; off < data.length; off += blockSize) {
                    sha1.update(data, off, Math.min(blockSize, data.length - off));
                    all.update(sha1.digest());
                }
                digest = all.digest();
                prefix = (byte) 0x96;
            }
            byte[] out = new byte[digest.length + 1];
            out[0] = prefix;
            System.arraycopy(digest, 0, out, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mimeType(String key, byte[] data) {
        String lower = key.toLowerCase();
        if (data.length >= 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static String jsonEscape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
