/*
 * Enumerates four timer modes: a single ON or OFF pulse, or pulses beginning with ON or OFF.
 */
package com.alvotro.drm_30.Enums.DioTypes;

public enum DioTimerType {
    Single_Pulse_ON,
    Single_Pulse_OFF,
    Pulse_First_ON,
    Pulse_First_OFF
}
