/*
 * Hosts the device list and ties it to BleService. onCreate starts and binds the service and asks
 * for location access. Once bound, the service holds this activity and calls refreshDeviceList to
 * add or replace rows, and the activity hands devices back to it with addToQ. A tap opens
 * DetailesActivity through startForResult; if the returned device's pending bits differ from its
 * current ones, it is queued and its row removed. A long press or the reset menu item does the
 * same after dropping pending changes. Window focus and onStop switch the service between
 * foreground and background running modes.
 */
package com.dravoria.dravoria;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements RecyclerViewInterface {
    /**
     * The index is taken at click time; the result callback finds the row again by its device id.
     */
    private int mCurrentListPosition; // the current position for a clicked list item.
    private ProgressBar progressBar;
    private ListAdapter mAdapter;
    /**
     * Shared by reference with mAdapter. Every change to it here is made on the UI thread and
     * followed by a notify call.
     */
    private ArrayList<BleDevice> mBleDeviceArrayList = new ArrayList<>();
    private int mImage;
    private static final int REQUEST_ENABLE_LOCATION = 2;
    private static final int BLUETOOTH_CONNECT = 3;
    private static final int BLUETOOTH_SCAN = 4;
    private static final int BLUETOOTH_ACCESS_BACKGROUND_LOCATION = 5;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private BleService bleService;
    private static final String TAG = "BleGattServices";


    /**
     * One launcher serves both PermissionsActivity and DetailesActivity, and the callback tells
     * them apart by the PERMISSIONS_RESULT_KEY extra. It is a field initializer because
     * registerForActivityResult must be called before the activity is started.
     */
    ActivityResultLauncher<Intent> startForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result != null) {
                        if (result.getResultCode() == RESULT_OK) {
                            Intent intent = result.getData();
                            // check if it was the permission request or real result
                            String permissionAnswer = (String) intent.getSerializableExtra("PERMISSIONS_RESULT_KEY");
                            // For a PermissionsActivity answer on Android 12 and later, the app's
                            // details settings screen opens after one second.
                            if (permissionAnswer != null && permissionAnswer.equals("PERMISSIONS")) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    }, 1000);
                                }

                            } else {
                                // Any other OK result is the edited device from DetailesActivity.
                                BleDevice bleDevice = (BleDevice) result.getData().getSerializableExtra("BLE_DEVICE");
                                // XOR is non-zero exactly when some bit differs. For example,
                                // current 0b0101 and pending 0b0111 give 0b0010, so the device is
                                // queued. An unchanged device keeps its row.
                                int compare = bleDevice.get_NewCfgBits() ^ bleDevice.get_CfgBits();
                                if (compare != 0) {
                                        bleService.addToQ(bleDevice);
                                        // The row is found again by id, as refreshDeviceList may
                                        // have moved it since the click; a row gone is left alone.
                                        mCurrentListPosition = -1;
                                        for (int i = 0; i < mBleDeviceArrayList.size(); i++) {
                                            if (mBleDeviceArrayList.get(i).getDeviceId().equals(bleDevice.getDeviceId()))
                                                mCurrentListPosition = i;
                                        }
                                        if (mCurrentListPosition < 0)
                                            return;
                                        // The row is removed and the spinner comes back if the
                                        // list is now empty. A later refreshDeviceList call for
                                        // the same id adds the row again.
                                        mBleDeviceArrayList.remove(mCurrentListPosition);
                                        if (mBleDeviceArrayList.size() == 0) {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                        mAdapter.notifyItemRemoved(mCurrentListPosition);
                                }
                            }

                        }
                    }
                }

            });

    private void requestPermissonsMultiple() {
        // Request code 0 is answered in onRequestPermissionsResult by a log line only.
        String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        // Android 11 ignores a request that asks for background location together with the
        // foreground ones, so there only the foreground location is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Keeps fine and coarse location and drops the background entry at index 2.
            permissions = Arrays.copyOf(permissions, 2);
        }

        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("DravoRia");
        // The subtitle joins two string resources with a hyphen.
        getSupportActionBar().setSubtitle(getString(R.string.gitBranch) + "-" + getString(R.string.gitHash));


        // On devices without BLE support, a notice is shown and the activity is finished, with
        // no service started.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported on this device", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        /*
         * Recycler View
         */

        progressBar = findViewById(R.id.progressBar_cyclic);


        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new ListAdapter(this, mBleDeviceArrayList, this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                recyclerView.canScrollVertically(-1);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        /*
         *  Service start mechanizem
         */


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 the service is started with startForegroundService, and the platform
            // then expects it to call startForeground within a few seconds.
            context.startForegroundService(new Intent(
                    getBaseContext(), BleService.class));
        } else {
            startService(new Intent(getBaseContext(), BleService.class));
        }
        // bleService stays null until onServiceConnected runs, which happens after this call
        // returns.
        bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Without background location, the user is sent to PermissionsActivity. Below Android 12,
        // location is also requested directly (on Android 11 without background location).
        if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                requestPermissonsMultiple();
            }
            // The PermissionsActivity answer comes back through the startForResult callback.
            startForResult.launch(intent);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the request codes above, a denial shows a toast and ends the process. An empty
        // grantResults, as after a cancelled request, counts as no denial.
        switch (requestCode) {
            case 0:

                Log.d(TAG, "Multiple permissions request Calback" + permissions + "  " + grantResults);
                break;


            case REQUEST_ENABLE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Location Permisssions Denided !\nApp will terminated", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                }
                break;

            case BLUETOOTH_CONNECT:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Bluetooth Connect Permisssions Denided !\nApp will terminated", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                }
                break;

            case BLUETOOTH_SCAN:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Bluetooth Scan Permisssions Denided !\nApp will terminated", Toast.LENGTH_SHORT).show();
                    finish();
                    System.exit(0);
                }
                break;
            case BLUETOOTH_ACCESS_BACKGROUND_LOCATION:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Bluetooth Background Scan Permisssions Denided !\nApp will terminated", Toast.LENGTH_LONG).show();
                    // The process exits five seconds later, and the long toast stays on screen
                    // until then.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            System.exit(0);
                        }
                    }, 5000);
                }

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.reset_device_list:
                resetDeviceList();
                break;
            case R.id.settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True when a listed device has this id. An empty list gives false at once, the same answer
     * the loop would give.
     */
    public boolean synchDisplay(String deviceID) {
        if (mBleDeviceArrayList.size() == 0) {
            return false;
        }

        for (BleDevice bleDevice : mBleDeviceArrayList) {
            if (bleDevice.getDeviceId().equals(deviceID)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Can be called from any thread, because the work is posted to the UI thread. A row with the
     * same id is removed and the new object appended, so an updated device moves to the end: [A,
     * B, C] updated with B becomes [A, C, B]. This reordering is why the result callback finds a
     * clicked row again by id.
     */
    public void refreshDeviceList(BleDevice bleDevice) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (BleDevice bleDeviceRec : mBleDeviceArrayList) {
                    if (bleDeviceRec.getDeviceId().equals(bleDevice.getDeviceId())) {
                        // The break right after the removal ends the iteration, since iterating on
                        // after a removal would throw ConcurrentModificationException.
                        mBleDeviceArrayList.remove(bleDeviceRec);
                        break;
                    }
                }
                mBleDeviceArrayList.add(bleDevice);
                // The whole list is redrawn because a row may have moved.
                mAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Each listed device gets its pending bits reset to its current bits and is queued to the
     * service. The list is then emptied and the spinner shown until devices are reported again.
     */
    private void resetDeviceList() {
        for (BleDevice bleDevice : mBleDeviceArrayList) {
            bleDevice.setNewCfgBits(bleDevice.get_CfgBits());
            this.bleService.addToQ(bleDevice);
        }
        mBleDeviceArrayList.clear();
        mAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }


    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service gets a reference to this activity, which is cleared again on disconnect
            // and in onDestroy.
            bleService = ((BleService.LocalBinder) binder).getService();
            if (bleService != null) {
                bleService.setMainActivity(MainActivity.this);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The platform calls this when the service's process ends unexpectedly, not on
            // unbindService.
            bleService.setMainActivity(null);
            bleService = null;
        }
    };

    // Item click
    Context context = this;
    /**
     * context is set in a field initializer and is this activity itself; onCreate also uses it to
     * start the service.
     */
    Class detailsActivityClass = DetailesActivity.class;


    /**
     * Opens DetailesActivity with the tapped device, and its answer arrives in the startForResult
     * callback.
     */
    @Override
    public void onItemClick(int position) {
        // Calls on click on a list item!

        BleDevice bleDevice = mBleDeviceArrayList.get(position);

        Intent intent = new Intent(context, detailsActivityClass);
        intent.putExtra("BLE_DEVICE", bleDevice);
        // Stored as the clicked row; the result callback looks it up again by id.
        mCurrentListPosition = position;
        startForResult.launch(intent);

    }

    @Override
    public void onItemLongClick(int position) {
        // Calls on long press a list item!
        // Add the non updated device to the service q to be scanned .
        BleDevice bleDevice = mBleDeviceArrayList.get(position);
        bleDevice.setNewCfgBits(bleDevice.get_CfgBits()); // Drop pending changes: new config equals the current one.
        // bleService must already be bound here, because it is used without a null check.
        this.bleService.addToQ(bleDevice);

        mBleDeviceArrayList.remove(position);
        if (mBleDeviceArrayList.size() == 0) { // put a large progess bar on center screen.
            progressBar.setVisibility(View.VISIBLE);
        }
        // Calling notifyItemRemoved after the removal keeps the adapter's row count in step with
        // the list.
        mAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && bleService != null) {
            // Each time the window gains focus while the service is bound, the service reloads its
            // settings and runs in foreground mode.
            bleService.refreshSettings();
            this.bleService.setRunningMode(RunningMode.RUN_MODE_FOREGROUND);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (bleService != null) {
            // onStop is the counterpart of gaining focus and puts the service into background
            // mode.
            this.bleService.setRunningMode(RunningMode.RUN_MODE_BACKGROUND);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bleService != null) {
            // The service lets go of this activity before it goes to background mode, and the
            // binding ends with the activity.
            this.bleService.setMainActivity(null);
            this.bleService.setRunningMode(RunningMode.RUN_MODE_BACKGROUND);
            unbindService(serviceConnection);
        }
    }

}
