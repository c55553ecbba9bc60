package com.dravoria.dravoria;

final class Utils {
    private Utils() {}

    public static final String CFG_BYTE_CHANG = "CFG_BYTE_CHANG";
    /**
     * Bit flags combined in one config byte; e.g. 12h and flipped = 0x02|0x08 = 0x0A.
     */
    public static final int TEMP_SCALE_F = 0x01; // bit-0 => '1' == F, '0' == C
    public static final int TIME_FORMAT_BIT_AM_PM = 0x02; // bit-1 => '1' == 12h, '0' == 24h
    public static final int NO_TEMP_DISPLAY = 0x04; // bit-2 => '1' == NONE, '0' == enabled
    public static final int DISPLAY_FLIP_VERTICAL = 0x08; // bit-3 => '1' == flipped, '0' == normal
    public static final int ACTIVITY_RESULT = 10;
}
