/*
 * Stand-in for the app's backend server (not available here), on this machine's loopback, where
 * the settings in res/values/strings.xml point. GET on the version path answers {"version":"X"}
 * with the version it was started with. POST on the upload path (multipart "files" parts and
 * "times" fields "<file>=<m:ss>") stores each file in its folder and answers a JSON array of what
 * it stored: name, size, and the time given for that file.
 * Runs by itself too: BackendServer [port] [version] [folder].
 */
package kr.co.velvelor.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

public class BackendServer {

    /** The paths of app_version_url and file_upload in res/values/strings.xml. */
    public static final String VERSION_PATH = "/app/version.do";
    public static final String UPLOAD_PATH = "/app/file/upload.do";

    private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final String version;
    private final File folder;

    public BackendServer(int port, String version, File folder) throws IOException {
        this.version = version;
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(VERSION_PATH, exchange -> answer(exchange, 200,
                new ObjectMapper().writeValueAsString(Collections.singletonMap("version", this.version))));
        server.createContext(UPLOAD_PATH, this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || type.parameter("boundary") == null) {
            answer(exchange, 400, "[]");
            return;
        }
        Map<String, String> times = new HashMap<>();
        Map<String, Long> stored = new LinkedHashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())),
                type.parameter("boundary"))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Map<String, String> params = new HashMap<>();
                Matcher m = PARAM.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                while (m.find()) {
                    params.put(m.group(1), m.group(2));
                }
                byte[] data = part.body().readByteArray();
                if ("times".equals(params.get("name"))) {
                    String[] time = new String(data, StandardCharsets.UTF_8).split("=", 2);
                    times.put(time[0], time.length > 1 ? time[1] : "");
                } else if (params.get("filename") != null) {
                    String name = new File(params.get("filename")).getName();
                    Files.write(new File(folder, name).toPath(), data);
                    stored.put(name, (long) data.length);
                }
            }
        }
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map.Entry<String, Long> file : stored.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", file.getKey());
            entry.put("size", file.getValue());
            if (times.containsKey(file.getKey())) {
                entry.put("time", times.get(file.getKey()));
            }
            files.add(entry);
        }
        answer(exchange, 200, new ObjectMapper().writeValueAsString(files));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        String version = args.length > 1 ? args[1] : "1.0.8";
        File folder = new File(args.length > 2 ? args[2] : "target/uploads");
        new BackendServer(port, version, folder);
        System.out.println("backend stand-in on http://localhost:" + port + "/ answering version " + version
                + ", uploads in " + folder.getAbsolutePath());
    }
}
