package net.evredex.imaquinaria.informesmaquinaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/** Starts Main as the launcher does, on a device that has an ANDROID_ID, with background work run in place. */
final class TestApp {
    static final String ANDROID_ID = "abcd1234ef567890";

    static Main launch() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Utils keeps its state in statics, which outlive one test's application
        Utils.myDB = null;
        Utils.CurrentMaquina = null;
        Utils.AccionesACT = null;
        Utils.AccionesTP = null;
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The user grants every permission that Main asked for. */
    static void grant(Main main) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    static Main start() {
        Main main = launch();
        grant(main);
        return main;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
