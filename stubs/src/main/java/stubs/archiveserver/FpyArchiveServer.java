/*
 * Stand-in for the archive server (FPY way): login, upload and notice on 127.0.0.1 over HTTP.
 * It issues a token, refuses calls without it, checks each upload's MD5, keeps the files under
 * <outDir>/<archivesCode>/<batchCode>/<fileName> (a reversal's under <batchCode>/reverse/), refuses
 * descriptor entries it already holds un-reversed in the same archive, and prints one line per call.
 */
package stubs.archiveserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FpyArchiveServer {

    private final Path outDir;
    private final String username;
    private final String password;
    private final PrintStream log;
    private final Set<String> tokens = new HashSet<>();
    /** archivesCode -> descriptor billidsMap keys held un-reversed */
    private final Map<String, Set<String>> held = new HashMap<>();
    private HttpServer server;

    public FpyArchiveServer(Path outDir, String username, String password, PrintStream log) {
        this.outDir = outDir;
        this.username = username;
        this.password = password;
        this.log = log;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/archive/oauth/token", ex -> handle(ex, "login", this::login, false));
        server.createContext("/archive/auth/file/upload", ex -> handle(ex, "upload", this::upload, true));
        server.createContext("/archive/auth/save/start", ex -> handle(ex, "notice", this::notice, true));
        server.createContext("/", ex -> {
            log.println("[archive-server] refused unknown path " + ex.getRequestURI().getPath());
            send(ex, 404, answer("404", "unknown path"));
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public Path getOutDir() {
        return outDir;
    }

    private interface Call {
        JSONObject apply(JSONObject body) throws Exception;
    }

    private synchronized void handle(HttpExchange ex, String name, Call call, boolean needToken) throws IOException {
        JSONObject result;
        int status = 200;
        try {
            String query = ex.getRequestURI().getRawQuery();
            String token = query == null ? null : query.replaceFirst("^(?:.*&)?access_token=([^&]*).*$", "$1");
            if (needToken && (token == null || !tokens.contains(token))) {
                log.println("[archive-server] refused " + name + ": invalid token");
                status = 401;
                result = answer("401", "invalid access_token");
            } else {
                JSONObject body = JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                result = call.apply(body == null ? new JSONObject() : body);
            }
        } catch (Exception e) {
            log.println("[archive-server] refused " + name + ": " + e);
            result = answer("1", String.valueOf(e.getMessage()));
        }
        send(ex, status, result);
    }

    private JSONObject login(JSONObject body) {
        String user = body.getString("username");
        if (username == null || !username.equals(user) || !String.valueOf(password).equals(body.getString("password"))) {
            log.println("[archive-server] refused login user=" + user + ": bad credentials");
            return answer("1", "username or password is wrong");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        log.println("[archive-server] login user=" + user);
        JSONObject result = answer("0", "success");
        result.put("access_token", token);
        return result;
    }

    private JSONObject upload(JSONObject body) throws Exception {
        String fileName = body.getString("fileName");
        String base64 = body.getString("filebase64");
        byte[] bytes = base64 == null ? new byte[0] : Base64.getDecoder().decode(base64);
        String md5 = md5(bytes);
        if (!md5.equalsIgnoreCase(String.valueOf(body.getString("fileMD5")))) {
            log.println("[archive-server] refused upload file=" + fileName + ": md5 " + body.getString("fileMD5") + " != " + md5);
            return answer("1", "md5 mismatch for " + fileName);
        }
        String archivesCode = String.valueOf(body.getString("archivesCode"));
        boolean descriptor = body.getBooleanValue("isDescriptor");
        String isReverse = body.getString("isReverse");
        String extra = "";
        if (descriptor) {
            JSONObject ids = body.getJSONObject("billidsMap");
            Set<String> keys = ids == null ? Set.of() : ids.keySet();
            Set<String> archived = held.computeIfAbsent(archivesCode, k -> new HashSet<>());
            if ("2".equals(isReverse)) {
                archived.removeAll(keys);
            } else {
                List<String> errors = new ArrayList<>();
                for (String key : keys) {
                    if (archived.contains(key)) {
                        errors.add(key);
                    }
                }
                if (!errors.isEmpty()) {
                    errors.sort(null);
                    log.println("[archive-server] refused descriptor file=" + fileName + " archivesCode=" + archivesCode + ": already archived " + errors);
                    JSONObject result = answer("1", "bills already archived: " + errors);
                    result.put("errors", errors);
                    return result;
                }
                archived.addAll(keys);
            }
            extra = " descriptor isReverse=" + isReverse + " keys=" + keys.size();
        }
        Path dir = outDir.resolve(segment(archivesCode)).resolve(segment(body.getString("batchCode")));
        // A reversal's files go apart, so the batch's archived files stay as they were.
        Path file = ("2".equals(isReverse) ? dir.resolve("reverse") : dir).resolve(segment(fileName));
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        log.println("[archive-server] upload file=" + fileName + " businessType=" + body.getString("businessType")
                + " book=" + body.getString("accountBookNo") + " period=" + body.getString("period")
                + " batch=" + body.getString("batchCode") + " size=" + bytes.length + extra);
        return answer("0", "success");
    }

    private JSONObject notice(JSONObject body) {
        log.println("[archive-server] notice file=" + body.getString("fileName") + " businessType=" + body.getString("businessType")
                + " book=" + body.getString("accountBookNo") + " period=" + body.getString("period")
                + " batch=" + body.getString("batchCode"));
        return answer("0", "success");
    }

    private static String segment(String name) {
        String s = name == null || name.isBlank() ? "_" : name.replaceAll("[\\\\/:]", "_");
        return s.equals("..") || s.equals(".") ? "_" : s;
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static JSONObject answer(String code, String message) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    private static void send(HttpExchange ex, int status, JSONObject result) throws IOException {
        byte[] out = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
