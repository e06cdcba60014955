/*
 * Drives Main's screen with the seeded T01 machine. It covers the machine dialog's checks and what
 * a valid choice writes to the screen and to SharedPreferences. It also covers the PIN in front of
 * settings and the settings checks, and leaving with the back key while a shift is open and after
 * it ends. A last test sets the date from the date dialog. Each test starts from a seeded database
 * and a Main that has been granted its permissions, which leaves the machine dialog open.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;

    /**
     * Runs before every test, so each test gets a new Main whose latest dialog is the machine
     * dialog opened after the grant.
     */
    @Before
    public void start() {
        TestApp.seed();
        main = TestApp.start();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error, so assertEquals can compare against null
     * directly.
     */
    private static String error(Dialog dialog, int id) {
        CharSequence error = ((EditText) dialog.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void machineOperatorAndLotFillTheMainScreen() {
        Dialog dialog = TestApp.dialog();
        // All three fields fail at once: X99 is not in tEquipos, the operator is empty and L999 is
        // not a seeded lot. The dialog stays open.
        TestApp.chooseMachine("X99", "", "L999", "1200.5");
        assertEquals("Esta maquina NO EXISTE", error(dialog, R.id.diatxtMaquina));
        assertEquals("Requerido", error(dialog, R.id.diatxtOperador));
        assertEquals("LOTE NO EXISTE", error(dialog, R.id.diatxtLote));
        assertTrue(dialog.isShowing());

        TestApp.chooseMachine("T01", "Juan", "L100", "1200.5");

        assertFalse(dialog.isShowing());
        assertEquals("T01 Tractor 01 Juan L100 1200.5", text(R.id.txtMaquina) + " " + text(R.id.txtMaquinaDes) + " "
                + text(R.id.txtOperador) + " " + text(R.id.txtLote) + " " + text(R.id.txtHoraMotor));
        SharedPreferences prefs = TestApp.prefs();
        // grupoMaquina 1 is the idGrupo seeded for T01.
        assertEquals("T01 1 Juan L100", prefs.getString("maquina", "") + " " + prefs.getString("grupoMaquina", "") + " "
                + prefs.getString("operador", "") + " " + prefs.getString("lote", ""));
        Button act2 = main.findViewById(R.id.btnAct2);
        // The second seeded ACT action gives this button its text and its tag, the activity code
        // 02. With only two ACT actions in the seed, the third button is expected to be invisible.
        assertEquals("Rastra 02", act2.getText() + " " + act2.getTag());
        assertEquals(View.VISIBLE, act2.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btnAct3).getVisibility());
        assertEquals("Mantenimiento", ((Button) main.findViewById(R.id.btnTP1)).getText().toString());
        // The spinner has two entries, one for each seeded activity.
        assertEquals(2, ((Spinner) main.findViewById(R.id.main_spin_act_otros)).getCount());

        // Each of the three views reopens the machine dialog as a new dialog with the current
        // machine filled in.
        for (int id : new int[]{R.id.txtMaquina, R.id.lblOperador, R.id.lblLote}) {
            Dialog before = TestApp.dialog();
            main.findViewById(id).performClick();
            TestApp.idle();
            assertNotSame(before, TestApp.dialog());
            assertEquals("T01", ((EditText) TestApp.dialog().findViewById(R.id.diatxtMaquina)).getText().toString());
        }
        Dialog before = TestApp.dialog();
        // The drawer's camera entry reopens the dialog as well, with the operator filled in.
        TestApp.nav(main, R.id.nav_camera);
        assertNotSame(before, TestApp.dialog());
        assertEquals("Juan", ((EditText) TestApp.dialog().findViewById(R.id.diatxtOperador)).getText().toString());
    }


    @Test
    public void settingsBehindThePinAreSaved() {
        // A wrong PIN shows a toast and opens nothing, so the PIN dialog stays the latest one.
        AlertDialog wrong = TestApp.pin(main, "1234");
        assertEquals("Clave Invalida", TestApp.toast());
        assertSame(wrong, TestApp.dialog());
        // With 0377 no new dialog opens either; no assertion is made on a toast here.
        AlertDialog master = TestApp.pin(main, "0377");
        assertSame(master, TestApp.dialog());

        // With 0000 the settings dialog opens. It shows the ANDROID_ID set by TestApp, upper-cased
        // and split into groups of four.
        TestApp.pin(main, "0000");
        Dialog settings = TestApp.dialog();
        assertEquals("ABCD-1234-EF56-7890", ((TextView) settings.findViewById(R.id.txtTerminal)).getText().toString());
        TestApp.type(settings, R.id.configServer, "127.0.0.1:9090");
        TestApp.type(settings, R.id.configEquipo, "T01");
        TestApp.type(settings, R.id.configPIN, "4321");
        // 10 falls below the 30-second minimum for pingTime while clockTime 7 passes, so only the
        // ping field gets an error and the dialog stays open.
        TestApp.type(settings, R.id.configPingTime, "10");
        TestApp.type(settings, R.id.configClockTime, "7");
        TestApp.click(settings, R.id.configbtnOk);
        assertEquals("Debe ser mayor a 30 segundos", error(settings, R.id.configPingTime));
        assertTrue(settings.isShowing());

        TestApp.type(settings, R.id.configPingTime, "45");
        TestApp.click(settings, R.id.configbtnOk);

        assertFalse(settings.isShowing());
        SharedPreferences prefs = TestApp.prefs();
        // pingTime and clockTime are stored as ints. clientId is expected to be IPG, although no
        // field in this dialog sets it.
        assertEquals("127.0.0.1:9090 T01 4321 45 7 IPG", prefs.getString("server", "") + " " + prefs.getString("maquina", "") + " "
                + prefs.getString("adminPin", "") + " " + prefs.getInt("pingTime", 0) + " " + prefs.getInt("clockTime", 0) + " "
                + prefs.getString("clientId", ""));
    }

    @Test
    public void backKeyAsksBeforeLeavingAndRefusesWhileAShiftIsOpen() {
        TestApp.chooseMachine("T01", "Juan", "L100", "1200.5");
        // Loopback port 1 is used as the server, since no StubServer runs in this class.
        TestApp.prefs().edit().putString("server", "127.0.0.1:1").commit();
        TestApp.startShift(main, "1201");

        // While a shift is open, back only shows a toast and the activity keeps running.
        main.onBackPressed();
        assertEquals("Su turno aun esta activo.  NO puede salirse.", TestApp.toast());
        assertFalse(main.isFinishing());

        TestApp.nav(main, R.id.nav_logoff);
        Dialog fin = TestApp.dialog();
        // 1201.5 is above the 1201 given at the start of the shift and the box is ticked, so OK
        // ends the shift.
        TestApp.type(fin, R.id.finHoraMotor, "1201.5");
        ((CheckBox) fin.findViewById(R.id.finchkAccept)).setChecked(true);
        TestApp.click(fin, R.id.finbtnOk);
        main.onBackPressed();
        // With no shift open, back asks through an alert, and that alert's positive button
        // finishes Main.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void dateOnTheMainScreenIsSetFromTheDateDialog() {
        main.findViewById(R.id.txtDate).performClick();
        DatePickerDialog dialog = (DatePickerDialog) TestApp.dialog();
        // updateDate takes zero-based months, so 0 is January. The label shows day/month/year
        // without padding, giving 5/1/2026.
        dialog.updateDate(2026, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertEquals("5/1/2026", ((TextView) main.findViewById(R.id.dateView)).getText().toString());
    }
}
