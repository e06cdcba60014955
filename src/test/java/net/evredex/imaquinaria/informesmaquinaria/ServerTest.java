/*
 * Runs Main against a StubServer process reached over SOAP. The tests cover syncing the terminal
 * settings, refreshing the seven catalogue tables from the server, and a start of shift whose INI
 * event reaches the server's tMensajes. Each test starts its own server and points the server and
 * clientId preferences at it before Main starts. The server is stopped after each test.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // These preferences are written before any Main starts, so every test's Main sees this
        // server and clientId IPG.
        TestApp.prefs().edit().putString("server", server.address).putString("clientId", "IPG").commit();
    }

    @After
    public void stopServer() {
        server.close();
    }


    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsSyncFillsTheTerminalConfigAndRefusesAServerThatIsNoUrl() {
        Main main = TestApp.start();
        TestApp.pin(main, "0000");
        Dialog settings = TestApp.dialog();

        // Sync fills the dialog's fields and Utils.ClientName. The server in use stays the stub's
        // address, as the last assertion of this test shows.
        TestApp.click(settings, R.id.btnSync);
        assertEquals("localhost:8080", text(settings, R.id.configServer));
        assertEquals("T01", text(settings, R.id.configEquipo));
        assertEquals("60", text(settings, R.id.configPingTime));
        assertEquals("Ingenio IPG", Utils.ClientName);

        // Text that is not a server address makes sync refuse with a toast and leaves Utils.Server
        // unchanged.
        TestApp.type(settings, R.id.configServer, "no es un servidor");
        TestApp.click(settings, R.id.btnSync);
        assertEquals("Servidor inválido.", TestApp.toast());
        assertEquals(server.address, Utils.Server);
    }

    /**
     * Reads the first column of the first row, which for count(*) is the count. The cursor is
     * closed by try-with-resources.
     */
    private static int count(String sql) {
        try (Cursor c = Utils.myDB.getQuery(sql)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void refreshReplacesTheSevenTablesWithTheClientsRows() throws Exception {
        // With myDB cleared, an old VIEJA machine is written straight into the database file, and
        // the refresh must remove it.
        Utils.myDB = null;
        new DBHelper(RuntimeEnvironment.getApplication()).insert("tEquipos",
                new String[]{"CodigoUsuario", "HoraMotor", "HoraMotor2"}, new String[]{"VIEJA", "1", "1"});
        Main main = TestApp.start();

        TestApp.nav(main, R.id.nav_send);

        assertEquals("Proceso Terminado.", TestApp.toast());
        // These counts are those of the server's rows. Neither VIEJA nor K01 is left in tEquipos.
        assertEquals(3, count("select count(*) from tEquipos"));
        assertNull(Utils.myDB.getMaquina("VIEJA"));
        assertNull(Utils.myDB.getMaquina("K01"));
        assertEquals(2, count("select count(*) from tItems"));
        assertEquals(4, count("select count(*) from tActividades"));
        assertEquals(4, count("select count(*) from tTiempoPerdido"));
        assertEquals(6, count("select count(*) from tGrupoAcciones"));
        assertEquals(4, count("select count(*) from tGrupoActividad"));
        assertEquals(5, count("select count(*) from tGrupoTiempoPerdido"));
        // Nothing in this test seeds T01, so its 1200.5 engine hours come from the refreshed row.
        assertEquals(1200.5, Utils.myDB.getMaquina("T01").HoraMotor, 0);

        TestApp.nav(main, R.id.nav_camera);
        // T02 and lot L200 exist only after the refresh, so choosing them shows that the screen
        // uses the refreshed tables. Here the button shows the action name alone.
        TestApp.chooseMachine("T02", "Juan", "L200", "10");
        assertEquals("Tractor 02", ((TextView) main.findViewById(R.id.txtMaquinaDes)).getText().toString());
        assertEquals("Rastra", ((Button) main.findViewById(R.id.btnAct2)).getText().toString());

        // a lot twice on the server: the refresh fails and the lots already here stay
        server.query("insert into tItems values ('LOTE', 'L100', 'Lote 100', NULL, NULL, 'IPG') returning Codigo");
        TestApp.nav(main, R.id.nav_send);
        assertEquals("No logro contactar al servidor.", TestApp.toast());
        assertEquals(2, count("select count(*) from tItems"));
    }

    @Test
    public void startOfShiftStoresAnIniEventThatTheServerTakes() throws Exception {
        Main main = TestApp.start();
        // A refresh runs first so that the lot and shift checks below use the server's tables;
        // then the machine dialog is reopened.
        TestApp.nav(main, R.id.nav_send);
        TestApp.nav(main, R.id.nav_camera);
        TestApp.chooseMachine("T01", "Juan", "L100", "1200.5");

        TestApp.nav(main, R.id.nav_logon);
        Dialog turno = TestApp.dialog();
        TestApp.type(turno, R.id.initxtOS, "L999");
        TestApp.type(turno, R.id.iniHoraMotor, "1201");
        // One tap reports both problems: L999 is not a lot, and no shift has been picked.
        TestApp.click(turno, R.id.inibtnOk);
        assertEquals("LOTE NO EXISTE", ((EditText) turno.findViewById(R.id.initxtOS)).getError().toString());
        assertEquals("Debe de seleccionar el turno", TestApp.toast());

        // After the lot is corrected, position 1 picks a shift. With the spinner left unchanged,
        // the tap above produced the toast.
        TestApp.type(turno, R.id.initxtOS, "L100");
        ((Spinner) turno.findViewById(R.id.ddIniHour)).setSelection(1);
        TestApp.click(turno, R.id.inibtnOk);

        assertTrue(Utils.isActive);
        try (Cursor c = Utils.myDB.getQuery("select Estado, Ubicacion, HoraMotor from tEventos where tipo = 'INI'")) {
            assertTrue(c.moveToFirst());
            // The INI row has Estado 1, with L100 stored as Ubicacion and 1201 as HoraMotor.
            assertEquals(1, c.getInt(0));
            assertEquals("L100", c.getString(1));
            assertEquals(1201, c.getDouble(2), 0);
        }
        String posted = server.query("select Mensaje from tMensajes");
        // The server's answer must begin with a CHG~ message, and the text must hold ~T01~ and
        // ~INI~.
        assertTrue(posted, posted.contains("~T01~") && posted.contains("~INI~") && posted.startsWith("[{\"Mensaje\": \"CHG~"));
    }
}
