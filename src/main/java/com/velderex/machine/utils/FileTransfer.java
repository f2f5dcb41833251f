/*
 * Builds a multipart/form-data POST by hand and returns the response body. Each parameter becomes
 * a text part, then each file becomes a binary part streamed from disk, and a closing boundary
 * ends the body. The status is read only after the whole body is written, and any status other
 * than 200 throws.
 */
package com.velderex.machine.utils;

import com.velderex.machine.constants.IMachine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * multipart/form-data 上传：参数与文件一起提交
 */
public class FileTransfer {

    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";

    /**
     * @param files 表单字段到本地文件路径，可以为 null
     * @return 服务器返回的内容
     */
    public static String multipUpload(String url, Map<String, String> files, JSONObject params) throws Exception {
        // A fresh random boundary is made for each request, so it is unlikely to appear inside any
        // part's content.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
            conn.setReadTimeout(120 * 1000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            if (params != null) {
                for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Each text part is the boundary line, its headers, a blank line, then the
                    // value and CRLF. The value goes through string concatenation, so numbers and
                    // booleans are sent as their text.
                    out.write((PREFIX + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + key + "\"" + LINE_END
                            + "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
                            + params.get(key) + LINE_END).getBytes("UTF-8"));
                }
            }
            if (files != null) {
                for (Map.Entry<String, String> entry : files.entrySet()) {
                    File file = new File(entry.getValue());
                    // The map key is the form field name. The filename sent is only the last path
                    // component, so /sdcard/v/1.mp4 goes out as 1.mp4.
                    out.write((PREFIX + boundary + LINE_END
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                            + "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
                    // The file is copied in chunks and closed even if copying fails, so it is
                    // never held in memory whole.
                    InputStream in = new FileInputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                    out.write(LINE_END.getBytes("UTF-8"));
                }
            }
            // The closing boundary ends with two extra dashes. With null params and null files,
            // the body is this line alone.
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            int code = conn.getResponseCode();
            // Only exactly 200 counts. Any other code, other 2xx codes included, throws before the
            // body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("upload failed, HTTP status: " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                copy(in, body);
            } finally {
                in.close();
            }
            return body.toString("UTF-8");
        } finally {
            // Runs after success and after any exception, so the connection is always released.
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream. Only count bytes are written, because the last
        // chunk is usually shorter than 8192.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
