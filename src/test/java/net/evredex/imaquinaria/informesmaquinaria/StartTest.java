/*
 * Launches Main with no permission granted yet. It must ask for permissions with request code 100,
 * including fine location, and show no dialog until they are granted. After the grant it must open
 * the machine dialog, fill both spinners and set the terminal id. A second launch, with the
 * permissions already granted, must skip the request and do the same.
 */
package net.evredex.imaquinaria.informesmaquinaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.Spinner;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantingPermissionsLoadsSpinnersAndOpensMachineDialog() {
        // Group 1 matches the group of the seeded actions that the spinner assertions read.
        TestApp.prefs().edit().putString("grupoMaquina", "1").commit();
        TestApp.seed();

        Main main = TestApp.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(TestApp.dialog());

        TestApp.grant(main);

        Dialog dialog = TestApp.dialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.diatxtMaquina));
        // Each spinner item is a code and a name joined by a colon.
        assertEquals("01: Arado", ((Spinner) main.findViewById(R.id.main_spin_act_otros)).getSelectedItem());
        assertEquals("50: Mantenimiento", ((Spinner) main.findViewById(R.id.main_spin_tp_otros)).getSelectedItem());
        assertEquals("ABCD-1234-EF56-7890", Utils.TerminalId);

        // started again with the permissions granted before, it asks nothing and does the same
        main = TestApp.launch();
        // The grant made by TestApp.grant is still in place, so no new request is made.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNotSame(dialog, TestApp.dialog());
        assertTrue(TestApp.dialog().isShowing());
        assertEquals("01: Arado", ((Spinner) main.findViewById(R.id.main_spin_act_otros)).getSelectedItem());
    }
}
