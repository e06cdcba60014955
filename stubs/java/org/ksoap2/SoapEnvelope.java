package org.ksoap2;

/**
 * Stand-in for ksoap2-android, which no registry serves: a SOAP envelope, the request going out in
 * bodyOut and the answer (a SoapObject or a SoapFault) coming back in bodyIn.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
