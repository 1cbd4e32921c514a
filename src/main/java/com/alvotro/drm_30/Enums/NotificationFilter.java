/*
 * Declares eight notification field names, from Message through Receiver, without data.
 */
package com.alvotro.drm_30.Enums;

public enum NotificationFilter
{

    Message,
    Type,
    Subject,
    Sender,
    Date,
    From,
    To,
    Receiver;

}
