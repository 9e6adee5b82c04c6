/*
 * Runs the native dongle service inside an Android service and reports dongle changes as app
 * broadcasts. onCreate registers a USB receiver, and onStartCommand puts the service in the
 * foreground, after which its default super call reaches onStart. onStart starts the native layer
 * unless it already reports running, then broadcasts the result. The static receiver refreshes the
 * native dongle list on attach, detach or permission events and broadcasts count, insert and
 * remove actions only when the count changed for the matching dongle. onDestroy stops the native
 * layer, unregisters the receiver and broadcasts the stop.
 */
package com.fenvatra.ssapp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class KeyService extends Service {
    private static final String TAG = "KeyService";
    /**
     * Listed in the receiver's filter; an intent with this action is read as a permission reply
     * carrying EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED.
     */
    public static final String ACTION_USB_PERMISSION = "com.fenvatra.ssapp.USB_PERMISSION";
    /**
     * Used both to create the channel and to build the foreground notification, so the two uses
     * must stay equal.
     */
    private static final String CHANNEL_ID = "com.appname.notification.channel";

    //加密锁广播消息定义
    public static final String ACTION_DONGLE_COUNTED_CHANGE = "com.fenvatra.ssapp.DONGLE_COUNTED_CHANGE";
    public static final String ACTION_NEW_DONGLE = "com.fenvatra.ssapp.NEW_DONGLE";
    public static final String ACTION_REMOVE_DONGLE = "com.fenvatra.ssapp.REMOVE_DONGLE";
    /**
     * Sent from onStart after each start attempt, with SERVICE_STATUS holding the start result.
     */
    public static final String ACTION_DONGLE_SERVICE_STARTED = "com.fenvatra.ssapp.DONGE_SERVICE_STARTED";
    /**
     * Sent from onDestroy after the native layer is stopped and the receiver removed.
     */
    public static final String ACTION_DONGLE_SERVICE_STOPED = "com.fenvatra.ssapp.DONGE_SERVICE_STOPED";
    //加密锁广播消息附带数据定义
    public static final String ELITE5_DEVICE_OBJECT = "usbdevice"; //扩展广播消息传递加密锁设备对象
    /**
     * Extra key on the started broadcast: 0 on success, otherwise the first nonzero code from
     * ss_init or ss_start.
     */
    public static final String SERVICE_STATUS = "service_status";

    /**
     * Creating this instance initialises KeyJNI and so loads the native library; refreshKey also
     * locks on it.
     */
    private static KeyJNI keyJNI = new KeyJNI();
    /**
     * Cleared after a successful start in onStart.
     */
    private boolean run_once = true;

    /**
     * Each bind returns a new binder whose getService hands back this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service onBind()");
        return new KeyServiceBinder();
    }

    /**
     * The receiver registered here is unregistered in onDestroy, so each create needs a matching
     * destroy.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "service nCreate()");
        super.onCreate();
        USBKeyHandle.getPermission(getApplicationContext());
        IntentFilter usb_change_filter = new IntentFilter();
        usb_change_filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb_change_filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usb_change_filter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(usb_change_receiver, usb_change_filter);
        Log.d(TAG, "service nCreate() end");
    }

    /**
     * On Android 8 and later the channel is registered before startForeground, because a
     * notification built with CHANNEL_ID needs an existing channel; earlier releases need no
     * channel and get a notification that opens MainActivity.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { //需要显式或隐式地调用Context.startService()方法，才会触发调用。
        Log.d(TAG, "service onStartCommand()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //设置channeId
            String channelName = "CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.setDescription("description");
            NotificationCompat.Builder startForegroundBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            startForegroundBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Senseshield Service")
                    .setContentText("正在运行中.....")
                    .setAutoCancel(true)
                    .setOngoing(true);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            startForeground(110, startForegroundBuilder.build());//将服务设置为前台服务

        } else {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext()); //获取一个Notification构造器
            Intent nfIntent = new Intent(this, MainActivity.class); //点击后跳转MainActivity
            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) // 设置下拉列表中的图标(大图标)
                    .setContentTitle("下拉列表中的Title") // 设置下拉列表里的标题
                    .setSmallIcon(R.mipmap.ic_launcher) // 设置状态栏内的小图标
                    .setContentText("要显示的内容") // 设置上下文内容
                    .setWhen(System.currentTimeMillis()); // 设置该通知发生的时间

            // The content text set here replaces the one set just above, since the builder keeps
            // the last value.
            Notification notification = builder
                    .setContentText("这是一个前台服务")
                    .setWhen(System.currentTimeMillis())
                    .build();
            startForeground(110, notification);
        }

        Log.d(TAG, "service onStartCommand() end");
        // The default Service.onStartCommand calls onStart, so the native start there runs only
        // after the service is in the foreground.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts the native layer only when its run status is not RUNNING, so a repeated start command
     * does not init it twice.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onStart(Intent intent, int startId ) {
        super.onStart(intent, startId);
        Log.d(TAG, "service onStart()");
        // The native status is used as an ordinal, so it must lie from 0 to 11 and match the enum
        // order; for example status 6 means RUNNING and skips the start.
        if (ENUM_SS_STATE.values()[getServiceStatus()] != ENUM_SS_STATE.ENUM_SS_STATE_RUNNING) {
            Log.d(TAG, "service onStart startSrv");
            int ret = startSrv();

            //发送广播消息通知加密锁程序启动结果
            Intent startedIntent = new Intent();
            startedIntent.setAction(ACTION_DONGLE_SERVICE_STARTED);
            // Both branches store the same value as ret; only success clears run_once.
            if (ret == 0) {
                run_once = false;
                startedIntent.putExtra(SERVICE_STATUS, 0);
            } else {
                startedIntent.putExtra(SERVICE_STATUS, ret);
            }
            // REPLACE_PENDING lets a newer copy replace an undelivered one, and
            // INCLUDE_STOPPED_PACKAGES lets stopped packages receive it.
            startedIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(startedIntent);
            Log.d(TAG, "service onStart startSrv  end" + ret);
        }
        Log.d(TAG, "service onStart() end");
    }

    /**
     * The native layer is stopped first, then the foreground notification is removed and the
     * receiver unregistered; the stop broadcast goes out last, just before super.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onDestroy() {
        //解绑，退出用户做的工作
        stopSrv();
        stopForeground(true);
        unregisterReceiver(usb_change_receiver);

        //发送广播消息通知加密锁程序已停止
        Intent stopedIntent = new Intent();
        stopedIntent.setAction(ACTION_DONGLE_SERVICE_STOPED);
        stopedIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(stopedIntent);
        Log.d(TAG, "service onDestroy() end");
        super.onDestroy();
    }

    /**
     * getService is package-private, so only classes in this package can reach the service through
     * a bound binder.
     */
    public class KeyServiceBinder extends Binder {
        KeyService getService() {
            return KeyService.this;
        }
    }

    /**
     * Mirrors the native run-status codes by ordinal, from UNREADY at 0 to RECOVERING at 11.
     */
    public enum ENUM_SS_STATE {
        ENUM_SS_STATE_UNREADY,
        ENUM_SS_STATE_INITIALIZING,
        ENUM_SS_STATE_UNINITIALIZING,
        ENUM_SS_STATE_STOPPED,
        ENUM_SS_STATE_STOPPING,
        ENUM_SS_STATE_STARTING,
        ENUM_SS_STATE_RUNNING,
        ENUM_SS_STATE_LOCKED,
        ENUM_SS_STATE_LOCKING,
        ENUM_SS_STATE_UNLOCKING,
        ENUM_SS_STATE_CRASH,
        ENUM_SS_STATE_RECOVERING
    }

    /**
     * ss_start is skipped when ss_init fails; the first nonzero code is returned, and 0 means both
     * calls succeeded.
     */
    public int startSrv() {
        Log.d(TAG, "service startSrv()");
        int ret = KeyJNI.ss_init();
        if (ret != 0) {
            return ret;
        }
        ret = KeyJNI.ss_start();
        if (ret != 0) {
            return ret;
        }
        Log.d(TAG, "service startSrv() end");
        return ret;
    }

    /**
     * ss_stop returns nothing, so only the ss_uninit code is checked, and a nonzero code only
     * skips the closing log.
     */
    public void stopSrv() {
        Log.d(TAG, "stopSrv()");
        KeyJNI.ss_stop();
        int ret = KeyJNI.ss_uninit();
        if (ret != 0) {
            return;
        }
        Log.d(TAG, "stopSrv() end");
    }


    /**
     * Static, so one receiver object is shared by every service instance; the native refresh runs
     * only for permission grants, detaches, or events where USBKeyHandle.getPermission returns
     * nonzero.
     */
    private static BroadcastReceiver usb_change_receiver = new BroadcastReceiver() {
        @SuppressLint("WrongConstant")
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device;
            String action = intent.getAction();
            // Read for every action, since attach and detach events carry the device too.
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (action.equals(ACTION_USB_PERMISSION)) {
                // On a grant the device is only logged, and only when isKey matches; on a denial a
                // toast is shown and handling ends without a refresh.
                synchronized (this) {//同步锁代码块
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (KeyService.isKey(device)) {
                            Log.i(TAG, "onReceive:  request Device Permission feed Yes " + "verdorId" + device.getVendorId() + " productID " + device.getProductId() + " path " + device.getDeviceName());
                        }
                    } else {
                        Toast.makeText(context, "用户工具 ss_init未获取到加密锁权限", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "onReceive:  request Device Permission feed No " + "verdorId" + device.getVendorId() + " productID " + device.getProductId() + " path " + device.getDeviceName());
                        return;
                    }
                }
            }

            // A detached device holds no permission any more and goes straight to the refresh. For
            // other events, a result of 0 from USBKeyHandle ends handling before any native refresh.
            if (!action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    && USBKeyHandle.getPermission(context, device, action) == 0) {
                return;
            }

            //接收到了加密锁触发通知
            if (!KeyService.refreshKey()) {
                return;
            }
            // The same test as isKey; other devices still trigger the refresh above. For example,
            // attaching that dongle while the count goes from 1 to 2 sends DONGLE_COUNTED_CHANGE
            // and then NEW_DONGLE with the device as extra.
            if ((device.getVendorId() == 7104) && (device.getProductId() == 85)) { //非目标加密锁变化时，处理锁变化但不发通知。
                //发送广播消息通知加密锁数量发生改变
                Intent newIntent = new Intent();
                newIntent.setAction(ACTION_DONGLE_COUNTED_CHANGE);
                newIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(newIntent);

                //发送拔出和插入事件
                if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    newIntent = new Intent();
                    newIntent.setAction(ACTION_NEW_DONGLE);
                    newIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    if (device != null) {
                        newIntent.putExtra(ELITE5_DEVICE_OBJECT, device);
                    }
                    context.sendBroadcast(newIntent);
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    newIntent = new Intent();
                    newIntent.setAction(ACTION_REMOVE_DONGLE);
                    newIntent.setFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    if (device != null) {
                        newIntent.putExtra(ELITE5_DEVICE_OBJECT, device);
                    }
                    context.sendBroadcast(newIntent);
                }
            }
            // Logged for every event that changed the count, whether or not the device matched.
            Log.i(TAG, "onReceive:  verdorId" + device.getVendorId() + " productID " + device.getProductId() + " path " + device.getDeviceName());
        }

    };

    /**
     * True only for a non-null device with vendor id 7104 and product id 85; the result is a boxed
     * Boolean.
     */
    public static Boolean isKey(UsbDevice device) {
        if ((device == null) || (device.getVendorId() != 7104) || (device.getProductId() != 85)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The lock keeps the before and after counts of one refreshKey call from interleaving with
     * another; returns true when the count changed, so 2 before and 1 after gives true.
     */
    public static boolean refreshKey() {
        synchronized (keyJNI) {
            int old_count = keyJNI.ss_get_dongle_count();
            keyJNI.ss_refresh_local_dongle();
            int new_count = keyJNI.ss_get_dongle_count();
            Log.i(TAG, "refreshKeyDongle: 刷新前数量: " + old_count + " 刷新后数量:" + new_count + " 刷新锁状态: " + (old_count == new_count));
            return (!(old_count == new_count));
        }
    }

    /**
     * This and the getters below pass native results through unchanged and take no lock.
     */
    public static int getKeyCount(){
        return keyJNI.ss_get_dongle_count();
    }

    public static String getVersion(){
        return keyJNI.ss_get_version();
    }

    public static int getModel(){
        return keyJNI.ss_get_support_module();
    }

    /**
     * Raw native code, read by onStart as an index into ENUM_SS_STATE.
     */
    public static int getServiceStatus(){
        return keyJNI.ss_get_run_status();
    }
}
