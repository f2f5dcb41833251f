package com.velderex.machine;

import school.SchoolServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A school server stand-in on its own data folder, with the device's machine data in it.
 */
public class School implements AutoCloseable {
    /**
     * A new folder for each instance, so tests never share server files; close does not delete it.
     */
    public final File data;
    public final JSONObject machine = new JSONObject();
    private final SchoolServer server;

    public School() throws Exception {
        data = Files.createTempDirectory("school").toFile();
        new File(data, "machines").mkdirs();
        server = SchoolServer.start(data, 8090, 80, 443);
        // Default data: machine 5 carrying the test serial, grades 3 and 4, records 101 and 102
        // for machine 5, two users, interact and attend ranges covering the whole day, and an
        // empty task list.
        machine.put("domainType", "nurserySchool").put("domainId", 7).put("showVisitor", false).put("showVideo", false)
                .put("baseSetting", new JSONObject("{volume: 60, mute: false, interactOn: true, attendOn: true,"
                        + " interactTimeRange: [{startTime: '00:00:00', endTime: '23:59:59'}],"
                        + " attendTimeRange: [{startTime: '00:00:00', endTime: '23:59:59'}]}"))
                .put("users", new JSONArray()
                        .put(user(1, "王老师", 1)).put(user(2, "李小明", 2)))
                .put("machines", new JSONArray().put(new JSONObject()
                        .put("machineId", 5).put("name", "大一班").put("status", 0).put("serialNo", TestMachineApplication.SERIAL_NO)))
                .put("grades", new JSONArray()
                        .put(new JSONObject().put("gradeId", 3).put("name", "大一班").put("status", 0))
                        .put(new JSONObject().put("gradeId", 4).put("name", "大二班").put("status", 0)))
                .put("machineRecords", new JSONArray()
                        .put(record(101, "text", "今天下午四点接孩子", "2026-12-01 08:00:00"))
                        .put(record(102, "text", "明天带水彩笔", "2026-12-02 09:30:00")))
                .put("tasks", new JSONArray());
    }

    /**
     * Every user gets status 0 and a photo path that ends in its own id.
     */
    public static JSONObject user(int userId, String name, int type) throws Exception {
        return new JSONObject().put("userId", userId).put("name", name).put("type", type).put("status", 0)
                .put("photo", "http://files.school.example/photos/" + userId + ".png");
    }

    /**
     * Every record gets machine 5, creator 1 and the test serial; a caller can put another
     * serialNo afterwards to make it another terminal's record.
     */
    public static JSONObject record(long msgId, String type, String text, String createTime) throws Exception {
        return new JSONObject().put("msgId", msgId).put("type", type).put("text", text).put("machineId", 5)
                .put("creatorId", 1).put("createTime", createTime).put("audioTime", 3)
                .put("audioPath", "http://files.school.example/voice/" + msgId + ".amr")
                .put("serialNo", TestMachineApplication.SERIAL_NO);
    }

    /** Writes the machine data where the stand-in reads it; until then the serial is unbound. */
    public School bind() throws Exception {
        // Overwrites the serial's file each time, so calling bind again publishes later edits.
        write("machines/" + TestMachineApplication.SERIAL_NO + ".json", machine.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public void write(String path, byte[] content) throws Exception {
        File file = new File(data, path);
        // Creates missing folders first, so nested paths such as the apk under files can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** What the stand-in received under that path; usable inside Apps.await conditions. */
    public String received(String path) {
        File file = new File(data, "received/" + path);
        try {
            // An absent file yields an empty string rather than null, so conditions can call
            // contains or split on it without a check.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // Rethrown unchecked, so callers need no checked-exception handling.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        // Stops the server only; the files under data stay.
        server.stop();
    }
}
