/*
 * Stand-in for the school server, which can't be had here: SOAP syncDatas on one port (JDK
 * HttpServer) and every other HTTP call of the app on another (history upload, music history,
 * visitor and video upload, video delete, apk version, plain files), and the same over TLS on a
 * third, the only one that takes the apk version check and the visitor and video calls. It answers
 * from its data folder and from what it received, which it keeps under <data>/received. Its TLS
 * key is the one in the key store that the JVM trusts (javax.net.ssl.trustStore, PKCS12).
 *
 * Data folder: machines/<serialNo>.json (domainType, domainId, showVisitor, showVideo, baseSetting,
 * users, machines, grades, machineRecords, tasks: each with updateTime, deleted ones with
 * "deleted": true), apk.json ({"version", "url"}), files/ (served as they are).
 *
 * Run: java -cp <org.json> -Djavax.net.ssl.trustStore=<key store> -Djavax.net.ssl.trustStorePassword=<its
 * password> stubs/server/school/SchoolServer.java <data folder> [soapPort httpPort httpsPort]
 * (default 8090 80 443).
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolServer {
    private final File data;
    private final HttpServer soap;
    private final ServerSocket http;
    private final ServerSocket https;

    public static void main(String[] args) throws Exception {
        int soapPort = args.length > 3 ? Integer.parseInt(args[1]) : 8090;
        int httpPort = args.length > 3 ? Integer.parseInt(args[2]) : 80;
        int httpsPort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(new File(args[0]), soapPort, httpPort, httpsPort);
        System.out.println("school server stand-in on 127.0.0.1:" + soapPort + ", :" + httpPort + " and :" + httpsPort);
    }

    public static SchoolServer start(File data, int soapPort, int httpPort, int httpsPort) throws Exception {
        return new SchoolServer(data, soapPort, httpPort, httpsPort);
    }

    private SchoolServer(File data, int soapPort, int httpPort, int httpsPort) throws Exception {
        this.data = data;
        soap = HttpServer.create(new InetSocketAddress("127.0.0.1", soapPort), 0);
        soap.createContext("/interactSoap", exchange -> handle(exchange, this::syncDatas));
        http = new ServerSocket(httpPort, 50, InetAddress.getByName("127.0.0.1"));
        https = tlsContext().getServerSocketFactory().createServerSocket(httpsPort, 50, InetAddress.getByName("127.0.0.1"));
        soap.start();
        for (ServerSocket server : new ServerSocket[]{http, https}) {
            Thread thread = new Thread(() -> serveHttp(server), "school-http-" + server.getLocalPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(new File(System.getProperty("javax.net.ssl.trustStore")).toPath())) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        soap.stop(0);
        for (ServerSocket server : new ServerSocket[]{http, https}) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }

    private interface Handler {
        byte[] answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            answer = handler.answer(exchange, readAll(exchange.getRequestBody()));
        } catch (Exception e) {
            // A failure answers 500 with the exception's text as a plain body, whereas SOAP 1.1
            // puts a SOAP Fault envelope in a 500 answer.
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Plain HTTP/1.1, one request a connection. A device's HTTP stack percent-encodes spaces in a
     * query and the JDK's sends them raw, so the request target is all between the method and the
     * last space of the request line.
     */
    private void serveHttp(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                String requestLine = line(in);
                Map<String, String> headers = new HashMap<>();
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
                }
                // Only Content-Length sizes a body here, so a chunked request, which an HTTP/1.1
                // server must accept, is read as empty.
                byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                new DataInputStream(in).readFully(body);
                String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
                int status = 200;
                byte[] answer;
                try {
                    answer = route(target, headers.get("content-type"), body, server == https);
                    if (answer == null) {
                        status = 404;
                        answer = "not found".getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Exception e) {
                    status = 500;
                    answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error") + "\r\nContent-Length: " + answer.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(answer);
                out.flush();
            } catch (IOException e) {
                // closed, or a request that broke off
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ---- SOAP syncDatas ----

    private byte[] syncDatas(HttpExchange exchange, byte[] body) throws Exception {
        String request = new String(body, StandardCharsets.UTF_8);
        String serialNo = element(request, "serialNo");
        String lastSyncTime = element(request, "lastSyncTime");
        String lastTaskTime = element(request, "lastSyncTaskTime");
        File machineFile = new File(data, "machines/" + serialNo + ".json");
        JSONObject machine = machineFile.isFile() ? new JSONObject(read(machineFile)) : null;

        JSONObject result = new JSONObject();
        result.put("result", machine == null ? "unbind" : "success");
        result.put("bjTimeMilli", System.currentTimeMillis());
        result.put("domainType", machine == null ? "" : machine.optString("domainType"));
        result.put("domainId", machine == null ? 0 : machine.optInt("domainId"));
        result.put("showVisitor", machine != null && machine.optBoolean("showVisitor"));
        result.put("showVideo", machine != null && machine.optBoolean("showVideo"));
        result.put("baseSetting", machine == null ? new JSONObject() : machine.getJSONObject("baseSetting"));
        for (String list : new String[]{"users", "machines", "grades"}) {
            result.put(list, machine == null ? new JSONArray() : machine.optJSONArray(list));
        }

        // Records newer than the machine's last sync; the new sync time is the newest one sent.
        JSONArray records = new JSONArray();
        String newestRecord = lastSyncTime;
        JSONArray allRecords = machine == null ? new JSONArray() : machine.optJSONArray("machineRecords");
        for (int i = 0; i < allRecords.length(); i++) {
            JSONObject record = allRecords.getJSONObject(i);
            String createTime = record.getString("createTime");
            if (createTime.compareTo(lastSyncTime) > 0) {
                records.put(record);
                if (createTime.compareTo(newestRecord) > 0) {
                    newestRecord = createTime;
                }
            }
        }
        result.put("machineRecords", records);
        result.put("lastSyncTime", newestRecord);

        long taskTime = lastTaskTime.isEmpty() ? 0 : Long.parseLong(lastTaskTime);
        long newestTask = taskTime;
        JSONArray updates = new JSONArray();
        JSONArray deletes = new JSONArray();
        JSONArray allTasks = machine == null ? new JSONArray() : machine.optJSONArray("tasks");
        for (int i = 0; i < allTasks.length(); i++) {
            JSONObject task = allTasks.getJSONObject(i);
            long updateTime = task.getLong("updateTime");
            if (updateTime > taskTime) {
                if (task.optBoolean("deleted")) {
                    deletes.put(task.getLong("id"));
                } else {
                    updates.put(task);
                }
                newestTask = Math.max(newestTask, updateTime);
            }
        }
        JSONObject tasks = new JSONObject();
        tasks.put("updates", updates);
        tasks.put("deletes", deletes);
        tasks.put("lastSyncTime", String.valueOf(newestTask));
        result.put("tasks", tasks);
        record("sync.log", serialNo + " " + lastSyncTime + " " + lastTaskTime + " -> " + result.getString("result"));

        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<ns:syncDatasResponse xmlns:ns=\"http://www.service.example\"><return>"
                + escape(result.toString()) + "</return></ns:syncDatasResponse></soap:Body></soap:Envelope>";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    // ---- plain HTTP ----

    private byte[] route(String target, String contentType, byte[] body, boolean secure) throws Exception {
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = query(mark < 0 ? null : target.substring(mark + 1));
        if (!secure && (path.startsWith("/services/") || path.startsWith("/rpc/apk"))) {
            return null;
        }
        switch (path) {
            case "/rpc/interact!historyUpload.action": {
                record("history.log", new JSONObject(query).toString());
                return json(new JSONObject().put("code", 0).put("data", new JSONObject().put("time", System.currentTimeMillis())));
            }
            case "/musicHistory.php": {
                record("music_history.log", new JSONObject(query).toString());
                return json(new JSONObject().put("code", 0));
            }
            case "/rpc/apk!version.action": {
                File apk = new File(data, "apk.json");
                return json(new JSONObject().put("code", 0).put("data", apk.isFile() ? new JSONObject(read(apk)) : JSONObject.NULL));
            }
            case "/services/visitor!uploadRecord.action":
                return uploadVisitor(multipart(contentType, body));
            case "/services/camer!uploadVideo.action":
                return uploadVideo(multipart(contentType, body));
            case "/services/camer!deleteVideo.action":
                return deleteVideo(multipart(contentType, body));
            default: {
                File file = new File(data, "files" + path);
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        }
    }

    private byte[] uploadVisitor(Map<String, Object> form) throws Exception {
        JSONObject visitor = fields(form);
        if (visitor.optString("idNumber").isEmpty() || visitor.optString("name").isEmpty()) {
            return json(new JSONObject().put("success", 0));
        }
        File folder = received("visitors/" + visitor.getString("idNumber") + "_" + System.currentTimeMillis());
        folder.mkdirs();
        Files.write(new File(folder, "visitor.json").toPath(), visitor.toString().getBytes(StandardCharsets.UTF_8));
        saveFiles(form, folder);
        return json(new JSONObject().put("success", 1));
    }

    private synchronized byte[] uploadVideo(Map<String, Object> form) throws Exception {
        if (!(form.get("videos") instanceof byte[]) || !(form.get("covers") instanceof byte[])) {
            return json(new JSONObject().put("code", "failure"));
        }
        File videos = received("videos");
        videos.mkdirs();
        int id = 1;
        while (new File(videos, String.valueOf(id)).exists()) {
            id++;
        }
        File folder = new File(videos, String.valueOf(id));
        folder.mkdirs();
        String tokens = UUID.randomUUID().toString();
        Files.write(new File(folder, "video.json").toPath(), fields(form).put("tokens", tokens).toString().getBytes(StandardCharsets.UTF_8));
        saveFiles(form, folder);
        return json(new JSONObject().put("code", "success").put("result", id).put("tokens", tokens));
    }

    private synchronized byte[] deleteVideo(Map<String, Object> form) throws Exception {
        JSONObject params = fields(form);
        File folder = received("videos/" + params.optString("serverId", "0"));
        File meta = new File(folder, "video.json");
        if (!meta.isFile() || !new JSONObject(read(meta)).getString("tokens").equals(params.optString("tokens"))) {
            return json(new JSONObject().put("code", "failure"));
        }
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        return json(new JSONObject().put("code", "success"));
    }

    // ---- helpers ----

    private static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> form = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(contentType));
        if (!boundary.find()) {
            return form;
        }
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=\"")) {
                form.put(name.group(1), bytes);
            } else {
                form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject fields(Map<String, Object> form) throws Exception {
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (entry.getValue() instanceof String) {
                fields.put(entry.getKey(), entry.getValue());
            }
        }
        return fields;
    }

    private static void saveFiles(Map<String, Object> form, File folder) throws IOException {
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (entry.getValue() instanceof byte[]) {
                Files.write(new File(folder, entry.getKey()).toPath(), (byte[]) entry.getValue());
            }
        }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private File received(String path) {
        return new File(data, "received/" + path);
    }

    private synchronized void record(String log, String line) throws IOException {
        File file = received(log);
        file.getParentFile().mkdirs();
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Files.write(file.toPath(), (stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static byte[] json(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
