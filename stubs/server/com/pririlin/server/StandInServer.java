package com.pririlin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: a small HTTP server on the JDK's com.sun.net.httpserver with
 * its state in memory (see Backend). Every host the app names stands for this one server; only
 * the path after the host counts. Replies are HTTP 200 with one JSON object in UTF-8; uploaded
 * pictures come back as bytes under profilesimg/NAME.
 *
 * Run alone: mvn -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.pririlin.server.StandInServer [-Dexec.args=PORT] (port 8085 by default).
 * Server staff's pages, answered to requests from this machine only:
 * GET /admin/pending lists the tutors waiting for approval, GET /admin/approve?email=E (or ?id=N)
 * approves one (its usertype becomes 1).
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8085;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PART_NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");

    public final Backend backend;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean verbose;

    private StandInServer(int port, Backend backend) throws IOException {
        this.backend = backend;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server with empty state on the port; stop() ends it. */
    public static StandInServer start(int port) throws IOException {
        return start(port, new Backend());
    }

    /** Starts a server on the port with the state of a stopped one, as the real backend keeps its data while out of reach. */
    public static StandInServer start(int port, Backend backend) throws IOException {
        StandInServer server = new StandInServer(port, backend);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        server.verbose = true;
        System.out.println("Stand-in backend on http://localhost:" + port + "/");
        System.out.println("Pending tutors: http://localhost:" + port + "/admin/pending, approve one: http://localhost:"
                + port + "/admin/approve?email=EMAIL (or ?id=ID)");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            List<String> segments = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segments.add(decode(s));
                }
            }
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            byte[] file = null;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.contains("multipart/form-data")) {
                file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            Object reply;
            if (!segments.isEmpty() && segments.get(0).equals("admin")) {
                reply = exchange.getRemoteAddress().getAddress().isLoopbackAddress()
                        ? backend.admin(segments.size() > 1 ? segments.get(1) : "", params)
                        : null;
            } else {
                reply = backend.handle(segments, params, file);
            }
            if (verbose) {
                System.out.println(exchange.getRequestMethod() + " " + path);
            }

            if (reply instanceof byte[]) {
                byte[] bytes = (byte[]) reply;
                boolean png = bytes.length > 1 && bytes[1] == 'P';
                send(exchange, 200, png ? "image/png" : "image/jpeg", bytes);
            } else if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 200, "application/json; charset=utf-8", "{\"success\":0,\"error\":1}".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    /** Fields go into params; the bytes of the part that has a filename are returned. */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher name = PART_NAME.matcher(head);
            if (head.contains("filename=")) {
                file = value.getBytes(StandardCharsets.ISO_8859_1);
            } else if (name.find()) {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
