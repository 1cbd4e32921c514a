/*
 * Declares the two key behaviours, TOGGLE and MOMENTARY, as plain constants.
 */
package com.alvotro.drm_30.Enums;

public enum KeyMode
{

    TOGGLE,
    MOMENTARY;

}
