/*
 * Declares two notification kinds, MQTT and TRAP, with no attached data.
 */
package com.alvotro.drm_30.Enums;

public enum NotificationType
{

    MQTT,
    TRAP;

}
