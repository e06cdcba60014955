/*
 * Runs a shift on the seeded T01 machine while a StubServer takes what Main posts. It covers
 * activities and lost time recorded from the buttons, the spinners and power plug events. It also
 * covers the end of shift with its clean-up of old sent events, an event edited at the end and
 * posted again, and the timer that pings and resends unsent events. Setup leaves a machine chosen
 * but no shift started. Tests then check the tEventos rows as tipo:codigo:Estado and the messages
 * in the server's tMensajes.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShiftTest {
    private StubServer server;
    private Main main;

    @Before
    public void startShift() throws Exception {
        server = new StubServer();
        // The 60-second pingTime is what the timer test passes when it advances the clock 61
        // seconds.
        TestApp.prefs().edit().putString("server", server.address).putInt("pingTime", 60).commit();
        TestApp.seed();
        main = TestApp.start();
        TestApp.chooseMachine("T01", "Juan", "L100", "1200.5");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Each local event as tipo:codigo:Estado, in the order stored. */
    private static String events() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = Utils.myDB.getQuery("select tipo, codigo, Estado from tEventos order by idEvento")) {
            while (c.moveToNext()) {
                // A null codigo is appended as the text null, and an empty one leaves two colons,
                // as in TP:null:0 and INI::1.
                s.append(s.length() == 0 ? "" : ",").append(c.getString(0)).append(':').append(c.getString(1)).append(':').append(c.getString(2));
            }
        }
        return s.toString();
    }

    private String posted() throws Exception {
        return server.query("select Mensaje from tMensajes");
    }

    /**
     * Taps the view at index 1 of the spinner's parent as the spinner's own button, then idles so
     * that whatever the tap posted has run.
     */
    private void tapOtros(int spinnerId, int position) {
        Spinner spinner = main.findViewById(spinnerId);
        spinner.setSelection(position);
        ((ViewGroup) spinner.getParent()).getChildAt(1).performClick();
        TestApp.idle();
    }

    @Test
    public void activitiesAreReportedFromButtonsSpinnerAndPower() throws Exception {
        main.findViewById(R.id.btnAct1).performClick();
        // Before a shift starts, an activity button only shows this toast.
        assertEquals("Debe iniciar el turno", TestApp.toast());
        TestApp.startShift(main, "1201");

        main.findViewById(R.id.btnAct1).performClick();
        Dialog dialog = TestApp.dialog();
        assertEquals("Actividad: Arado", ((TextView) dialog.findViewById(R.id.diaACTlblTitle)).getText().toString());
        TestApp.type(dialog, R.id.diaACTHoraMotor, "1100");
        TestApp.click(dialog, R.id.diaACTbtnOk);
        // 1100 is below the 1201 given at the start of the shift.
        assertEquals("No puede ingresar un valor menor al anterior", ((EditText) dialog.findViewById(R.id.diaACTHoraMotor)).getError().toString());
        TestApp.type(dialog, R.id.diaACTHoraMotor, "1202");
        TextView fecha = dialog.findViewById(R.id.diaACTFechaHora);
        String today = fecha.getText().toString();
        // Yesterday, written as dd/MM/yyyy, is earlier than the shift start, so OK refuses it.
        // Today's text is put back afterwards.
        fecha.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() - Duration.ofDays(1).toMillis())));
        TestApp.click(dialog, R.id.diaACTbtnOk);
        assertEquals("Fecha/Hora no puede ser menor a la del inicio de turno.", fecha.getError().toString());
        assertTrue(dialog.isShowing());
        fecha.setText(today);
        TestApp.click(dialog, R.id.diaACTbtnOk);
        assertFalse(dialog.isShowing());
        assertEquals("Arado", ((TextView) main.findViewById(R.id.mainCurrentAction)).getText().toString());

        // Position 1 of the activity spinner is code 02. Its dialog is accepted without typing
        // anything, and the post checked below shows it reused 1202.0 from the first activity.
        tapOtros(R.id.main_spin_act_otros, 1);
        TestApp.click(TestApp.dialog(), R.id.diaACTbtnOk);

        // Plugging in power opens an activity dialog. Cancelling it stores a CANCELACT row with
        // code 02, that of the last activity.
        main.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        TestApp.idle();
        TestApp.click(TestApp.dialog(), R.id.diaACTbtnCancel);

        assertEquals("INI::1,ACT:01:1,ACT:02:1,CANCELACT:02:1", events());
        assertTrue(posted().contains("~ACT~02~1202.0~"));
    }

    @Test
    public void lostTimeIsReportedFromButtonsSpinnerAndPower() throws Exception {
        TestApp.startShift(main, "1201");

        main.findViewById(R.id.btnTP1).performClick();
        Dialog dialog = TestApp.dialog();
        assertEquals("Tiempo Perdido: Mantenimiento", ((TextView) dialog.findViewById(R.id.diaTPlblTitle)).getText().toString());
        TestApp.type(dialog, R.id.diaTPHoraMotor, "1000");
        // 1000 is below the shift start's 1201, so the dialog stays open. Then 1201 itself is
        // accepted.
        TestApp.click(dialog, R.id.diaTPbtnOk);
        assertTrue(dialog.isShowing());
        TestApp.type(dialog, R.id.diaTPHoraMotor, "1201");
        TestApp.click(dialog, R.id.diaTPbtnOk);

        // Position 1 of the lost-time spinner is reason 52.
        tapOtros(R.id.main_spin_tp_otros, 1);
        TestApp.click(TestApp.dialog(), R.id.diaTPbtnOk);

        // Unplugging power opens a lost-time dialog whose spinner has four entries. OK stores
        // another TP with code 52.
        main.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        TestApp.idle();
        Dialog asked = TestApp.dialog();
        assertEquals(4, ((Spinner) asked.findViewById(R.id.diaTP_spin_act)).getCount());
        TestApp.click(asked, R.id.diaTPbtnOk);

        assertEquals("INI::1,TP:50:1,TP:52:1,TP:52:1", events());
        assertTrue(posted().contains("~TP~50~1201.0~"));
    }

    @Test
    public void endOfShiftDeletesSentEventsOlderThanDaysToDelete() {
        // With the server closed, the INI and FIN rows made here are never sent and keep Estado 0.
        server.close();
        TestApp.startShift(main, "1201");
        SimpleDateFormat creado = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String[] cols = {"CreadoEl", "fechahora", "tipo", "Estado"};
        // 30L keeps the product a long: 30 * 24 * 3600 * 1000 is 2,592,000,000, which is past the
        // int maximum of 2,147,483,647.
        String old = creado.format(new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        Utils.myDB.insert("tEventos", cols, new String[]{old, "2020/01/01 08:00", "ACT", "1"});
        Utils.myDB.insert("tEventos", cols, new String[]{old, "2020/01/01 09:00", "TP", "0"});
        // Three extra rows are added: a 30-day-old sent ACT, a 30-day-old unsent TP and a
        // 1-day-old sent ACT. Only the first is expected to be deleted.
        Utils.myDB.insert("tEventos", cols, new String[]{creado.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)), "2020/01/02 08:00", "ACT", "1"});

        TestApp.nav(main, R.id.nav_logoff);
        Dialog fin = TestApp.dialog();
        // 1100 is below the 1201 given at start, so the end of shift is refused and the shift
        // stays active.
        TestApp.type(fin, R.id.finHoraMotor, "1100");
        ((CheckBox) fin.findViewById(R.id.finchkAccept)).setChecked(true);
        TestApp.click(fin, R.id.finbtnOk);
        assertEquals("Valor inválido", ((EditText) fin.findViewById(R.id.finHoraMotor)).getError().toString());
        assertTrue(Utils.isActive);

        TestApp.type(fin, R.id.finHoraMotor, "1201.5");
        TestApp.click(fin, R.id.finbtnOk);

        assertFalse(Utils.isActive);
        // The old sent ACT is gone. The unsent TP and the recent ACT remain, followed by the FIN
        // row.
        assertEquals("INI::0,TP:null:0,ACT:null:1,FIN::0", events());
    }

    @Test
    public void anEventEditedAtTheEndOfShiftIsPostedAgainAndItsOldRowDeleted() throws Exception {
        TestApp.startShift(main, "1201");
        main.findViewById(R.id.btnAct1).performClick();
        TestApp.click(TestApp.dialog(), R.id.diaACTbtnOk);

        TestApp.nav(main, R.id.nav_logoff);
        ListView list = TestApp.dialog().findViewById(R.id.eventsList);
        assertEquals(2, list.getCount());
        // the ACT row's view, recycled for the INI row, loses the ACT colour
        assertNull(list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list).getBackground());
        // Tapping the ACT row asks through an alert before the edit dialog opens.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        Dialog edit = TestApp.dialog();
        // An empty operator is refused with an error on that field.
        TestApp.type(edit, R.id.edttxtOperador, "");
        TestApp.click(edit, R.id.edtbtnOk);
        assertEquals("Debe ser ingresado.", ((EditText) edit.findViewById(R.id.edttxtOperador)).getError().toString());

        TestApp.type(edit, R.id.edttxtOperador, "Pedro");
        TestApp.click(edit, R.id.edtbtnOk);

        assertEquals("INI::1,ACT:01:1", events());
        try (Cursor c = Utils.myDB.getQuery("select Operador, idEvento from tEventos where tipo = 'ACT'")) {
            assertTrue(c.moveToFirst());
            assertEquals("Pedro", c.getString(0));
            // INI and the first ACT took ids 1 and 2. An id above 2, with only two rows left,
            // means the edit inserted a new row and deleted the old one.
            assertTrue(c.getInt(1) > 2);
        }
        assertTrue(posted().contains("~Pedro~ACT~01~"));
    }

    @Test
    public void runningShiftTicksPingsAndSendsUnsentEventsAgain() throws Exception {
        TestApp.startShift(main, "1201");
        // An unsent ACT with code 03 and Estado 0 is added after the INI.
        Utils.myDB.insert("tEventos", new String[]{"CreadoEl", "fechahora", "tipo", "codigo", "Estado"},
                new String[]{"2026/12/17 07:00:00", "2026/12/17 07:00", "ACT", "03", "0"});

        // 61 seconds of main-looper time is enough to pass the 60-second ping interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertTrue(((TextView) main.findViewById(R.id.mainTimeElapsed)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // No lost time has been recorded, so the hours stay at 0.0.
        assertEquals("0.0", ((TextView) main.findViewById(R.id.txtTPHoras)).getText().toString());
        String posted = posted();
        // The timer posts a PING and a BACK carrying the unsent row's CreadoEl. After that the row
        // reads Estado 1.
        assertTrue(posted, posted.contains("\"PING~") && posted.contains("\"BACK~2026/12/17 07:00:00~"));
        assertEquals("INI::1,ACT:03:1", events());
    }
}
