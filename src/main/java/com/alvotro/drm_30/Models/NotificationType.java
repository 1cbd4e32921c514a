package com.alvotro.drm_30.Models;

/**
 * Fields of a notification
 */
public enum NotificationType {
    Type, Subject, Sender, Date, Message
}
