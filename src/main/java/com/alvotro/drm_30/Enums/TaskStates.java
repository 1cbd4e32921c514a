/*
 * Declares four task states: MUST_PROCEED, WORKING, CANCELED and READY.
 */
package com.alvotro.drm_30.Enums;

public enum TaskStates
{

    MUST_PROCEED,
    WORKING,
    CANCELED,
    READY;

}
