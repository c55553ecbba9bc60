package com.dravoria.dravoria;

/**
 * The states of BleService's worker loop.
 */
enum BleServiceState {
    STATE_INIT,
    STATE_DISCOVERING_DEVICES,
    STATE_WRITING_BLUETOOTH_ACTIVATION,
    STATE_WRITING_CHARAC
}
