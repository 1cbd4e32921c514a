/*
 * Declares two device file source kinds, app and server, as constants.
 */
package com.alvotro.drm_30.Enums;

public enum DeviceFileSourceType
{
    app, server;

}
