/*
 * Stand-in for the ksoap2 SOAP client, which no package registry serves: only the members that
 * HttpUtils.callServer uses, written from that caller. It speaks plain SOAP 1.1 over HTTP.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The request object written into the body. */
    public Object bodyOut;

    /** The text of the response element's first child, set by the transport. */
    protected Object bodyIn;

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
