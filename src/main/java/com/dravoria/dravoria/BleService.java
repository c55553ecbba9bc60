package com.dravoria.dravoria;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;
import static com.dravoria.dravoria.BleServiceState.STATE_DISCOVERING_DEVICES;
import static com.dravoria.dravoria.BleServiceState.STATE_INIT;
import static com.dravoria.dravoria.BleServiceState.STATE_WRITING_BLUETOOTH_ACTIVATION;
import static com.dravoria.dravoria.BleServiceState.STATE_WRITING_CHARAC;
import static com.dravoria.dravoria.RunningMode.RUN_MODE_BACKGROUND;
import static com.dravoria.dravoria.RunningMode.RUN_MODE_FOREGROUND;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.IntentCompat;
import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class BleService extends Service {
    /**
     * WorkManager tag attached to each guard request that initServiceGuard enqueues.
     */
    private static final String SERVICE_GARD_TAG = "SERVICE_GAURD_TAG";
    /**
     * Wall-clock millis when the current connect or write attempt began, with 0 meaning no
     * attempt; set by startConnecting and read by isConnectInProgress, and static so every
     * instance shares it.
     */
    static private long connectStartTime = 0;
    /**
     * After 5000 ms an attempt counts as over even if no GATT callback cleared it, so one lost
     * callback cannot hold the worker loop forever.
     */
    private static final long CONNECTION_TIMEOUT = 5 * 1000;

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * updateNotification compares against this to skip unchanged text, and createNotification
     * renders it.
     */
    static String notifyText = "BLE Service is running";
    /**
     * Time of the last posted notification update, used to allow at most one update per second.
     */
    private long lastNotifyTime;

    /**
     * Context used by the worker thread, receivers and helpers; onCreate sets it to the service,
     * and the discovery receiver overwrites it with the context it is handed.
     */
    static private Context mContext = null;
    private static BleGattServices mBleGattServices = null;
    /**
     * Addresses waiting to be connected, filled by the discovery receiver, synchDisplay, addToQ
     * and the init state, and taken front-first by the discovering state; each adder checks
     * contains first so an address is normally queued once.
     */
    static private List<String> discoveredBleDeviceList = Collections.synchronizedList(new ArrayList<String>()); // Array of MAC addresses
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    /**
     * Set whenever the GATT callback sees a device connect or disconnect.
     */
    private boolean connectionsChanged;
    private BluetoothManager mBluetoothManager;
    /**
     * Fixed when the class loads; the discovering state turns the time since then into log and
     * notification text.
     */
    private static final Date appStartTime = new Date();
    /**
     * setRunningMode stamps this on entering background mode and sets it to null in foreground
     * mode.
     */
    static private Date backgroundStartTime = new Date();
    /**
     * Millis of the last initServiceGuard call; 0 marks the first call in this process, which also
     * prunes finished work.
     */
    private static long lastGaurdRefreshTime = 0;
    /**
     * Id of the pending guard request, cancelled once a newer one is enqueued.
     */
    private static UUID mLastGuarId = null;
    /**
     * Time a matching device was last added by discovery; isTimeForRestart treats more than 60 s
     * without this as idle.
     */
    private static Date lastBleActivity = new Date();
    /**
     * Passed as autoConnect to connectGatt, so the platform connects when the device becomes
     * available instead of failing at once.
     */
    private static final boolean mAutoConnect = true;
    /**
     * Static receiver for discovery broadcasts, registered by activateBleDiscovery and
     * unregistered by deactivateBleDiscovery.
     */
    private static final BroadcastReceiver mDeviceDiscoverReceiver = new BroadcastReceiver() {
        int cnt=0;
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                mContext = context;
                // ACTION_FOUND broadcasts carry the found device in EXTRA_DEVICE.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.v(TAG, "  Name            ="+device.getName());

                // Only named devices whose name contains one of the two markers are queued,
                // matched case-sensitively: "TimeCaster-01" passes, "Phone" is ignored.
                if (device.getName() != null)
                    if (device.getName().contains( "DravoRia") || device.getName().contains("TimeCaster"))
                        if (!discoveredBleDeviceList.contains(device.getAddress())) {
                            discoveredBleDeviceList.add(device.getAddress());
                            Log.v(TAG, "Device DravoRia: " + device.getAddress() + " Added...");
                            // Refreshes the idle timer that isTimeForRestart checks.
                            lastBleActivity = new Date() ;
                        }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.v(TAG, "Discovery finished ... Count:" + cnt);
                cnt = 0;
            } else {
                Log.v(TAG, "================== Unhelded Action: " + action);
            }
        }
    };

    private final String DEVICE_NAMES[] = new String[]{ "Dravoria"};

    private static String TAG = "BLEService";
        /**
         * FIFO of pending configuration writes built by addToQ; isCharecToWrite peeks at the head
         * and dequeues it once its write has finished.
         */
        private Queue<BleCharacteristic> charQueue = new ConcurrentLinkedQueue<>();
        /**
         * Filled in onCreate according to API level and checked by hasRequiredPermissions on every
         * init tick.
         */
        private ArrayList<String> mRequiredPermissions = new ArrayList<String>();
    /**
     * Device-information characteristics still to be read for the current device, with the head
     * being the read in flight; filled by start_read_device_info and drained by
     * onCharacteristicRead.
     */
    private Queue<BluetoothGattCharacteristic> bleCharsToRead = new LinkedList<>();
        /**
         * Replaced on each successful service discovery and passed to the activity once all reads
         * are done.
         */
        private BleDevice currentBleDevice = null;
        /**
         * Starts in background mode; setMainActivity switches it to foreground.
         */
        private RunningMode mRunningMode = RunningMode.RUN_MODE_BACKGROUND;
    private PowerManager.WakeLock mWakeLock = null;
    private BroadcastReceiver mBatteryChargeReceiver;
        /**
         * Round-robin index into the connected GATT devices used by synchDisplay; it wraps to 0
         * when it reaches the count.
         */
        static int nexSynchDev ;

    NotificationManagerCompat mNotificationManager;

    private MainActivity mMainActivity = null;
    private boolean keepRunning = true;
    private boolean isChargingRequired;
    private boolean isAutoConnectEnabled;
    private boolean isAutoConnectBonded;
    /**
     * Set by the battery receiver from EXTRA_PLUGGED; static, so shared.
     */
    static boolean mCharging;
    /**
     * Counts loop ticks; reset when init hands over to discovering.
     */
    private int cnt=0;
    private int periode_left;

    private Binder binder = new LocalBinder();
    /**
     * State of the worker loop; onStartCommand puts it back to init on every start.
     */
    private BleServiceState ble_state = STATE_INIT;

    /**
     * True only while an attempt began within the last CONNECTION_TIMEOUT ms: started at t=10000,
     * t=14000 gives 4000 and true, t=15001 gives 5001 and false, and a stamp of 0 is always false.
     */
    private static boolean   isConnectInProgress() {
        if ((connectStartTime == 0) ||
                System.currentTimeMillis() - connectStartTime > CONNECTION_TIMEOUT) {
            return false;
        }
        return true;
    }
    /**
     * Passing true stamps the current time and opens a 5 s window; false clears it so the next
     * connect may start at once.
     */
    private static void startConnecting( boolean enable) {
        if (enable) {
            Log.d(TAG, ">>>>> Setting connectInProgress");
            connectStartTime = System.currentTimeMillis();
        } else {
            connectStartTime = 0;
            Log.d(TAG, "<<<<<< Resetting connectInProgress");
        }
    }
    /**
     * Reports whether queued writes still need the loop's attention. While an attempt window is
     * open it just returns true. If the head has finished writing, it is dequeued and its device
     * reconnected so its values are read back; otherwise a new window opens and the notification
     * shows progress. Returns false only when the queue is empty.
     */
    private boolean isCharecToWrite() {
        BleCharacteristic bleChar = charQueue.peek();
        if (bleChar != null ) {
            if (isConnectInProgress()) return true;
            if (bleChar.isFinishedWriting() == true) {
                charQueue.remove();
                startConnecting(true);
                // Reconnecting runs the usual connect, discover and read path for the written
                // device, refreshing its stored values.
                reReadAfterWrite(bleChar);

            } else {
                startConnecting(true);
                updateNotification("Writing Characteristic... " + String.valueOf(periode_left));
                Log.i(TAG,"Writing Characteristic..." + String.valueOf(periode_left));
            }
            return true;
        }
        return false;
    }


    /**
     * Returns the LocalBinder, through which a client in the same process reaches this instance.
     */
    public IBinder onBind(Intent intent) {
        return binder;
    }
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);

    }

    /**
     * Returns early when there is no notification manager yet, when the text is unchanged, or when
     * the last update was under 1000 ms ago; a throttled text is dropped, not deferred.
     */
    private void updateNotification( String textStr) {
        final Notification notification;
        if (mNotificationManager == null)
            return;

        if (notifyText.equals(textStr))
            return;

        if (System.currentTimeMillis() - lastNotifyTime < 1000)
            return;
        // The time and text are stored before rendering, since createNotification reads
        // notifyText.
        lastNotifyTime = System.currentTimeMillis();
        notifyText = textStr;
        notification = createNotification();
        // Id 1 matches the foreground notification, so it is replaced in place rather than added.
        mNotificationManager.notify(1, notification);

    }
    private boolean hasRequiredPermissions() {
        for (int i =0; i< mRequiredPermissions.size(); i++)
        {
            String permission = mRequiredPermissions.get(i);
            // Returns false at the first permission that is not granted.
            final boolean hasPermission = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

            Log.d("TIME_CASTER", "hasRequiredPermissions - hasPermission: " + permission + ", " + hasPermission);
            if (!hasPermission)
                return false;
        }
        // An empty permission list does not count as granted
        return (mRequiredPermissions.size() > 0);
    }

    /**
     * Builds the ongoing notification from notifyText, with a tap action that opens MainActivity.
     * It also calls startForeground with id 1, so each render keeps the service in the foreground.
     */
    private Notification  createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A mutability flag is mandatory for pending intents from Android 12 on; this one is never
        // modified.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification =
                new NotificationCompat.Builder(this,CHANNEL_ID)
                        .setContentTitle("Dravoria")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(Color.RED)
                        .setContentIntent(pendingIntent)
                        .setChannelId(CHANNEL_ID).build();

        startForeground(1, notification);
        return (notification);
    }
    /**
     * Each start reschedules the guard job and makes sure the channel exists before posting, as
     * API 26 and later need. It then resets the state machine to init and posts the foreground
     * notification. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        initServiceGuard();
        createNotificationChannel();

        ble_state = STATE_INIT;
        // mContext was set in onCreate, which the platform runs before the first onStartCommand.
        mNotificationManager = NotificationManagerCompat.from(mContext);
        Notification notification = createNotification();
        PowerManager powerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);
        // One wake lock serves every start command; onDestroy releases it.
        if (mWakeLock == null) {
            // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off so the one-second loop
            // keeps ticking.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE , TAG);
            mWakeLock.acquire();
        }
        startForeground(1, notification);
        return START_STICKY;
    }

    /**
     * When the app's task is removed, for example swiped from recents, a one-shot alarm starts
     * this service again 1 s later.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        Log.v(TAG, "onTaskRemoved was called...");
        Intent restartServiceIntent = new Intent(getApplicationContext(),this.getClass());
        restartServiceIntent.setPackage(getPackageName());


        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,restartServiceIntent, flags);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device; the alarm fires at the next wake-up
        // after the time has passed.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent);

    }
    /**
     * Schedules a start of this service 10 s later through a one-shot alarm; called from onDestroy
     * and isTimeForRestart.
     */
    private void restartService()
    {
        Intent mServiceIntent = new Intent(mContext, BleService.class);
        mServiceIntent.setPackage("BleService");
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, mServiceIntent,flags);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 10000,
                restartServicePendingIntent);

    }

    @Override
    public void onDestroy() {
        // Every destroy, including stopService(), ends the worker loop and schedules a restart.
        Log.e(TAG, "onDestroy was called...");
        // The worker loop leaves at its next while check, after the current tick.
        keepRunning = false;
        if (mWakeLock != null)
            mWakeLock.release();
        // The battery receiver was registered in onCreate.
        unregisterReceiver(mBatteryChargeReceiver);

        restartService();

    }

    /**
     * True when plugged in, or when the charging_required setting is off (its default).
     */
    private boolean isCharging() {
        return (mCharging || !isChargingRequired);

    }
    /**
     * Called by the activity after binding; having an activity means foreground mode, which
     * enables service discovery in the GATT callback and display sync.
     */
    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
        setRunningMode(RUN_MODE_FOREGROUND);
    }
    public void setRunningMode( RunningMode runMode) {

        // Background mode stamps backgroundStartTime and foreground mode clears it.
        mRunningMode = runMode;
        if (mRunningMode == RUN_MODE_BACKGROUND)
            backgroundStartTime = new Date();
        else
            backgroundStartTime = null;
    }

    /**
     * Stops any running scan and unregisters the receiver first, so the static receiver is
     * registered at most once. It then fetches the adapter again and starts a fresh scan.
     * startDiscovery returns false when a scan cannot start, which is shown in the notification.
     */
    private void activateBleDiscovery() {

        deactivateBleDiscovery();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        mContext.registerReceiver(mDeviceDiscoverReceiver, filter);

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (!mBluetoothAdapter.startDiscovery() ) {
            Log.e(TAG, "Discovery could not start (SCAN permissions are missing or SIM card Error");

            updateNotification("Discovery could not start (SCAN permissions are missing or SIM card Error");
        }
    }
    /**
     * Asks the activity to sync one connected GATT device per call, cycling through them: with 3
     * connected devices and the index at 3, it wraps to 0, device 0 is synced, and the index
     * becomes 1. A false result from the activity queues that address for reconnection. Runs only
     * in foreground mode with an activity present.
     */
    private void synchDisplay() {
        if (mMainActivity == null)
            return;

        if (mRunningMode == RUN_MODE_BACKGROUND) {
            Log.i(TAG, "No synch while  RUN_MODE_BACKGROUND");
            return;
        }
        int cnt = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
        if (cnt == 0) {
            return;
        }
        if (nexSynchDev >= cnt)
            nexSynchDev = 0;

        BluetoothDevice mSynchDevice = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).get(nexSynchDev);
        if  ( !mMainActivity.synchDisplay(mSynchDevice.getAddress()))
            if (!discoveredBleDeviceList.contains(mSynchDevice.getAddress())) {
                discoveredBleDeviceList.add(mSynchDevice.getAddress());
                Log.v(TAG, "Synch Device : " + mSynchDevice.getAddress() + " Added...");
            }
        nexSynchDev++;
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; swallowing the exception lets
     * this run before every activation, even when no scan was ever started.
     */
    private void deactivateBleDiscovery() {

        try {
            mBluetoothAdapter.cancelDiscovery();
            mContext.unregisterReceiver(mDeviceDiscoverReceiver);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Keeps one guard job pending: each call enqueues a ServiceGaurdWorker to run 600 s later and
     * cancels the previous request by id. The guard therefore runs only if no new start command
     * arrives within 600 s.
     */
    private void initServiceGuard()
    {
        Date currentTime = new Date();
        if (lastGaurdRefreshTime == 0) {
            // pruneWork removes records of finished work; it is done once per process, on the
            // first call.
            WorkManager.getInstance(getApplicationContext()).pruneWork(); // Clean all works
            lastGaurdRefreshTime = currentTime.getTime();
        }
        // Seconds since the previous call; the first call in a process gives 0.
        long diff = (currentTime.getTime() - lastGaurdRefreshTime)/1000;
        Log.e(TAG, "Init serviceGaurd(). Time since last:" + diff + " sec.");

        lastGaurdRefreshTime = currentTime.getTime();
        WorkRequest simpleRequest =
                new OneTimeWorkRequest.Builder(ServiceGaurdWorker.class)
                        .setInitialDelay(600, TimeUnit.SECONDS)
                        .addTag(SERVICE_GARD_TAG)
                        .build();
        WorkManager.getInstance(getApplicationContext()).enqueue(simpleRequest);
        // The new request is enqueued before the old one is cancelled, so a guard is pending at
        // every moment.
        if (mLastGuarId != null)
            WorkManager.getInstance(getApplicationContext()).cancelWorkById(mLastGuarId);
        mLastGuarId = simpleRequest.getId();
    }
    private void refreshServiceGaurd()
    {
        RunningMode mode = RunningMode.RUN_MODE_FOREGROUND;
    }

    private boolean isToStopService() {
       if (mRunningMode == RUN_MODE_BACKGROUND) {
           long diff = (new Date().getTime() - backgroundStartTime.getTime())/1000;
           Log.i(TAG, "isToStopService() Running in the bacground (" + diff +")");
           if ( (diff ) > 60000) {
               backgroundStartTime = new Date();

               mContext.unregisterReceiver(mDeviceDiscoverReceiver);
               Log.i(TAG, "Stopping service...");
               new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                   @Override
                   public void run() {
                       Log.i(TAG, "Stopping service NOW !");
                       stopService();
                   }
               }, 5000);
               return true;
           }
       }
       return false;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        // Context for the worker thread and the static helpers.
        mContext = this;

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // EXTRA_PLUGGED is 0 on battery and a positive plug type when connected, so the -1 default
        // counts as not charging.
        mBatteryChargeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                mCharging =  plugged > 0 ;
            }
        };

        // Fine location is required on every level; API 31 and later also need the runtime
        // Bluetooth permissions and background location.
        mRequiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            mRequiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            mRequiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
            mRequiredPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
        // sets mCharging straight away.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        try {
            // Unregistering first throws when nothing is registered; the exception is caught and
            // ignored.
            unregisterReceiver(mBatteryChargeReceiver);
        }
        catch (Exception e) {
            ;
        }
        registerReceiver(mBatteryChargeReceiver, filter);


        // Worker thread: each tick sleeps 1 s and then acts on ble_state. A continue skips the
        // rest of the tick but still returns to the keepRunning check. GATT connects are posted to
        // the main looper rather than made from this thread.
        Thread t = new Thread(new Runnable() {
            public void run() {

                while(keepRunning){
                    try {
                        cnt++;
                        Thread.sleep(1000);
                        switch (ble_state) {
                            case STATE_INIT:
                                // Missing permissions keep the loop in init, retrying every
                                // second.
                                if ( !hasRequiredPermissions()) {
                                    updateNotification("Some permissions are missing.\n" +
                                            "Location permissions are required !");
                                    continue;
                                }
                                mBleGattServices = new BleGattServices(mContext);
                                ble_state = STATE_DISCOVERING_DEVICES;
                                Log.i(TAG, "BLE Service STATE_INIT  ");
                                cnt=0;
                                // Devices already connected over GATT are queued for a sync pass
                                // instead of starting a scan.
                                if (mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0) {

                                    updateNotification("Synchronizing...");

                                    for (BluetoothDevice bleDev : mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT)) {
                                        if (!discoveredBleDeviceList.contains(bleDev.getAddress())) {
                                            discoveredBleDeviceList.add(bleDev.getAddress());
                                            Log.v(TAG, "-- Synch Device : " + bleDev.getAddress() + " Added...");
                                        }
                                    }
                                } else {
                                    // With nothing connected, any stale attempt is cleared and a
                                    // scan begins.
                                    startConnecting(false);
                                    activateBleDiscovery();
                                    updateNotification("Search for TimeLumes");
                                }
                                break;
                            case STATE_DISCOVERING_DEVICES:
                                // Pending writes come first: discovery stops and the state moves
                                // to writing.
                                if (isCharecToWrite()) {
                                    deactivateBleDiscovery();
                                    ble_state = STATE_WRITING_CHARAC;
                                    continue;
                                }

                                // At most one queued address is connected per tick, and only when
                                // no attempt is open. The address is removed before connecting, so
                                // a failed connect is retried only if the device is queued again.
                                if (discoveredBleDeviceList.size() > 0) {
                                    if (isConnectInProgress()) continue;
                                    deactivateBleDiscovery();
                                    startConnecting(true);
                                    final String deviceAddress = discoveredBleDeviceList.remove(0);
                                    // connectGatt runs on the main looper after 100 ms; all
                                    // connections share bluetoothGattCallback, and mBluetoothGatt
                                    // holds the latest one.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceAddress);
                                            mBluetoothGatt = device.connectGatt(mContext, mAutoConnect, bluetoothGattCallback);
                                        }
                                    }, 100);

                                    continue;
                                }

                                // Once a scan has ended with nothing queued, a new one starts if
                                // Bluetooth is on, the charging condition holds and the idle
                                // restart did not fire; Bluetooth off moves to the waiting state.
                                if (mBluetoothAdapter.isDiscovering() != true) {
                                    if (isConnectInProgress()) continue;
                                    if (mBluetoothAdapter.isEnabled()) {
                                        if (isCharging()) {
                                            if ( !isTimeForRestart()) {
                                                activateBleDiscovery();
                                                Log.i(TAG, "Starting Device discovery...");
                                            }
                                        } else {
                                            Log.i(TAG, "Wait for charger...");
                                            updateNotification("Wait for charger...");
                                        }
                                    } else {
                                        Log.i(TAG, "Wait for Bluetooth");
                                        updateNotification("Wait for Bluetooth activation");
                                        ble_state = STATE_WRITING_BLUETOOTH_ACTIVATION;
                                    }
                                    continue;
                                } else {
                                    // While a scan runs, one connected device is synced per tick
                                    // and the uptime is shown.
                                    synchDisplay();
                                    // Elapsed seconds split into hours, minutes and seconds: 3725
                                    // s gives 01:02:05 in the log and 01:02 in the notification.
                                    long elapse =( new Date().getTime() - appStartTime.getTime())/1000;
                                    String elapseFormated = String.format("%02d:%02d:%02d",
                                            elapse / 3600,
                                            (elapse % 3600) / 60,
                                            (elapse % 3600) % 60);

                                    Log.i(TAG, elapseFormated+  " Discovering devices...(Connected: " +
                                            mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() + ")");
                                    String tStr = String.format("%02d:%02d  ",
                                            elapse / 3600,
                                            (elapse % 3600) / 60);

                                    updateNotification( tStr + "Search for TimeLumes\n" +
                                             "Found: " + String.valueOf(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size()));
                                }
                                break;
                            // Polls each tick until the adapter is enabled, then returns to
                            // discovering.
                            case STATE_WRITING_BLUETOOTH_ACTIVATION:
                                if (mBluetoothAdapter.isEnabled())
                                    ble_state = STATE_DISCOVERING_DEVICES;
                                continue;

                            // Stays here while isCharecToWrite reports work; an empty queue
                            // returns to discovering.
                            case STATE_WRITING_CHARAC:
                                if (isCharecToWrite()) {
                                    Log.i(TAG,"Writing Charecteristics. ...");
                                } else {
                                    ble_state = STATE_DISCOVERING_DEVICES;
                                }
                                break;
                            default: break;

                        }
                    } catch (InterruptedException e) {


                        // An interrupted sleep is logged and the loop goes on.
                        e.printStackTrace();
                    }
                }

            }
        });
        t.start();
    }
    /**
     * Treats the service as idle when more than 60 s have passed since discovery last added a
     * device, no GATT device is connected, and the mode is background. It then schedules a service
     * restart, starts a launcher activity and exits the process. True tells the caller not to
     * start a scan.
     */
    private boolean isTimeForRestart() {

        if ( (new Date().getTime() - lastBleActivity.getTime())/1000 > 60 &&
                mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() == 0
                && mRunningMode == RUN_MODE_BACKGROUND) {
            Log.i(TAG, " ********************** Restarting service on No Ble Activity");
            restartService();
            triggerRebirth(mContext);
            return true;
        }
        return false;
    }
    /**
     * A channel is needed from API 26; low importance and a null sound keep the ongoing
     * notification silent, and repeated calls with the same id do not create duplicates.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setSound(null,null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
    /**
     * Ends the worker loop and stops the service, after which the platform calls onDestroy.
     */
    public void stopService() {
        keepRunning = false;

        stopSelf();
    }


        /**
         * Shared by every GATT connection this service opens; callbacks arrive off the main
         * thread, so follow-up GATT calls are posted to the main looper with delays.
         */
        private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
               // On a successful connect, and only in foreground mode with an activity, service
               // discovery starts: 1000 ms later for bonded devices on API 25 and up, otherwise at
               // once. A device still bonding is left waiting. Otherwise the connection stays open
               // without discovery.
               @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {

                // this will get called when a device connects or disconnects
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        connectionsChanged = true;

                        if (mMainActivity == null ) {
                            Log.e(TAG, "No MainActivity. Running in background: "+ (( mRunningMode == RUN_MODE_BACKGROUND) ? "Yes" : "No"));
                            return;
                        }
                        if 	(mRunningMode == RUN_MODE_BACKGROUND) {
                            Log.e(TAG, "No discovery if RUN_MODE_BACKGROUND");
                            return;
                        }
                        int bondstate = gatt.getDevice().getBondState();
                        // Take action depending on the bond state
                        if(bondstate == BOND_NONE || bondstate == BOND_BONDED) {

                            int delayWhenBonded = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && bondstate == BOND_BONDED) {
                                delayWhenBonded = 1000;
                            }
                            final int delay = delayWhenBonded;

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG,
                                            String.format(Locale.ENGLISH, "discovering services of '%s' with delay of %d ms",
                                                    gatt.getDevice().getAddress(), delay));
                                    boolean result = gatt.discoverServices();
                                    if (!result) {
                                        Log.e(TAG, "discoverServices failed to start" + result);
                                    }
                                }
                            }, delay);
                       } else if(bondstate == BOND_BONDING) {
                            Log.i(TAG, "waiting for bonding to complete");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A disconnect clears the attempt window and closes the client to free its
                        // resources.
                        connectionsChanged = true;
                        startConnecting(false);
                        Log.i(TAG, "GATT DIS-Connected From: " + gatt.getDevice().getAddress());
                        gatt.close();
                    } else {
                        Log.i(TAG, "onConnectionStateChange Unhandled  New state:" + newState
                                + "  Status: " + status + "  For device: " + gatt.getDevice().getAddress());
                        gatt.close();
                        startConnecting(false);
                    }
                }
                else
                {
                    // A failed status disconnects, clears the attempt window and closes the
                    // client.
                    gatt.disconnect();
                    startConnecting(false);
                    gatt.close();
                }
            }
            // On success a fresh BleDevice is created for this address and reading starts 500 ms
            // later; on failure the device is disconnected and the attempt cleared.
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {

                // this will get called after the client initiates a BluetoothGatt.discoverServices() call
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    currentBleDevice = new BleDevice(gatt.getDevice().getAddress());
                    currentBleDevice.setmDeviceName(gatt.getDevice().getName());
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            start_read_device_info(gatt);
                        }
                    },500);
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status + " Disconnecting the Device...");
                    gatt.disconnect();
                    startConnecting(false);
                }
            }

            // Reads are chained: the head of bleCharsToRead is the read in flight. On success it
            // is dequeued, the value is stored by UUID, and the next head is read. Once the queue
            // is empty and an activity is present, the attempt is cleared and the device passed
            // on. A failed read starts nothing more, so the attempt lapses after 5 s.
            @Override
            public void onCharacteristicRead(
                    BluetoothGatt gatt,
                    BluetoothGattCharacteristic characteristic,
                    int status) {
                if (characteristic == null)
                    return;
                if (status == BluetoothGatt.GATT_SUCCESS) {

                    Log.w(TAG, "-- Value of: " + characteristic.getUuid() + " is: " +
                            characteristic.getStringValue(0));
                    if (bleCharsToRead.size() > 0)
                        bleCharsToRead.remove();
                    // getStringValue(0) decodes the value as UTF-8 from offset 0.
                    String strChar = characteristic.getStringValue(0);
                    String uuidText = characteristic.getUuid().toString();
                    if ( uuidText.equals( GattAttributes.DEVICE_FIRMWARE_REVISION)) {
                        currentBleDevice.set_firmware_revision(strChar);
                    } else if (uuidText.equals(GattAttributes.DEVICE_HARDWARE_REVISION)) {
                        currentBleDevice.set_chip_type(strChar);
                    } else if (uuidText.equals(GattAttributes.DEVICE_SOFTWARE_REVISION)) {
                        currentBleDevice.set_software_revision(strChar);
                    } else if (uuidText.equals(GattAttributes.DEVICE_MODEL_NUMBER)) {
                        currentBleDevice.set_model_number(strChar);
                    }

                    if ( uuidText.equals(GattAttributes.DEVICE_MANUFACTURER_NAME))
                        currentBleDevice.set_manufacturer_name(strChar);

                    if (characteristic.getUuid().toString().equals(GattAttributes.DEVICE_DISPLAY_CONFIGURATION)) {

                        byte[] byteValue = characteristic.getValue();
                        // Only the first byte of the display configuration value is used.
                        currentBleDevice.set_CfgBits(byteValue[0], mContext);
                        Log.w(TAG, "-- Value of cfg bits: " + currentBleDevice.get_CfgBits() + " -  " + byteValue[0]);

                    }
                    if (bleCharsToRead.size() > 0)
                        gatt.readCharacteristic(bleCharsToRead.peek());
                    else  {
                        if (mMainActivity != null)
                        {
                            startConnecting(false);
                            mMainActivity.refreshDeviceList(currentBleDevice);

                        }
                    }
                }
            }
        };

    /**
     * Queues every characteristic of the device-information service, replacing any leftovers, and
     * reads the first one 1 s later; onCharacteristicRead chains the rest. Without that service or
     * with no characteristics nothing is read and the attempt times out.
     */
    private void start_read_device_info(BluetoothGatt gatt) {
        String uuidText;

        Log.w(TAG, "---Start reading characteristics..." + bleCharsToRead.size());
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattSrv : gattServices) {

            if (gattSrv.getUuid().toString().equals(GattAttributes.DEVICE_INFORMATION)) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattSrv.getCharacteristics();
                bleCharsToRead.clear();
                for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                     uuidText = characteristic.getUuid().toString();
                    bleCharsToRead.add(characteristic);
                     Log.w(TAG,"---Gatt Cherecteristic  uuid: " + uuidText);
                }
                final BluetoothGattCharacteristic gattCharac = bleCharsToRead.peek();
                if (gattCharac == null ) return;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.readCharacteristic(gattCharac);
                    }
                }, 1000);
                break;
            }
        }
    }
    /**
     * Opens a new GATT connection to the device of a finished write; getRemoteDevice throws on a
     * malformed address, which is caught and logged.
     */
    private void reReadAfterWrite(BleCharacteristic bleChar) {
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bleChar.getDeviceId());
            mBluetoothGatt = device.connectGatt(mContext, mAutoConnect, bluetoothGattCallback);
        } catch (Exception e) {
           Log.w(TAG, "Error Connecting to GATT");
        }

    }
    /**
     * Equal new and current configuration bits need no write, so the device is only queued for
     * reconnection. Otherwise the new bits become a write to the display configuration
     * characteristic of the device-information service. Queued writes it replaces are removed, and
     * it goes to the back of the queue.
     */
    public void addToQ(BleDevice bleDev) {
        if (bleDev.get_NewCfgBits() == bleDev.get_CfgBits())
        {
            if (!discoveredBleDeviceList.contains(bleDev.getDeviceId()))
                discoveredBleDeviceList.add(bleDev.getDeviceId());
            return;
        }

        BleCharacteristic newBleChar = new BleCharacteristic(mContext,
                bleDev.getDeviceId(),
                UUID.fromString(GattAttributes.DEVICE_INFORMATION),
                UUID.fromString(GattAttributes.DEVICE_DISPLAY_CONFIGURATION),
                bleDev.get_NewCfgBits(),
                1);
        // Drop queued writes that the new one replaces

        Iterator<BleCharacteristic> iter = charQueue.iterator();
        // The iterator of ConcurrentLinkedQueue supports remove and tolerates adds made during the
        // walk.
        while (iter.hasNext()) {
            BleCharacteristic iterBleCharac = iter.next();
            if ( iterBleCharac.isToReplaceBy(newBleChar)) {
                iter.remove();
            }
        }
       charQueue.add(newBleChar);
    }

    /**
     * Loads three settings from default shared preferences; until this runs, isChargingRequired
     * stays false, so charging is not required.
     */
    public void refreshSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        isChargingRequired = sharedPrefs.getBoolean("charging_required", false);
        isAutoConnectEnabled = sharedPrefs.getBoolean("auto_connect_enable", true);
        isAutoConnectBonded = sharedPrefs.getBoolean("auto_connect_bonded", false);
    }

    /**
     * Starts an activity matching a main launcher selector intent in a new task, which a
     * non-activity context needs, then ends the whole process with System.exit(0).
     */
    public static void triggerRebirth(Context context) {
        Intent i = IntentCompat.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(i);
        System.exit(0);

    }

        /**
         * Lets a client in the same process reach this running instance after binding.
         */
        class LocalBinder extends Binder {
           public BleService getService() {
                return BleService.this;
            }
        }
}
