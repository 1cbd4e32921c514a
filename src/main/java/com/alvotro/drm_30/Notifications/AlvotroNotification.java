package com.alvotro.drm_30.Notifications;

import com.alvotro.drm_30.Enums.NotificationType;
import com.alvotro.drm_30.Security7.OfflineDocument;

import eu.hansolo.enzo.notification.Notification;

/**
 * Base of the notifications shown in the notifications table (MQTT messages
 * and SNMP traps).
 */
public class AlvotroNotification {
    //==========================================================
    //=========================================================
    //Field
    protected NotificationType type;
    protected String date;
    protected String sender;
    protected String senderDetailed;
    protected String receiver;
    protected String topic;
    protected String message;
    protected boolean read;
    protected boolean notify;
    protected String ver = "3.8";

    //==========================================================
    //Constructor
    public AlvotroNotification() {
        date = OfflineDocument._CanWeUseIt();
    }

    //==========================================================
    //Methods

    /**
     * shows the pop-up of this notification through the notifier set up by
     * the main window
     */
    public void showNotification() {
        Notification.Notifier.INSTANCE.notifyInfo(type + " from " + sender, topic);
    }

    //---------------------------------------------------------
    //Properties
    public NotificationType getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public String getSender() {
        return sender;
    }

    public String getSenderDetailed() {
        return senderDetailed;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getVer() {
        return ver;
    }
}
