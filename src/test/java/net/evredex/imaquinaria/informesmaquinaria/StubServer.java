package net.evredex.imaquinaria.informesmaquinaria;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The stand-in SOAP server of stubs/, started on a free port of this machine. */
final class StubServer implements AutoCloseable {
    final String address;
    private final Process process;

    StubServer() throws Exception {
        process = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
        address = "127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    }

    /** Runs a sentence on the server's own database and answers its rows as JSON. */
    String query(String sql) throws Exception {
        SoapObject request = new SoapObject("http://www.vendor.example/services/", "GetDataTableJSON");
        request.addProperty("SqlSentence", sql);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        new HttpTransportSE("http://" + address + "/WServices.asmx", 5000).call("", envelope);
        return envelope.getResponse().toString();
    }

    @Override
    public void close() {
        process.destroy();
    }
}
