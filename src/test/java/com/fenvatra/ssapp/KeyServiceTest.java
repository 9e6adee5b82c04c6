/*
 * Checks KeyService's start, its handling of USB attach, detach and permission answers, and its
 * destroy, all through the AppStart host with two keys plugged before MainActivity launches. Each
 * test first delivers the activity's delayed start, then drains the broadcast record with
 * host.broadcasts(), so later assertions see only what the step under test sent, in order. The
 * activity's text fields are read after each step to check that the screen followed the
 * broadcasts. The shared host is torn down after every test by host.stop.
 */
package com.fenvatra.ssapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyServiceTest {
    private final AppStart host = new AppStart();

    /**
     * Both keys are permitted and both storage permissions are held before launch, so the activity
     * asks for nothing; KeyService is created for the bind but only gets its start command when a
     * test calls deliverStart.
     */
    @Before
    public void launchWithTwoKeys() {
        host.plug(AppStart.key(1), true);
        host.plug(AppStart.key(2), true);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.launch();
    }

    /**
     * A test that destroys the service itself sets host.service to null, so host.stop then
     * destroys only the activity and the service is not destroyed twice.
     */
    @After
    public void stop() {
        host.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startRunsTheRuntimeInTheForegroundOnce() {
        host.deliverStart();
        // The service runs in the foreground, with its notification posted under id 110 on the
        // named channel.
        assertNotNull(shadowOf(notifications()).getNotification(110));
        assertNotNull(notifications().getNotificationChannel("com.appname.notification.channel"));
        // Exactly one broadcast, the started one, with status 0; the count field shows the two
        // keys plugged in setup.
        List<Intent> sent = host.broadcasts();
        assertEquals(Arrays.asList(KeyService.ACTION_DONGLE_SERVICE_STARTED), AppStart.actions(sent));
        // The default of -1 makes a missing status extra fail the check instead of passing as 0.
        assertEquals(0, sent.get(0).getIntExtra(KeyService.SERVICE_STATUS, -1));
        assertEquals("运行中", host.field(R.id.txtStatus));
        assertEquals("2", host.field(R.id.txtDeviceCount));

        // A second start command, with start id 2, on a running service must send nothing at all,
        // so the runtime is started only once.
        host.service.startCommand(0, 2);
        host.idle();
        assertTrue(host.broadcasts().isEmpty());
    }

    @Test
    public void startBeforeAndroidOShowsTheConfiguredNotification() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered only around the start and restored in finally, so a failing start
        // cannot leave later tests on the lower level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            host.deliverStart();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Below Android O the notification itself must carry a small icon and a content intent
        // whose saved intent opens MainActivity.
        Notification shown = shadowOf(host.service.get()).getLastForegroundNotification();
        assertNotNull(shown.getSmallIcon());
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void failedStartSendsTheFirstFailingCode() {
        // Calling KeyJNI.ss_init before the service does makes the service's own start fail in
        // this test; the started broadcast is still sent, with a non-zero status.
        KeyJNI.ss_init();
        host.deliverStart();
        List<Intent> sent = host.broadcasts();
        assertEquals(Arrays.asList(KeyService.ACTION_DONGLE_SERVICE_STARTED), AppStart.actions(sent));
        // The default here is 0, so a missing status extra fails instead of passing.
        assertNotEquals(0, sent.get(0).getIntExtra(KeyService.SERVICE_STATUS, 0));
        assertEquals("服务不可用", host.field(R.id.txtStatus));
        assertEquals("服务不可用", host.field(R.id.txtDeviceCount));
    }

    @Test
    public void attachedPermittedKeyIsCountedAndAnnounced() {
        host.deliverStart();
        // Drains the start broadcast so the lists below hold only what the attaches caused.
        host.broadcasts();
        // This device has the key's vendor id but product id 1, so it is not taken as a key and
        // only the system's own attach broadcast is recorded.
        UsbDevice other = AppStart.device("/dev/bus/usb/002/001", 7104, 1);
        host.plug(other, true);
        host.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        assertEquals(Arrays.asList(UsbManager.ACTION_USB_DEVICE_ATTACHED), AppStart.actions(host.broadcasts()));

        UsbDevice key = AppStart.key(3);
        host.plug(key, true);
        host.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, key);
        List<Intent> sent = host.broadcasts();
        // A key adds a count change and then a new-dongle broadcast carrying the device, and the
        // count goes from 2 to 3.
        assertEquals(Arrays.asList(UsbManager.ACTION_USB_DEVICE_ATTACHED, KeyService.ACTION_DONGLE_COUNTED_CHANGE,
                KeyService.ACTION_NEW_DONGLE), AppStart.actions(sent));
        assertEquals(key, sent.get(2).getParcelableExtra(KeyService.ELITE5_DEVICE_OBJECT));
        assertEquals("3", host.field(R.id.txtDeviceCount));
    }

    /** Attaches a key without permission, which only sends a request, then answers it as the system does. */
    private void attachUnpermittedKeyAndAnswer(boolean granted) throws Exception {
        host.deliverStart();
        host.broadcasts();
        UsbDevice key = AppStart.key(3);
        // Plugged without permission, the key's attach only makes a permission request, so no
        // count change is sent and the field stays at 2.
        host.plug(key, false);
        host.send(UsbManager.ACTION_USB_DEVICE_ATTACHED, key);
        assertEquals(Arrays.asList(UsbManager.ACTION_USB_DEVICE_ATTACHED), AppStart.actions(host.broadcasts()));
        assertEquals("2", host.field(R.id.txtDeviceCount));

        // The device's permission is set to the answer before the pending request is fired with
        // the extras the system adds, so any check made while handling the answer sees the same
        // state.
        host.plug(key, granted);
        host.permissionRequest().send(host.app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, key).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        host.idle();
    }

    @Test
    public void attachedKeyWithoutPermissionIsCountedOnTheGrant() throws Exception {
        attachUnpermittedKeyAndAnswer(true);
        // The fired request shows as its own broadcast, followed by a count change only; a grant
        // sends no new-dongle broadcast.
        assertEquals(Arrays.asList(KeyService.ACTION_USB_PERMISSION, KeyService.ACTION_DONGLE_COUNTED_CHANGE),
                AppStart.actions(host.broadcasts()));
        assertEquals("3", host.field(R.id.txtDeviceCount));
    }

    @Test
    public void deniedKeyPermissionWarnsAndChangesNothing() throws Exception {
        attachUnpermittedKeyAndAnswer(false);
        assertEquals("用户工具 ss_init未获取到加密锁权限", ShadowToast.getTextOfLatestToast());
        // On a denial the warning toast is shown and nothing follows the request's own broadcast.
        assertEquals(Arrays.asList(KeyService.ACTION_USB_PERMISSION), AppStart.actions(host.broadcasts()));
        assertEquals("2", host.field(R.id.txtDeviceCount));
    }

    @Test
    public void detachedKeyIsUncountedAndAnnounced() {
        host.deliverStart();
        host.broadcasts();
        UsbDevice key = AppStart.key(2);
        // The key leaves the manager before the detach is sent; the count drops from 2 to 1 and
        // the removal broadcast carries the device.
        shadowOf(host.usbManager()).removeUsbDevice(key);
        host.send(UsbManager.ACTION_USB_DEVICE_DETACHED, key);
        List<Intent> sent = host.broadcasts();
        assertEquals(Arrays.asList(UsbManager.ACTION_USB_DEVICE_DETACHED, KeyService.ACTION_DONGLE_COUNTED_CHANGE,
                KeyService.ACTION_REMOVE_DONGLE), AppStart.actions(sent));
        assertEquals(key, sent.get(2).getParcelableExtra(KeyService.ELITE5_DEVICE_OBJECT));
        assertEquals("1", host.field(R.id.txtDeviceCount));
        // No permission request exists, as every key in this test was plugged with permission.
        assertNull(host.permissionRequest());
    }

    @Test
    public void destroyStopsTheRuntimeAndTellsTheScreen() {
        host.deliverStart();
        host.broadcasts();
        host.service.destroy();
        // Cleared so the @After stop does not destroy the service again.
        host.service = null;
        // Idling lets the stopped broadcast reach the activity before the fields are read.
        host.idle();
        assertEquals(Arrays.asList(KeyService.ACTION_DONGLE_SERVICE_STOPED), AppStart.actions(host.broadcasts()));
        assertEquals("已停止，请重启应用", host.field(R.id.txtStatus));
        // Destroy also removes the foreground notification and unregisters the receiver for USB
        // attaches.
        assertNull(shadowOf(notifications()).getNotification(110));
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).isEmpty());
    }
}
