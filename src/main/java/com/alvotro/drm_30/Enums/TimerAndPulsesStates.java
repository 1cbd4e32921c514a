/*
 * Declares seven timer and pulse states, including RUNNING_1 and RUNNING_0.
 */
package com.alvotro.drm_30.Enums;

public enum TimerAndPulsesStates
{
    INIT,
    RUNNING,
    STOPPED,
    PAUSED,
    PULSE_STOPPED,
    RUNNING_1,
    RUNNING_0;

}
