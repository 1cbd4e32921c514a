/*
 * TCP or UDP; wifi16Relay_device parses it from its Protocol setting by exact name.
 */
package com.alvotro.drm_30.Enums;

public enum Protocol
{

    TCP,
    UDP;

}
