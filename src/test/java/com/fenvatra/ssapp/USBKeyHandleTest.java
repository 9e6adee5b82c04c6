/*
 * Checks USBKeyHandle's static helpers against the UsbManager shadow: listing keys, opening one,
 * reading its status and asking for permission. Before each test initContext receives the
 * application whose UsbManager shadow the test fills with devices.
 */
package com.fenvatra.ssapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class USBKeyHandleTest {
    private final AppStart host = new AppStart();

    @Before
    public void init() {
        USBKeyHandle.initContext(host.app);
    }

    @Test
    public void enumDeviceListsKeysOnly() {
        // With nothing plugged the list is the empty string.
        assertEquals("", USBKeyHandle.enumDevice());
        host.plug(AppStart.key(1), true);
        host.plug(AppStart.device("/dev/bus/usb/002/001", 1234, 85), true);
        host.plug(AppStart.device("/dev/bus/usb/002/002", 7104, 1), true);
        // Only the device matching both the key's vendor id and product id is listed, as its path
        // followed by a colon; each of the other two differs in one id.
        assertEquals("/dev/bus/usb/001/001:", USBKeyHandle.enumDevice());
    }

    @Test
    public void openDeviceClaimsAPermittedKeyForStatusReads() {
        UsbDevice key = AppStart.key(1);
        host.plug(key, true);
        UsbDeviceConnection connection = USBKeyHandle.openDevice(key.getDeviceName());
        assertNotNull(connection);
        // Status is 0 while the interface is claimed, and -1 once it is released or the device is
        // gone from the manager.
        assertEquals(0, USBKeyHandle.statusDevice(key.getDeviceName(), connection));
        connection.releaseInterface(key.getInterface(0));
        assertEquals(-1, USBKeyHandle.statusDevice(key.getDeviceName(), connection));
        shadowOf(host.usbManager()).removeUsbDevice(key);
        assertEquals(-1, USBKeyHandle.statusDevice(key.getDeviceName(), connection));
    }

    @Test
    public void openDeviceGivesNullForAnUnknownPathOrAnUnpermittedKey() {
        UsbDevice key = AppStart.key(1);
        host.plug(key, false);
        // An unknown path gives null without making a request, while an unpermitted key gives null
        // and leaves a permission request behind.
        assertNull(USBKeyHandle.openDevice("/dev/bus/usb/009/009"));
        assertNull(host.permissionRequest());
        assertNull(USBKeyHandle.openDevice(key.getDeviceName()));
        assertNotNull(host.permissionRequest());
        assertFalse(USBKeyHandle.hasPermission(key));
    }

    @Test
    public void getPermissionRequestsForEachUnpermittedKey() {
        host.plug(AppStart.key(1), false);
        host.plug(AppStart.key(2), true);
        host.plug(AppStart.key(3), false);
        host.plug(AppStart.device("/dev/bus/usb/002/001", 1234, 85), false);
        // The result 2 counts key 1 and key 3; the device with the other vendor id is not counted,
        // and key 2 keeps its permission.
        assertEquals(2, USBKeyHandle.getPermission(host.app));
        assertTrue(USBKeyHandle.hasPermission(AppStart.key(2)));

        // A later request carries its own action.
        USBKeyHandle.getPermission(host.app, AppStart.key(1), UsbManager.ACTION_USB_DEVICE_ATTACHED);
        USBKeyHandle.getPermission(host.app, AppStart.key(1), KeyService.ACTION_USB_PERMISSION);
        // The saved intent holds, under USBKeyHandle's class name, the action given by the last
        // call for this key.
        assertEquals(KeyService.ACTION_USB_PERMISSION,
                shadowOf(host.permissionRequest()).getSavedIntent().getStringExtra(USBKeyHandle.class.getName()));
    }
}
