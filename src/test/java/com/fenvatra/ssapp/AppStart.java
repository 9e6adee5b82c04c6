package com.fenvatra.ssapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start under Robolectric, which plays Android's part and no more: it plugs stand-in
 * keys into the UsbManager, launches MainActivity, creates KeyService for the activity's bind and
 * gives it the start command that the activity sends. The tests use the same host.
 * Run: mvn -q test -Dtest=AppStart -Dkeys=N
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static final int[] FIELDS = {R.id.txtVersion, R.id.txtDeviceType, R.id.txtStatus, R.id.txtinfo, R.id.txtDeviceCount};

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<KeyService> service;
    ActivityController<MainActivity> activity;

    /** A USB device with one interface that holds an interrupt IN endpoint. */
    static UsbDevice device(String name, int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 3, 64, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 3, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    static UsbDevice key(int number) {
        return device(String.format("/dev/bus/usb/001/%03d", number), 7104, 85);
    }

    UsbManager usbManager() {
        return (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    void plug(UsbDevice device, boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
    }

    /** Creates KeyService for the activity's bind, which gets the binder from its onBind. */
    void serveBind() {
        service = Robolectric.buildService(KeyService.class).create();
        Intent bind = new Intent(app, KeyService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, KeyService.class), service.get().onBind(bind));
    }

    void launch() {
        serveBind();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).clearStartedServices();
    }

    /** Lets the activity's one-second delay pass, then gives KeyService the start it asked for. */
    void deliverStart() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        idle();
    }

    /** Broadcasts, as the system does, a USB event for the device. */
    void send(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** The permission request the app made, if any. */
    PendingIntent permissionRequest() {
        return PendingIntent.getBroadcast(app, 0, new Intent(KeyService.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE);
    }

    /** The broadcasts sent since the last call, in order. */
    List<Intent> broadcasts() {
        List<Intent> intents = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return intents;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As a stop of the app: KeyService is destroyed, so the runtime is left unready. */
    void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    String field(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        for (int id : FIELDS) {
            text.append(app.getResources().getResourceEntryName(id)).append(": ").append(field(id)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void start() {
        int keys = Integer.getInteger("keys", 2);
        for (int i = 1; i <= keys; i++) {
            plug(key(i), true);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        System.out.print("MainActivity launched\n" + screen());
        deliverStart();
        System.out.print("KeyService started\n" + screen());
        stop();
    }
}
