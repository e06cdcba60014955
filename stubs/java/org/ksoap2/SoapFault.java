package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android, which no registry serves: the fault that a SOAP server answers.
 */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
