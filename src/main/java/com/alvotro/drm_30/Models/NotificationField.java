package com.alvotro.drm_30.Models;

/**
 * Fields of a notification
 */
public enum NotificationField {
    Type, Subject, Sender, Date, Message
}
