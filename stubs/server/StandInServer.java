// Stand-in for the app's server (AppConfig's address + API_PROJECT): an HTTP server on 127.0.0.1
// built on the JDK's com.sun.net.httpserver, keeping its state in memory and answering from what it
// is sent. Requests come as the app's Retrofit client sends them through CustomInterceptor: the
// user's token in X-LEO-Token, form fields packed as JSON in one "data" field. Each area's endpoints
// are registered by its own class (see ENDPOINTS below).
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {
    /** The path prefix the app puts before every API path (AppConfig.API_PROJECT). */
    public static final String API = "/api/";

    /** One request as the app sent it. */
    public static class Call {
        public String method;
        public String path;
        public String token;
        public final JSONObject params = new JSONObject();
        public byte[] body;
        public String contentType;
    }

    /** Answers a call: a String, byte[] or any object fastjson writes; null answers 404. */
    public interface Endpoint {
        Object answer(Call call) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    /** Everything the app sent, newest last: a run reads it to see what reached the server. */
    public final java.util.List<Call> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        CommonEndpoints.register(this);
        ScanEndpoints.register(this);
        FirmwareEndpoints.register(this);
        AddressEndpoints.register(this);
        ImageEndpoints.register(this);
        AccountEndpoints.register(this);
        MessageEndpoints.register(this);
        WifiEndpoints.register(this);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an endpoint under its API path, e.g. "1.0/log/upload", or a plain path starting with "/". */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void handle(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        call.path = path.startsWith(API) ? path.substring(API.length()) : path;
        call.token = ex.getRequestHeaders().getFirst("X-LEO-Token");
        call.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        call.body = readAll(ex.getRequestBody());
        parseForm(ex.getRequestURI().getRawQuery(), call.params);
        if (call.contentType != null && call.contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(call.body, StandardCharsets.UTF_8), call.params);
        }
        Object data = call.params.remove("data");
        if (data != null) call.params.putAll(JSON.parseObject(data.toString()));
        calls.add(call);
        Endpoint endpoint = endpoints.get(call.path);
        byte[] out;
        int status = 200;
        try {
            Object answer = endpoint == null ? null : endpoint.answer(call);
            if (answer == null) {
                status = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (answer instanceof byte[]) {
                out = (byte[]) answer;
            } else {
                out = (answer instanceof String ? (String) answer : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String form, JSONObject into) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Starts the server on the port given (default 8080) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in at " + server.url());
    }
}
