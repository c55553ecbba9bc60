/*
 * WorkManager worker that launches BleService when run, using startForegroundService on Android O
 * and newer and startService before that, then reports success. It checks nothing about the
 * service's current state, so each run of the worker simply issues another start request.
 */
package com.dravoria.dravoria;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ServiceGaurdWorker extends Worker {
    private static final String TAG = "ServiceGaurdWorker";
    private Context mContext;

    public ServiceGaurdWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        mContext = appContext;
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Log.e(TAG, "======= Worker Starting the service...");
        Intent background = new Intent(getApplicationContext(), BleService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(background);
        } else {
            mContext.startService(background);
        }
        return ListenableWorker.Result.success();
    }
}
