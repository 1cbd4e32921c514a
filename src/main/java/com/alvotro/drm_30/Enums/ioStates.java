/*
 * Declares three io state values: ON, OFF and SET_ALL, as constants.
 */
package com.alvotro.drm_30.Enums;

public enum ioStates
{
    ON,
    OFF,
    SET_ALL;

}
