/*
 * Static helper over the system UsbManager for devices that KeyService.isKey accepts. initContext
 * stores the context and manager that the other methods share. Only the single-argument
 * getPermission sets them up itself, and only openDevice checks manager for null. Permission
 * requests go out as broadcasts with KeyService.ACTION_USB_PERMISSION. openDevice returns a
 * connection only when permission already exists, so a first attempt on a new device sends a
 * request and returns null. statusDevice then reports whether a read on that connection succeeds.
 */
package com.fenvatra.ssapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

public class USBKeyHandle {
    public static final String TAG = USBKeyHandle.class.getSimpleName();
    private static Context context;
    /**
     * Written only in initContext. volatile makes a manager set on one thread visible to the
     * others.
     */
    private static volatile UsbManager manager;

    public static void initContext(Context ctx)
    {
        context = ctx;
        manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    public static int  getPermission(Context ctx)
    {
        // Counts requests sent, not devices. With three keys of which one already has permission,
        // two requests go out and 2 is returned. Non-key devices are never counted.
        int cnt = 0;
        if(context == null || manager == null)
            initContext(ctx);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
            UsbDevice device = deviceIterator.next();
            if(KeyService.isKey(device))
            {
                if(!manager.hasPermission(device))
                {
                    // Each request uses request code 0 and the same intent, so the requests share
                    // one PendingIntent.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(KeyService.ACTION_USB_PERMISSION), 0);
                    manager.requestPermission(device,permissionIntent);
                    cnt++;
                }
            }
        }
        return cnt;
    }
    public static int getPermission(Context context, UsbDevice device)
    {
        // Returns 1 only for a key that already has permission. A key without permission gets a
        // request and returns 0, as does a device that is not a key.
        if(KeyService.isKey(device))
        {
            if(!manager.hasPermission(device))
            {
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(KeyService.ACTION_USB_PERMISSION), 0);
                manager.requestPermission(device,permissionIntent);
            }else
                return 1;
        }
        return 0;
    }
    public static int getPermission(Context context, UsbDevice device, String action)
    {
        if(KeyService.isKey(device))
        {
            if(!manager.hasPermission(device))
            {
                Intent intent_permission = new Intent(KeyService.ACTION_USB_PERMISSION);
                // The action travels in an extra keyed by this class name, so the receiver of the
                // permission broadcast can read it. FLAG_UPDATE_CURRENT puts this call's action in
                // the shared request.
                intent_permission.putExtra(USBKeyHandle.class.getName(), action);
                PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent_permission, PendingIntent.FLAG_UPDATE_CURRENT);
                manager.requestPermission(device,permissionIntent);
            }else
                return 1;
        }
        return 0;
    }

    public static boolean hasPermission(UsbDevice device)
    {
        return manager.hasPermission(device);
    }

    public static String enumDevice()
    {
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if(deviceList == null)
        {
            return "";
        }
        // Each key's device name is followed by ':', so two keys A and B give "A:B:", and no keys
        // give an empty string. Order follows HashMap iteration.
        StringBuilder devicenames = new StringBuilder();
        for (Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext(); ) {
            UsbDevice device = deviceIterator.next();
            if((KeyService.isKey(device)))
            {
                devicenames.append(device.getDeviceName());
                devicenames.append(":");
            }
        }
        return devicenames.toString();
    }

    public static UsbDeviceConnection openDevice(String device_path)
    {
        if(manager==null) {
            return null;
        }

        // The device list is keyed by device name, so device_path must be a name as returned by
        // enumDevice.
        UsbDevice device = manager.getDeviceList().get(device_path);
        if(device ==null)
        {
            return null;
        }

        // Uses the stored context. Without permission this sends a request and the method returns
        // null, so the caller must try again after the grant broadcast.
        int permission_result = getPermission(context, device);
        if(permission_result == 0)
        {
            return null;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            return null;
        }

        for(int i=0;i<device.getInterfaceCount();i++)
        {
            UsbInterface inf = device.getInterface(i);
            if(inf!=null)
            {
                // Claims each interface with force set, which detaches any kernel driver bound to
                // it before transfers.
                connection.claimInterface(inf,true);
            }
        }
        return connection;
    }

    public  static int statusDevice(String device_path, UsbDeviceConnection connection)
    {
        int in_len =0;
        byte[] in_buf =new byte[19];
        UsbInterface mUsbInterface;
        UsbDevice device = manager.getDeviceList().get(device_path);
        if(device ==null)
        {
            return -1;
        }
        UsbEndpoint inPoint = null;
        // Scans every interface. If several interrupt-IN endpoints exist, the last one found is
        // used.
        for (int i=0;i<device.getInterfaceCount();i++)  {
            mUsbInterface = device.getInterface(i);
            for (int j=0;j<mUsbInterface.getEndpointCount();j++) {
                UsbEndpoint endpoint = mUsbInterface.getEndpoint(j);
                int dir = endpoint.getDirection();
                int type = endpoint.getType();
                if (dir == UsbConstants.USB_DIR_IN&&type== UsbConstants.USB_ENDPOINT_XFER_INT) {
                        inPoint=endpoint;
                    }
                }
            }
        // Reads up to 19 bytes with a 10 s timeout. The data is discarded; only success (0) or
        // failure (-1, also for a path no longer listed) is returned.
        in_len=connection.bulkTransfer(inPoint,in_buf,in_buf.length,10000);
        if(in_len< 0)
            return -1;	
        return 0;	
    }

}
