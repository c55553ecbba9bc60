package com.dravoria.dravoria;

import android.content.Context;

/**
 * Created by BleService once its permissions are granted; the service calls nothing on it.
 */
public class BleGattServices {
    private final Context mContext;

    public BleGattServices(Context context) {
        mContext = context;
    }
}
