/*
 * Declares three door states, OPEN, CLOSE and STOP, as plain constants.
 */
package com.alvotro.drm_30.Enums;

public enum GarrageDoorStates
{
    OPEN,
    CLOSE,
    STOP;

}
