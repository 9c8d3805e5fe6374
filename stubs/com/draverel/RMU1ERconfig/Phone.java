package com.draverel.RMU1ERconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone (Android itself is Robolectric): it does what the system does for the
 * app, starting and binding BTService, launching the manifest's launcher activity and running the
 * main looper. Run as the README's start command, it starts the app, prints the texts on screen
 * and writes a picture of the window to target/RMU1ERconfig.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

    /** Creates BTService the way the system would on startService, and hands its binder to bindService. */
    static BTService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BTService.class);
        service = Robolectric.buildService(BTService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BTService.class), service.onBind(intent));
        return service;
    }

    /** Launches NavMenu with BTService bound, and lets the main looper run for a moment. */
    static ActivityController<NavMenu> launch() {
        // a phone with Bluetooth LE, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        startService();
        ActivityController<NavMenu> controller = Robolectric.buildActivity(NavMenu.class).setup();
        idle(500);
        return controller;
    }

    /** Ends what the last launch left running: the app's link, scan and queued MBP work. */
    static void shutDown() {
        if (service != null) {
            service.stopScanning();
            service.manualDisconnect(true);
            service = null;
        }
    }

    private static BTService service;

    /** Runs the main looper for the given time, in small steps so other threads can post to it. */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** The texts of every shown view in the activity's window and the dialog on top, in order. */
    static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into a PNG file. */
    static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Grants what the app asks for, as the user would on the system's permission dialogs. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(20);
        return condition.getAsBoolean();
    }

    @Test
    public void run() throws Exception {
        new Rmu1erDevice(0).advertise();
        ActivityController<NavMenu> controller = launch();
        idle(3000);
        for (String text : screenTexts(controller.get()))
            System.out.println("SCREEN: " + text);
        File png = new File("target/RMU1ERconfig.png");
        screenshot(controller.get(), png);
        System.out.println("PNG: " + png.getAbsolutePath());
    }
}
