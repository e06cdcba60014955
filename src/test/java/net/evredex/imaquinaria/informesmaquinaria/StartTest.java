package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantingPermissionsLoadsSpinnersAndOpensMachineDialog() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Main.MyPREFERENCES, Context.MODE_PRIVATE).edit().putString("grupoMaquina", "1").commit();
        DBHelper db = new DBHelper(context);
        db.insert("tActividades", new String[]{"idActividad", "NombreActividad"}, new String[]{"01", "Arado"});
        db.insert("tGrupoActividad", new String[]{"idGrupoActividad", "idGrupo", "idActividad"}, new String[]{"1", "1", "01"});
        db.insert("tTiempoPerdido", new String[]{"idTiempoPerdido", "NombreTP"}, new String[]{"50", "Lluvia"});
        db.insert("tGrupoTiempoPerdido", new String[]{"idGrupoTiempoPerdido", "idGrupo", "idTiempoPerdido"}, new String[]{"1", "1", "50"});
        db.close();

        Main main = TestApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(TestApp.dialog());

        TestApp.grant(main);

        Dialog dialog = TestApp.dialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.diatxtMaquina));
        assertEquals("01: Arado", ((Spinner) main.findViewById(R.id.main_spin_act_otros)).getSelectedItem());
        assertEquals("50: Lluvia", ((Spinner) main.findViewById(R.id.main_spin_tp_otros)).getSelectedItem());
        assertEquals("ABCD-1234-EF56-7890", Utils.TerminalId);
    }
}
