/*
 * Declares two schedule kinds, Weekly and Calendar, as plain constants.
 */
package com.alvotro.drm_30.Enums;

public enum ScheduleType
{

    Weekly,
    Calendar;

}
