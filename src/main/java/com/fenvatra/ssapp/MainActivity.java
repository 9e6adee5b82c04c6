/*
 * Screen that starts and displays the key service. On create it binds to KeyService and keeps the
 * binder once connected. On each resume it posts a permission check through uiHandler, which
 * either asks for storage access or starts the service one second later. While the activity is
 * started, broadcasts about the service starting, stopping or changing its count reach
 * notifyReceiver, and each one posts a refresh message. refresh reads version, model, status and
 * key count from static KeyService methods, so it can run before the binding completes.
 */
package com.fenvatra.ssapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private TextView txtDeviceCount, txtVersion, txtDeviceType, txtErrorInfo, txtStatus;
    /**
     * Bit masks tested against the model value in refresh. Several can be set at once.
     */
    private int LOCAL = 1, CLOUD = 2, SOFT = 4, NET = 8;
    /**
     * The what codes handled by uiHandler. Any other code falls through its switch and does
     * nothing.
     */
    public static final int MSG_TYPE_REFRESH_UI = 1;
    public static final int MSG_TYPE_START_SERVICE = 2;
    public static final int MSG_TYPE_CHECK_PERMISSION = 3;

    private boolean run = false;
    private boolean storageRequested = false;
    /**
     * Request code that onRequestPermissionsResult matches before it starts the service after the
     * dialog.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private void initView(){
        txtVersion = findViewById(R.id.txtVersion);
        txtDeviceType = findViewById(R.id.txtDeviceType);
        txtStatus = findViewById(R.id.txtStatus);
        txtErrorInfo = findViewById(R.id.txtinfo);
        txtDeviceCount = findViewById(R.id.txtDeviceCount);
    }

    //广播接收器
    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every registered action leads to the same refresh. The action itself is only logged.
            Message msg = Message.obtain();
            msg.what = MSG_TYPE_REFRESH_UI;
            uiHandler.sendMessage(msg);
            Log.i(TAG, "onReceive: notifyReceiver "+action);
        }
    };
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * messages are handled there and may touch views.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_UI:
                    refresh();
                    break;
                case MSG_TYPE_START_SERVICE:
                    // Reached one second after start_service posts this code.
                    Intent startservice = new Intent(MainActivity.this, KeyService.class);
                    MainActivity.this.startService(startservice);
                    break;
                case MSG_TYPE_CHECK_PERMISSION:
                    checkStartPermission();
                    break;
            }
        }
    };

    private KeyService.KeyServiceBinder myServiceBinder = null;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "onServiceDisconnected: unbind service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected: bind service connected");
            // ServiceConnection callbacks arrive on the main thread, so the refresh that follows
            // may update views directly.
            myServiceBinder = (KeyService.KeyServiceBinder) service;
            MainActivity.this.refresh();
        }
    };

    /**
     * On API 23 and above without write permission, this asks for both storage permissions, once
     * per activity since the answer resumes it, and returns false. The service is then started
     * from onRequestPermissionsResult. Otherwise it starts the service and returns true, even
     * after an exception.
     */
    private Boolean checkStartPermission() {
        try {
            Log.i(TAG, "checkStartPermission: ");
            // Below API 23 storage permissions are granted at install, so the service is started
            // directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                int permission = MainActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 没有写文件的权限，去申请读写文件的权限，系统会弹出权限许可对话框
                    if (storageRequested) {
                        return false;
                    }
                    storageRequested = true;
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                    Thread.sleep(1000);
                    return false;
                } else {
                    permission = MainActivity.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            start_service();

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "checkStartPermission end ");
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "activity onCreate()");
        initView();
        // onCreate runs on the UI thread, so the runnable runs at once. The binder is still null
        // in a new instance, so binding always happens here, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myServiceBinder == null) {
                    Intent intent = new Intent(MainActivity.this, KeyService.class);
                    bindService(intent, connection, Context.BIND_AUTO_CREATE);
                }
            }
        });

        Log.d(TAG, "activity onCreate() end");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "activity onStart()");
        //注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        // Registered in onStart and removed in onStop, so refresh broadcasts are received only
        // while the activity is visible.
        intentFilter.addAction(KeyService.ACTION_DONGLE_SERVICE_STARTED);
        intentFilter.addAction(KeyService.ACTION_DONGLE_SERVICE_STOPED);
        intentFilter.addAction(KeyService.ACTION_DONGLE_COUNTED_CHANGE);
        registerReceiver(notifyReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //检查权限，触发刷新
        uiHandler.sendEmptyMessage(MSG_TYPE_CHECK_PERMISSION);
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(notifyReceiver);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "activity onDestroy()");
        // Pairs with the bindService in onCreate.
        unbindService(connection);
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 在用户对话框作出响应后Android会调用这方法
        Log.i(TAG, "onRequestPermissionsResult: " + permissions.toString());
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // A single denial shows the toast and returns before super is called. An empty
                // result array skips the loop, so it is treated as granted and starts the service.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, "检测到一些权限被禁用，如果禁用程序可能会影响程序运行", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                start_service();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: ");
    }

    public void start_service() {
        Log.i(TAG, "start_service: 尝试开始启动服务，并查找加密锁");
        Toast.makeText(getApplicationContext(), "尝试开始启动服务，并查找加密锁", Toast.LENGTH_LONG).show();
        Message start_service = Message.obtain();
        start_service.what = MSG_TYPE_START_SERVICE;
        // The toast above shows at once. The handler calls startService for KeyService 1000 ms
        // later.
        uiHandler.sendMessageDelayed(start_service, 1000);
    }

    public void refresh() {
        String version, dongle_type;
        int status, module;
        version = KeyService.getVersion();
        txtVersion.setText(version);
        dongle_type = "";
        // Each set bit appends its label in the fixed order local, network, cloud, soft. For
        // example, module 9 (1|8) gives the local label followed by the network label with no
        // separator, and 0 leaves the type text empty.
        module = KeyService.getModel();
        if ((LOCAL & module) != 0)
            dongle_type = dongle_type.concat("本地锁");
        if ((NET & module) != 0)
            dongle_type = dongle_type.concat("网络锁");
        if ((CLOUD & module) != 0)
            dongle_type = dongle_type.concat("云锁");
        if ((SOFT & module) != 0)
            dongle_type = dongle_type.concat("软锁");
        txtDeviceType.setText(dongle_type);

        status = KeyService.getServiceStatus();

        // The status is used as an ordinal into ENUM_SS_STATE, so it must lie between 0 and the
        // number of constants minus one.
        String status_str = showStatus(KeyService.ENUM_SS_STATE.values()[status]);
        txtStatus.setText(status_str);
        dongle_type = "";
        // Only status 6 shows the key count. Any other status repeats the status text in the count
        // field. dongle_type has just been emptied, so the count appears as a bare number.
        if (status == 6) {
            int device_count = KeyService.getKeyCount();
            Log.i(TAG, "refresh: devcie_count " + device_count);
            txtDeviceCount.setText(dongle_type + String.valueOf(device_count));
        } else{
            txtDeviceCount.setText(status_str);
        }
        Log.d(TAG, "refresh: .....");
    }

    /**
     * Maps a state to display text. UNREADY asks for a restart, RUNNING shows running, and every
     * other constant shows that the service is unavailable.
     */
    public String showStatus(KeyService.ENUM_SS_STATE status) {
        String status_str = "";
        switch (status) {
            case ENUM_SS_STATE_UNREADY:
                status_str = status_str.concat("已停止，请重启应用");
                break;
            case ENUM_SS_STATE_RUNNING:
                status_str = status_str.concat("运行中");
                break;
            default:
                status_str = status_str.concat("服务不可用");
                break;
        }
        return status_str;
    }
}
