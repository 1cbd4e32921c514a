/*
 * Declares three binding modes: NORMAL, FULL_SCREEN and EDIT_MODE, as constants.
 */
package com.alvotro.drm_30.Enums;

public enum BindingMode
{

    NORMAL,
    FULL_SCREEN,
    EDIT_MODE;

}
