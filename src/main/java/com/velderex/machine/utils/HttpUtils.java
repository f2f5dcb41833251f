/*
 * Three network helpers, each opening and closing its own connection. doGet reads a whole text
 * response. downloadRemoteFile streams a response body into a file. callServer sends a SOAP 1.1
 * request through ksoap2 and returns the parsed response. Failures are logged and rethrown;
 * callServer wraps them in SoapException.
 */
package com.velderex.machine.utils;

import android.util.Log;

import com.velderex.machine.constants.IMachine;
import com.velderex.machine.exception.SoapException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HttpUtils {

    private static final String TAG = HttpUtils.class.getName();
    private static final String CHARSET = "UTF-8";

    /**
     * Lines are appended with no separator, because readLine strips line terminators, so the
     * returned text has no line breaks. getInputStream throws for error statuses, which reach the
     * catch. Any other non-200 status falls through and returns null.
     */
    public static String doGet(String strUrl) throws Exception {
        HttpURLConnection http = null;
        InputStream in = null;
        try {
            URL url = new URL(strUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
            // The connect timeout comes from IMachine, and reads time out after 50 seconds.
            http.setReadTimeout(50 * 1000);
            http.connect();

            in = http.getInputStream();
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder result = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(in, CHARSET));
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    } else {
                        result.append(line);
                    }
                }
                return result.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.getMessage() + "=");
            // The same exception is rethrown after logging. The finally block closes the stream
            // and disconnects on both paths.
            throw ex;
        } finally {
            if (in != null) {
                in.close();
            }
            if (http != null) {
                http.disconnect();
            }
        }
        return null;
    }

    public static void downloadRemoteFile(String strUrl, String savePath)
            throws Exception {
        HttpURLConnection http = null;
        byte data[] = new byte[1024];
        long total = 0;
        int count = 0;
        File file = new File(savePath);

        // The file is opened, and so truncated, before connecting, so an existing file is cleared
        // even when the download fails. If the parent folder is missing, this throws before the
        // try.
        OutputStream stream = new FileOutputStream(file);
        InputStream inStream = null;
        try {
            URL url = new URL(strUrl);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(IMachine.HTTP_CONNECT_TIME_OUT);
            http.setReadTimeout(50 * 1000);
            http.connect();

            inStream = new BufferedInputStream(http.getInputStream());
            // Copies the body in 1 KB chunks until read returns -1 at end of stream.
            while ((count = inStream.read(data)) != -1) {
                total += count;
                stream.write(data, 0, count);
            }
        } catch (Exception ex) {
            if (file != null && file.exists()) {
                // The partly written file is deleted so no truncated download is left behind, and
                // the exception still propagates.
                file.delete();
            }

            ex.printStackTrace();
            Log.e(TAG, ex.getMessage() + "=");
            throw ex;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (http != null) {
                http.disconnect();
            }
        }
    }


    public static Object callServer(String methodName, Map<String, Object> paramsValue) throws SoapException {

        SoapObject request = new SoapObject("http://www.service.example", methodName);

        // A null or empty map sends the method with no properties. Otherwise each entry becomes a
        // property in the map's iteration order.
        if (paramsValue != null && paramsValue.size() > 0) {
            for (Iterator<String> it = paramsValue.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                request.addProperty(key, paramsValue.get(key));
            }
        }

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = request;

        // The transport timeout is 3 minutes (180000 ms), and the call passes a null SOAP action.
        HttpTransportSE ht = new HttpTransportSE("http://check.service.example:8090/interactSoap?wsdl", 3 * 60 * 1000);
        Object result;
        try {
            ht.call(null, soapEnvelope);
            result = soapEnvelope.getResponse();
        } catch (Exception e) {
            // Any failure, from the transport or from reading the response, reaches the caller
            // only as a SoapException.
            throw new SoapException(e);
        }
        return result;
    }
}
