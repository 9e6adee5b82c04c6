/*
 * Checks how MainActivity fills its screen from the bound KeyService and when it starts that
 * service, depending on the two storage permissions. The AppStart host serves the bind before each
 * activity is built; start requests are only observed in the application's started-service queue
 * and never delivered here. Each path that starts the service expects nothing at first and one
 * KeyService start once the main looper has run one second.
 */
package com.fenvatra.ssapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matches the grant result arrays passed to onRequestPermissionsResult below.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final AppStart host = new AppStart();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void launchShowsTheRuntimeOnceKeyServiceIsConnected() {
        host.plug(AppStart.key(1), true);
        // The bind must be served before the activity is created, or the bind finds no binder to
        // connect.
        host.serveBind();
        // Created only: the screen is filled by the refresh of the bound connection, not by onResume.
        host.activity = Robolectric.buildActivity(MainActivity.class).create();
        // Idling runs the connection callback; the service was never started, so status and count
        // both show the stopped text.
        host.idle();
        assertFalse(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        assertEquals(KeyService.getVersion(), host.field(R.id.txtVersion));
        assertFalse(host.field(R.id.txtVersion).isEmpty());
        assertEquals("本地锁", host.field(R.id.txtDeviceType));
        assertEquals("已停止，请重启应用", host.field(R.id.txtStatus));
        assertEquals("已停止，请重启应用", host.field(R.id.txtDeviceCount));
        host.activity.destroy();
        host.activity = null;
    }

    @Test
    public void heldStoragePermissionStartsKeyServiceOneSecondAfterResume() {
        shadowOf(host.app).grantPermissions(STORAGE);
        host.launch();
        // With both permissions already held, no request is made, yet the start still waits for
        // the delay.
        assertNull(shadowOf(host.activity.get()).getLastRequestedPermission());
        assertStartedAfterOneSecond();
    }

    @Test
    public void storagePermissionGrantStartsKeyServiceOneSecondLater() {
        host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity.get()).getLastRequestedPermission();
        // Without the permissions, launch asks for both in this order and starts nothing yet.
        assertArrayEquals(STORAGE, request.requestedPermissions);
        assertNull(shadowOf(host.app).getNextStartedService());

        host.activity.get().onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertStartedAfterOneSecond();
    }

    @Test
    public void storagePermissionDenialWarnsAndStartsNothing() {
        host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity.get()).getLastRequestedPermission();
        // One denial among the two answers is enough; even after two seconds the warning toast is
        // the only result.
        host.activity.get().onRequestPermissionsResult(request.requestCode, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("检测到一些权限被禁用，如果禁用程序可能会影响程序运行", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
        // The answer resumes the activity, which then asks no more.
        host.activity.pause().resume();
        host.idle();
        assertSame(request, shadowOf(host.activity.get()).getLastRequestedPermission());
    }

    /**
     * getNextStartedService takes the intent from the queue, so the first check proves nothing was
     * queued before the delay and the second finds the KeyService start.
     */
    private void assertStartedAfterOneSecond() {
        assertNull(shadowOf(host.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(KeyService.class.getName(), started.getComponent().getClassName());
    }
}
