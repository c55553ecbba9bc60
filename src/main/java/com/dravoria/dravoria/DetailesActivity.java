/*
 * Shows one BLE device's details and lets the user edit its display configuration, with a preview
 * on a local clock. onCreate reads the device from the launching intent and copies its pending
 * config bits into newCfgBits. It then sets the checkbox and radio buttons from those bits. Each
 * control flips one bit and writes the whole mask back to the device with setNewCfgBits. A
 * one-second Timer redraws the preview clock in the chosen time format, turned upside down when
 * flip is on. Leaving by the up button or the back key puts the edited device into the result
 * intent.
 */
package com.dravoria.dravoria;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DetailesActivity extends AppCompatActivity {
    CheckBox chkFlipVertical;
    TextView currentTime;
    TextView deviceInfo;
    TextView tvDeviceName;
    BleDevice mBleDevice;
    private RadioGroup radioGroup_temp;
    private RadioGroup radioGroup_time;
    private RadioButton rBtn12h, rBtn24h, rBtnC, rBtnF, rBtnNoTemp;
    /**
     * Bit mask of the edited configuration. Every control change edits one bit of it and then
     * pushes the whole mask to mBleDevice, so it must hold the device's pending bits before any
     * control fires.
     */
    private int newCfgBits = 0;
    Timer timer;
    TimerTask timerTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        radioGroup_temp = findViewById(R.id.temp_scale_group);
        radioGroup_time = findViewById(R.id.time_format_group);
        rBtn12h = findViewById(R.id.time_12h);
        rBtn24h = findViewById(R.id.time_24h);
        rBtnC = findViewById(R.id.temp_c);
        rBtnF = findViewById(R.id.temp_f);
        rBtnNoTemp = findViewById(R.id.no_temp_display);
        currentTime = findViewById(R.id.current_time);
        chkFlipVertical = findViewById(R.id.flipVertical);
        deviceInfo = findViewById(R.id.tvDeviceInfo);
        tvDeviceName = findViewById(R.id.detailes_name);

        // The listeners are attached before mBleDevice is read below. They first fire when the
        // init code checks a radio button, which comes after the device is read, so that init code
        // must stay after the getSerializableExtra call.
        radioGroup_temp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The no-temperature bit is cleared first, so choosing C or F turns the
                // temperature display back on.
                newCfgBits &= ~Utils.NO_TEMP_DISPLAY;
                // Picking F sets TEMP_SCALE_F and shows the temperature. Picking none sets
                // NO_TEMP_DISPLAY and leaves TEMP_SCALE_F as it was. Any other choice (C) clears
                // TEMP_SCALE_F.
                if (checkedId == R.id.temp_f)
                    newCfgBits |= Utils.TEMP_SCALE_F;
                else if (checkedId == R.id.no_temp_display)
                    newCfgBits |= Utils.NO_TEMP_DISPLAY;
                else
                    newCfgBits &= ~Utils.TEMP_SCALE_F;
               mBleDevice.setNewCfgBits(newCfgBits);
            }
        });


        chkFlipVertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only real clicks reach this listener; setChecked on the checkbox does not fire
                // it, so the init code calls flipDisplay itself.
                if (chkFlipVertical.isChecked()) {
                    flipDisplay(true);
                } else {
                    flipDisplay(false);
                }

            }
        });

        radioGroup_time.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the 12 h button sets TIME_FORMAT_BIT_AM_PM, and any other checked id clears
                // it. The preview clock reads this bit on its next tick.
                if (checkedId == R.id.time_12h)
                    newCfgBits |= Utils.TIME_FORMAT_BIT_AM_PM;
                else
                    newCfgBits &= ~Utils.TIME_FORMAT_BIT_AM_PM;
                mBleDevice.setNewCfgBits(newCfgBits);
            }
        });

        // The device comes in under BLE_DEVICE, and the edits go back to MainActivity under the
        // same key through prepareResults.
        mBleDevice = (BleDevice) getIntent().getSerializableExtra("BLE_DEVICE");
        // Starts from the pending bits (get_NewCfgBits). These may differ from the current
        // get_CfgBits shown in the info text below.
        newCfgBits  = mBleDevice.get_NewCfgBits();
        // Flip Display init
        if (((newCfgBits & Utils.DISPLAY_FLIP_VERTICAL) != 0) || (chkFlipVertical.isChecked())) {
            flipDisplay(true);
            chkFlipVertical.setChecked(true);
        } else {
            flipDisplay(false);
            chkFlipVertical.setChecked(false);
        }
        // TimeFormat init
        if ((newCfgBits & Utils.TIME_FORMAT_BIT_AM_PM) != 0) {
            // Checking a radio button fires the group listener, which rewrites the same bit and
            // pushes the mask again.
            rBtn12h.setChecked(true);
        } else {
            rBtn24h.setChecked(true);
        }

        // temperature scale init

        if ((newCfgBits & Utils.NO_TEMP_DISPLAY) != 0) {
            // Checked whenever NO_TEMP_DISPLAY is set, whatever TEMP_SCALE_F holds, so
            // NO_TEMP_DISPLAY takes precedence when both bits are set.
            rBtnNoTemp.setChecked(true);
        } else if ((newCfgBits & Utils.TEMP_SCALE_F) != 0) {
            rBtnF.setChecked(true);
        } else {
            rBtnC.setChecked(true);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Model: " + mBleDevice.get_model_number()+"\n");
        sb.append("Software Version: " + mBleDevice.get_software_revision()+"\n");
        sb.append("Hardware: " + mBleDevice.get_chip_type()+"\n");
        sb.append("Id: " + mBleDevice.getDeviceId()+"\n");
        // Shows the device's current config bits as a number, not the edited newCfgBits.
        sb.append("Cfg.:" + mBleDevice.get_CfgBits()+"\n");
        sb.append("Made By: " + mBleDevice.get_manufacturer_name()+"\n");
        deviceInfo.setText(sb);
        tvDeviceName.setText(mBleDevice.getDeviceName());

        // back button to MainActivity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar !=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // startTimer needs timer to exist first; onDestroy cancels it.
        timer = new Timer();
        startTimer();
    }

    /**
     * Scaling by -1 on both X and Y turns the preview clock 180 degrees. DISPLAY_FLIP_VERTICAL is
     * kept in step, and the mask is then pushed to the device.
     */
    private void flipDisplay(boolean flipDisplay) {
        if (flipDisplay) {
            currentTime.setScaleX(-1);
            currentTime.setScaleY(-1);
            newCfgBits |= Utils.DISPLAY_FLIP_VERTICAL;
        } else {
            currentTime.setScaleX(1);
            currentTime.setScaleY(1);
            newCfgBits &= ~Utils.DISPLAY_FLIP_VERTICAL;
        }
        mBleDevice.setNewCfgBits(newCfgBits);
    }


    /****************** Clock emulation **************************/
    private void startTimer() {
        // The task runs on the Timer's own thread, so the text update is posted to the UI thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentTime.setText(getTimeText());
                    }
                });
            }
        };
        // The first tick comes at once and then one every 1000 ms, so the separator changes on
        // each second.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Reads newCfgBits on every tick, so a format change shows within a second. In 24 h form a
     * colon shows on odd seconds and a space on even ones: 07:05:03 gives "07:05" and 07:05:04
     * gives "07 05".
     */
    private String getTimeText() {
        Calendar cal = Calendar.getInstance();
        if ((newCfgBits & Utils.TIME_FORMAT_BIT_AM_PM) > 0) { // if 12H format
            return timeFormat12h();
        } else { // 24H format
            String separator = " ";
            if ((cal.get(Calendar.SECOND) & 1) > 0) {
                separator = ":";
            }
            return String.format("%02d%s%02d", cal.get(Calendar.HOUR_OF_DAY), separator, cal.get(Calendar.MINUTE));

        }
    }

    /**
     * Keeps the 12 h text the same width. Hours 10 to 12 and 22 to 23 print two digits, 1 to 9 get
     * an A prefix, and 13 to 21 a P prefix. Calendar.HOUR is 0 at noon, so noon is set to 12.
     * Traces: 13:05 gives "P1:05", 09:30 gives "A9:30", 12:15 gives "12:15", 22:40 gives "10:40",
     * and 00:20 takes the last branch as "00:20".
     */
    private String timeFormat12h() {
        Calendar cal = Calendar.getInstance();
        int hour24Format = cal.get(Calendar.HOUR_OF_DAY);
        int hour12Format = cal.get(Calendar.HOUR);
        int minute = cal.get(Calendar.MINUTE);
        String separator = " ";
        if ((cal.get(Calendar.SECOND) & 1) > 0) {
            separator = ":";
        }
        if ((hour12Format == 0) && (hour24Format == 12)) {
            hour12Format = 12;
        }
        if (hour24Format > 21) {
            return String.format("%02d%s%02d", hour12Format, separator, minute); // 10:00 - 11:59
        } else if (hour24Format > 12) {
            return String.format("P%d%s%02d", hour12Format, separator, minute);
        } else if (hour24Format > 9) {
            return String.format("%02d%s%02d", hour12Format, separator, minute); // 10:00 - 12:59
        } else if (hour24Format > 0) {
            return String.format("A%d%s%02d", hour12Format, separator, minute);
        } else {
            return String.format("%02d%s%02d", hour12Format, separator, minute);
        }
    }

    /**
     * Returns the device under BLE_DEVICE with RESULT_OK. MainActivity compares its new and
     * current bits to decide whether to queue it, so this must run before the activity finishes.
     */
    private void prepareResults() {
        Intent intent = new Intent();
        mBleDevice.setNewCfgBits(newCfgBits);
        intent.putExtra("BLE_DEVICE", mBleDevice);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // For the up arrow, the result is set first, then the normal back handling closes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            prepareResults();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The result is set before the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            prepareResults();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The preview's timer thread ends with the screen.
        timer.cancel();
        super.onDestroy();
    }
}
