/*
 * Declares four request kinds: manual, pulses, schedule and timer, as constants.
 */
package com.alvotro.drm_30.Enums;

public enum RequestType
{

    manual,
    pulses,
    schedule,
    timer;

}
