/*
 * Stand-in for the school server, which can't be had here: SOAP syncDatas on one port and every
 * other HTTP call of the app on another (history upload, music history, visitor and video upload,
 * video delete, apk version, plain files). It answers from its data folder and from what it
 * received, which it keeps under <data>/received.
 *
 * Data folder: machines/<serialNo>.json (domainType, domainId, showVisitor, showVideo, baseSetting,
 * users, machines, grades, machineRecords, tasks: each with updateTime, deleted ones with
 * "deleted": true), apk.json ({"version", "url"}), files/ (served as they are).
 *
 * Run: java -cp <org.json> stubs/server/school/SchoolServer.java <data folder> [soapPort httpPort] (default 8090 80).
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolServer {
    private final File data;
    private final HttpServer soap;
    private final HttpServer http;

    public static void main(String[] args) throws Exception {
        int soapPort = args.length > 2 ? Integer.parseInt(args[1]) : 8090;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        start(new File(args[0]), soapPort, httpPort);
        System.out.println("school server stand-in on 127.0.0.1:" + soapPort + " and :" + httpPort);
    }

    public static SchoolServer start(File data, int soapPort, int httpPort) throws IOException {
        return new SchoolServer(data, soapPort, httpPort);
    }

    private SchoolServer(File data, int soapPort, int httpPort) throws IOException {
        this.data = data;
        soap = HttpServer.create(new InetSocketAddress("127.0.0.1", soapPort), 0);
        soap.createContext("/interactSoap", exchange -> handle(exchange, this::syncDatas));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", exchange -> handle(exchange, this::route));
        soap.start();
        http.start();
    }

    public void stop() {
        soap.stop(0);
        http.stop(0);
    }

    private interface Handler {
        byte[] answer(HttpExchange exchange, byte[] body) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            answer = handler.answer(exchange, readAll(exchange.getRequestBody()));
            if (answer == null) {
                status = 404;
                answer = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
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

    private byte[] route(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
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
                return uploadVisitor(multipart(exchange, body));
            case "/services/camer!uploadVideo.action":
                return uploadVideo(multipart(exchange, body));
            case "/services/camer!deleteVideo.action":
                return deleteVideo(multipart(exchange, body));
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

    private static Map<String, Object> multipart(HttpExchange exchange, byte[] body) {
        Map<String, Object> form = new LinkedHashMap<>();
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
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
