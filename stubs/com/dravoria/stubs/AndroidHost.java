package com.dravoria.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.dravoria.dravoria.BleService;
import com.dravoria.dravoria.MainActivity;
import com.dravoria.dravoria.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for Android's part of a run on the Robolectric host, not the app: the content provider
 * of the manifest, a device with Bluetooth LE switched on, the permissions the user grants in the
 * system dialog, BleService created, started and bound for MainActivity, clocks in range found by
 * a scan, and the main looper run while the service's own thread works in real time.
 */
public class AndroidHost {
    /** What the user grants when the system asks for every permission that BleService checks. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};
    private static final long STEP_MILLIS = 50;

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<StandInClock> clocks = new ArrayList<>();
    public BleService service;
    public ActivityController<MainActivity> main;
    private boolean mWasDiscovering = false;

    public AndroidHost() {
        // Each run is a new process: drop the start-up and WorkManager singletons that an earlier
        // run in this JVM left, bound to its Application.
        clearStatic(AppInitializer.class, "sInstance");
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(WorkManagerImpl.class, "sDelegatedInstance");
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The user's answer to the system's permission dialog. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    public StandInClock clockInRange(String name, String address, int displayConfiguration) {
        StandInClock clock = new StandInClock(app, name, address, displayConfiguration);
        clocks.add(clock);
        return clock;
    }

    /**
     * Starts the app as the launcher does. BleService is created first, because Robolectric hands
     * a bound connection the binder that is registered when bindService is called; the start
     * command that MainActivity sends then reaches it.
     */
    public MainActivity launch() {
        service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null)
            service.onStartCommand(start, 0, 1);
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Runs the main looper along real time, for the given time or until done answers true. */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        for (long waited = 0; waited < timeoutMillis; waited += STEP_MILLIS) {
            boolean discovering = adapter().isDiscovering();
            if (discovering && !mWasDiscovering) {
                for (StandInClock clock : clocks)
                    clock.advertise();
            }
            mWasDiscovering = discovering;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (done.getAsBoolean())
                return true;
            try {
                Thread.sleep(STEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Each row of MainActivity's list as the screen shows it: its texts, separated by spaces. */
    public List<String> rows() {
        RecyclerView list = main.get().findViewById(R.id.recycle_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < item.getChildCount(); j++) {
                if (item.getChildAt(j) instanceof TextView)
                    row.append(row.length() > 0 ? " " : "").append(((TextView) item.getChildAt(j)).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** The text of BleService's notification, or null before it posted one. */
    public String notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return (notification == null) ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    /** Ends the service's thread, which finishes its current tick first. */
    public void stop() {
        if (service == null)
            return;
        service.stopService();
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
