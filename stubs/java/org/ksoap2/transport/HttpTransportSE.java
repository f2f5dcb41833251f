/*
 * Stand-in for ksoap2's HttpTransportSE (see org.ksoap2.SoapEnvelope): POSTs the envelope and
 * puts the response element's text into it. A SOAP fault or an HTTP error throws.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
        byte[] request = soapEnvelope.toXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document;
            try {
                document = factory.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            Element body = firstElement(document.getDocumentElement());
            Element response = body == null ? null : firstElement(body);
            if (response == null) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            if ("Fault".equals(response.getLocalName())) {
                // A fault throws a plain IOException carrying the fault's text, not ksoap2's
                // SoapFault with its faultcode and faultstring fields.
                throw new IOException("SOAP fault: " + response.getTextContent().trim());
            }
            if (code >= 400) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            Element value = firstElement(response);
            // Only the first child element's text is kept here, while ksoap2 parses the whole
            // element into a SoapObject or SoapPrimitive.
            soapEnvelope.setResponse(value == null ? null : value.getTextContent());
        } finally {
            connection.disconnect();
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }
        return null;
    }
}
