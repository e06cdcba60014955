/*
 * Helpers that drive Main under Robolectric the way a user would. They launch it with an
 * ANDROID_ID and with AsyncTask work run inline, and grant the permissions it asked for. Other
 * helpers seed the database, type into and tap dialogs, use the drawer and the options menu, and
 * read the latest dialog, toast and SharedPreferences. Most actions end with idle, so that work
 * posted to the main looper has run before a test checks the screen. Tests seed and set
 * preferences before start.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Starts Main as the launcher does, on a device that has an ANDROID_ID, with background work run in place. */
final class TestApp {
    /**
     * Main shows this value as the terminal id ABCD-1234-EF56-7890, upper-cased in groups of four.
     */
    static final String ANDROID_ID = "abcd1234ef567890";

    static Main launch() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // AsyncTasks run inline on the calling thread, so background work has finished when each
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Utils keeps its state in statics, which outlive one test's application
        Utils.myDB = null;
        Utils.CurrentMaquina = null;
        Utils.AccionesACT = null;
        Utils.AccionesTP = null;
        // setup takes the activity through create, start and resume, after which its permission
        // request can be read.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The user grants every permission that Main asked for. */
    static void grant(Main main) {
        // Uses the last request made, so Main must have asked first; if no request was made,
        // request is null and this line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granting on the shadow application keeps the permissions for later launches. The
        // callback below reports every one as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs what the grant posted, such as opening the machine dialog.
        idle();
    }

    static Main start() {
        Main main = launch();
        grant(main);
        return main;
    }

    static void idle() {
        // Runs the main looper's tasks that are due now. Delayed tasks wait until the clock is
        // advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        // Returns null when no dialog has been shown.
        return ShadowDialog.getLatestDialog();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Main.MyPREFERENCES, Context.MODE_PRIVATE);
    }

    /** A machine of group 1 with its lot, activities, lost-time reasons and preset actions, as a refresh leaves them. */
    static void seed() {
        // Writes through a DBHelper of its own, closed at the end, before Main opens the database.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insert("tEquipos", new String[]{"CodigoUsuario", "Descripcion", "idGrupo", "Grupo", "HoraMotor", "HoraMotor2", "Consume", "Produce"},
                new String[]{"T01", "Tractor 01", "1", "Tractores", "1200.5", "0", "Diesel", ""});
        db.insert("tItems", new String[]{"Tipo", "Codigo", "Descripcion"}, new String[]{"LOTE", "L100", "Lote 100"});
        String[][] rows = {{"ACT", "01", "Arado"}, {"ACT", "02", "Rastra"}, {"TP", "50", "Mantenimiento"}, {"TP", "52", "Lluvia"}};
        for (int i = 0; i < rows.length; i++) {
            // Ids 1 to 4 serve both as group link ids and as action positions. For example, TP 50,
            // the third row, gets id 3 and Posicion 3.
            String id = String.valueOf(i + 1);
            boolean act = rows[i][0].equals("ACT");
            db.insert(act ? "tActividades" : "tTiempoPerdido", new String[]{act ? "idActividad" : "idTiempoPerdido", act ? "NombreActividad" : "NombreTP"},
                    new String[]{rows[i][1], rows[i][2]});
            db.insert(act ? "tGrupoActividad" : "tGrupoTiempoPerdido", new String[]{act ? "idGrupoActividad" : "idGrupoTiempoPerdido", "idGrupo", act ? "idActividad" : "idTiempoPerdido"},
                    new String[]{id, "1", rows[i][1]});
            db.insert("tGrupoAcciones", new String[]{"idGrupoAcciones", "idGrupo", "Tipo", "Posicion", "AccionCodigo", "AccionDescripcion"},
                    new String[]{id, "1", rows[i][0], id, rows[i][1], rows[i][2]});
        }
        db.close();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    static void click(Dialog dialog, int id) {
        // Idling after the tap lets the dialogs and screen updates posted by the click run first.
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Fills the machine dialog that is open and taps OK. */
    static void chooseMachine(String maquina, String operador, String lote, String horaMotor) {
        Dialog dialog = dialog();
        type(dialog, R.id.diatxtMaquina, maquina);
        type(dialog, R.id.diatxtOperador, operador);
        type(dialog, R.id.diatxtLote, lote);
        type(dialog, R.id.diatxtHoraMotor, horaMotor);
        click(dialog, R.id.diabtnOk);
    }

    /**
     * Takes the same path as tapping a drawer item, then idles so that what it posted has run.
     */
    static void nav(Main main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String toast() {
        // Returns the latest toast since the test began, so an older toast is still read if none
        // followed it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts a shift on the machine chosen: the drawer's start of shift, a shift picked, OK. */
    static void startShift(Main main, String horaMotor) {
        nav(main, R.id.nav_logon);
        Dialog turno = dialog();
        // After the engine hours are typed, position 1 of the spinner picks a shift.
        type(turno, R.id.iniHoraMotor, horaMotor);
        ((Spinner) turno.findViewById(R.id.ddIniHour)).setSelection(1);
        click(turno, R.id.inibtnOk);
    }

    /** Opens the options menu's settings and answers the PIN dialog. */
    static AlertDialog pin(Main main, String pin) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog is returned so that tests can check whether a newer dialog replaced it.
        return dialog;
    }
}
