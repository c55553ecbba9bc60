/*
 * Enumeration distinguishing background from foreground running; declaration order gives ordinals
 * 0 and 1.
 */
package com.dravoria.dravoria;

enum RunningMode {
    RUN_MODE_BACKGROUND,
    RUN_MODE_FOREGROUND
}
