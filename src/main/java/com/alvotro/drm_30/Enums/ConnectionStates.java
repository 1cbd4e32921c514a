/*
 * Declares seven connection states, from OK and ERROR to the disconnected phase.
 */
package com.alvotro.drm_30.Enums;

public enum ConnectionStates
{
    OK,
    ERROR,
    NOT_SUPPORTED_COMMAND,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED;

}
