/*
 * Holds the app-wide state as static fields: the database helper, the current machine, operator,
 * shift, GPS position and code lookups. Its helpers read JSON assets, call the SOAP server,
 * download tables into SQLite, save files and check connectivity and location. Each ws method
 * builds its endpoint from ServerProtocol plus Server and overwrites the shared URL, METHOD_NAME
 * and SOAP_ACTION fields before calling. Table downloads pass the server's JSON to deserialize,
 * which empties and refills a local table through myDB. Server and myDB must therefore be assigned
 * before any download is started.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    /**
     * Shared database helper; deserialize and cEvento.Update both dereference it, so it must be
     * assigned before any table download or event update.
     */
    public static DBHelper myDB= null;
    /**
     * Machine code that cEvento.getServerMessage puts into every outgoing message, whatever event
     * is being sent.
     */
    public static String CodigoMaquina ="";
    public static String MaquinaDescripcion="";
    public static String GrupoMaquina="8";
    public static String ClientId="";
    /**
     * Starts as "DEMO" and is overwritten whenever getAndroidId runs.
     */
    public static String TerminalId="DEMO";
    public static String ClientName="";
    public static String AdminPIN="0000";
    public static String Server="";
    public static String Operador ="";
    public static String CurrentType="";
    public static String CurrentCode="";
    /**
     * Frente value that cEvento.getServerMessage appends as the last field of every message,
     * instead of the event's own Frente.
     */
    public static String Frente="";
    public static String Lote ="";
    public static String Produce="";
    /**
     * Start reference for CheckCounter's elapsed-time rule; while it is null, that rule is
     * skipped.
     */
    public static Date CurrentTimeStart=null;
    public static Date FechaInicioTurno;
    public static Maquina CurrentMaquina = null;
    public static float TotalHours=0;
    public static float TotalTP=0;
    public static double CurrentMotorCounter=0;
    /**
     * Code-to-description lookups used by cEvento.getDescripcion for TP and ACT events; they must
     * be filled before descriptions are shown, or the lookup dereferences null.
     */
    public static HashMap<String,String> cTP;
    public static HashMap<String,String> cActividades;
    public static double lon=0;
    public static double lat=0;
    public static double speed =0;
    public static boolean savePINGS=false;
    public static ArrayList<item> AccionesTP;
    public static ArrayList<item> AccionesACT;
    public static String formatyyyyMMddHHmmss="yyyy/MM/dd HH:mm:ss";
    public static Boolean isActive=false;
    public static int configClockTime=5; // Tiempo de actualizacion de reloj en el menu principal
    public static int configPingTime=30; // Tiempo de envio de PINGs al servidor
    public static double iniHoraMotor=0;
    public static String ServerProtocol="http://";
    public static Boolean useGrupo=true;

    /**
     * Timeout in milliseconds for the terminal-config and post calls; the table downloads use a
     * fixed 10000 instead.
     */
    public static int wsTimeOut=30000;

    /**
     * Each ws method overwrites this field, METHOD_NAME and SOAP_ACTION before building its
     * request, so these starting values only last until the first call.
     */
    private static String URL ="http://forms.vendor.example/IForms/wsPostResult.asmx";
    private static String METHOD_NAME = "GetTerminalConfig";
    private static String SOAP_ACTION="http://vendor.example/webservices/GetTerminalConfig";
    /**
     * Every SOAP action is formed as NAMESPACE followed by the method name.
     */
    private static String NAMESPACE = "http://www.vendor.example/services/";

    public static int daysToDelete=15;

    // Leer un archivo JSON de los assets.
    public String loadJSONFromAsset(Activity context, String fName) {
        String json = null;
        try (InputStream is = context.getAssets().open(fName)) {
            // The whole asset is read with one read call into a buffer sized by available(), then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // Null means the asset could not be read.
            return null;
        }
        return json;
    }

    /**
     * Expects an object whose "botones" array holds elements with "descripcion" and "codigo"; each
     * element becomes a two-key map, in array order. On a JSONException, the rows collected so far
     * are returned, possibly none.
     */
    public ArrayList<HashMap<String, String>> readButtons(Activity context, String fName) {

        ArrayList<HashMap<String, String>> resList = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset(context,fName));
            JSONArray jsonArray = jsonObject.getJSONArray("botones");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Log.d("Details-->", obj.getString("descripcion"));
                String sDescripcion = obj.getString("descripcion");
                String sCodigo = obj.getString("codigo");

                //Agregamos los datos a nuestro HashMap...
                HashMap<String, String> items = new HashMap<String, String>();
                items.put("descripcion", sDescripcion);
                items.put("codigo", sCodigo);
                resList.add(items);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resList;
    }

    /**
     * Returns date2 minus date1 in the requested unit; convert truncates toward zero, so 90,000 ms
     * in MINUTES gives 1, and an earlier date2 gives a negative value.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    /**
     * As a side effect, this also stores the formatted id in TerminalId.
     */
    public static String getAndroidId(Context ctx) {
        TerminalId= Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Uppercases the id and inserts a hyphen after every four characters except the last
        // group, so "abcd1234ef567890" becomes "ABCD-1234-EF56-7890".
        TerminalId = TerminalId.toUpperCase().replaceAll("(.{4})(?!$)", "$1-");
        return TerminalId;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }


    /**
     * Sends TerminalId and returns the response text. It returns "" when the transport or XML
     * parsing fails, and the fault text when the server answers with a SOAP fault.
     */
    public static String wsGetTerminalConfig(String TerminalId) {

        METHOD_NAME = "getTerminalConfig";
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        URL = Utils.ServerProtocol + Utils.Server + "/WServices.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        PropertyInfo TerminalPI = new PropertyInfo();
        TerminalPI.setName("TerminalId");
        TerminalPI.setValue(TerminalId);
        request.addProperty(TerminalPI);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        // The dotNet flag makes ksoap2 encode parameters the way an ASMX service expects.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // A transport or parse failure clears res, so the response is never read and "" is
        // returned.
        Boolean res = true;
        HttpTransportSE transport = new HttpTransportSE(URL, wsTimeOut);
        try {
            transport.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            res = false;
        } catch (XmlPullParserException e) {
            res = false;
        }
        String sErr = "";
        try {
            if (res) {
                // The cast assumes the server answers with a single simple value.
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                sErr = response.toString();
            }
        } catch (SoapFault e) {
            sErr = e.toString();
        }
        return sErr;
    }

    /**
     * Sends "CodigoMaquina~TextDetail"; for example, "M1" and "a~b" give "M1~a~b". It returns "OK"
     * after a fault-free reply, "" on a transport failure, or the fault text.
     */
    public static String wsSendData(String IdTerminal, String CodigoMaquina, String TextDetail) {

        String msg = CodigoMaquina + "~" + TextDetail;
        METHOD_NAME = "Post";
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        URL = Utils.ServerProtocol + Utils.Server + "/WServices.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("IdTerminal", IdTerminal);
        request.addProperty("Message", msg);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        Boolean res = true;
        HttpTransportSE transport = new HttpTransportSE(URL, wsTimeOut);

        try {
            transport.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            res = false;
        } catch (XmlPullParserException e) {
            res = false;
        }
        String sErr = "";
        try {
            if (res) {
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                sErr = response.toString();
                // The server's text is replaced by the fixed "OK", so callers test for that
                // literal rather than the reply.
                sErr="OK";
            }
        } catch (SoapFault e) {
            sErr = e.toString();
        }

        return sErr;
    }

    /**
     * Asks the server to run sqlSentence and replaces TableName's local rows with the result. It
     * returns "OK", "" on a transport failure, or the text of any later exception.
     */
    public static String wsGetTableZIP(String TableName, String sqlSentence, String CmdInsert){
        METHOD_NAME = "GetDataTableJSONZIP";
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        URL = Utils.ServerProtocol + Utils.Server + "/WServices.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("SqlSentence", sqlSentence);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        Boolean res = true;
        // Downloads use a fixed 10-second timeout rather than wsTimeOut.
        HttpTransportSE transport = new HttpTransportSE(URL, 10000);

        try {
            transport.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            res = false;
        } catch (XmlPullParserException e) {
            res = false;
        }
        String sErr = "";
        try {
            if (res) {
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                String input =response.toString();
                // The reply is Base64 text that decompress turns back into the JSON that
                // deserialize reads.
                input=decompress(input);
                deserialize(TableName, input,CmdInsert);
                sErr="OK";
            }
        } catch (Exception e) {
            sErr = e.toString();
        }

        return sErr;
    }

    /**
     * Same flow as wsGetTableZIP, except that the reply is plain JSON with no Base64 or GZIP step.
     */
    public static String wsGetTable(String TableName, String sqlSentence, String CmdInsert){
        METHOD_NAME = "GetDataTableJSON";
        SOAP_ACTION = NAMESPACE + METHOD_NAME;
        URL = Utils.ServerProtocol + Utils.Server + "/WServices.asmx";

        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
        request.addProperty("SqlSentence", sqlSentence);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        Boolean res = true;
        HttpTransportSE transport = new HttpTransportSE(URL, 10000);

        try {
            transport.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            res = false;
        } catch (XmlPullParserException e) {
            res = false;
        }
        String sErr = "";
        try {
            if (res) {
                SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                String input =response.toString();
                deserialize(TableName, input,CmdInsert);
                sErr="OK";
            }
        } catch (Exception e) {
            sErr = e.toString();
        }

        return sErr;
    }

    // Las filas anteriores quedan salvo que las nuevas se lean e inserten todas; el error pasa al llamador.
    public static void deserialize(String TableName, String sXML, String CmdInsert) {
        // With a raw LinkedList type, Gson yields generic values: JSON objects become maps and
        // numbers become doubles, which is the shape passed to BulkInsert.
        List recTable = new Gson().fromJson(sXML, new TypeToken<LinkedList>() {
        }.getType());
        SQLiteDatabase db = myDB.getWritableDatabase();
        db.beginTransaction();
        try {
            // TableName is concatenated straight into the SQL, so it must be a plain table name.
            myDB.DoCommand("delete from " + TableName);
            // An empty CmdInsert only clears the table.
            if (!CmdInsert.equals("")) {
                myDB.BulkInsert(CmdInsert, recTable);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Haversine great-circle distance in kilometres. For example, (0,0) to (0,1) gives a of about
     * 7.615e-5 and c of about 0.017453, which is about 111.19 km.
     */
    public double CalculationByDistance(double lat1, double lon1, double lat2, double lon2) {

        double Radius = 6371;//radius of earth in Km
        Double dLat = Math.toRadians(lat2 - lat1);
        Double dLon = Math.toRadians(lon2 - lon1);
        Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        Double c = 2 * Math.asin(Math.sqrt(a));
        return Radius * c;
    }

    /**
     * True for any text Double.parseDouble accepts, such as "1e3", "NaN" or " 5 " (parseDouble
     * trims whitespace). Null or "" return false because their exception is caught.
     */
    public static Boolean isDecimal(String sNumber)
    {
        try {
            Double.parseDouble(sNumber);
            return true;
        }
        catch (Exception e)
            {
            return false;
            }
    }

    public static boolean isConnected(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the mobile and Wi-Fi network types are checked; each must report CONNECTED to
        // count.
        return  (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * When EsFin is true, the result depends on elapsed time since CurrentTimeStart: after 30
     * minutes, fin must exceed iniTurno, and before that it may equal it. With values 100 and 100,
     * this gives true at 20 minutes and false at 45; with CurrentTimeStart null, it gives false.
     * When EsFin is false, the result is simply fin >= iniTurno.
     */
    public static Boolean CheckCounter(Double iniTurno, Double fin,Boolean EsFin)
    {
        Boolean bRes = false;
        double DiffTime = -1;
        if ( CurrentTimeStart!=null)
        {
            // Long division truncates before the value becomes a double, so 29 minutes 59 seconds
            // counts as 29.
            DiffTime=((new Date()).getTime() - CurrentTimeStart.getTime())/60000;
            if (DiffTime>=30) bRes=(fin>iniTurno); else bRes=(fin>=iniTurno);
        }
        if (!EsFin)
        {
            if (fin<iniTurno) bRes = false; else bRes=true;
        }
        return bRes;
    }

    /**
     * Writes into a "text" folder under the external storage root, and only when storage is
     * mounted. An existing file with the same name is overwritten, and true is returned only after
     * the write completes.
     */
    public static Boolean saveExternal(byte[] content, String sFileName)
    {
        Boolean bSave=false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root.getAbsolutePath() + "/text/");
            dir.mkdir();
            File file = new File(dir,sFileName);

            try (FileOutputStream f = new FileOutputStream(file)) {
                f.write(content);
                bSave=true;
            } catch (IOException e) {
                e.printStackTrace();
                bSave=false;
            }
        }
        return bSave;
    }

    public static Boolean saveExternal(String content, String sFileName)
    {
        // getBytes() uses the platform default charset.
        return saveExternal(content.getBytes(),sFileName);
    }

    /**
     * Produces raw GZIP bytes, with no leading header bytes and no Base64 step.
     */
    public static byte[] compress(String content) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream(content.length());
        GZIPOutputStream gzip = new GZIPOutputStream(obj);
        gzip.write(content.getBytes());
        // Closing the GZIP stream before toByteArray writes the GZIP trailer into obj.
        gzip.close();
        byte[] res=obj.toByteArray();
        obj.close();
        return res;
    }

    public static String decompress(String input) throws IOException {
        // Flag 0 is Base64.DEFAULT.
        byte[] b2 =Base64.decode(input,0);

        String outUTFString ="";
        ByteArrayOutputStream os;

        // Los primeros 4 bytes son una cabecera; el resto es GZIP
        if (b2.length>4) {
            ByteArrayInputStream in = new ByteArrayInputStream(b2, 4, b2.length - 4);
            GZIPInputStream  gz = new GZIPInputStream(in);
            os = new ByteArrayOutputStream();
            int res = 0;
            // Inflates one byte per read until the stream returns -1.
            while (res!=-1)
            {
                res = gz.read();
                if (res!=-1) os.write(res);
            }
            gz.close();
            os.close();
            outUTFString = new String( os.toByteArray(),"UTF-8");
        }
        return outUTFString;
    }
}
