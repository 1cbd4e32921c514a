/*
 * A Gson deserializer that picks the AlvotroNotification subclass for each JSON object from a type
 * member whose name is given to the constructor. The registry starts empty, so
 * registerNotificationType must be called for every expected type name before deserialize runs.
 * deserialize then reads the named member and looks up its class. A private Gson built from
 * MainApp.gsonBuilder reads the whole object as that class.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.MainApp;
import com.alvotro.drm_30.Notifications.AlvotroNotification;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class NotificationDeserializer implements JsonDeserializer<AlvotroNotification> {
    private String notificationTypeElementName;
    private Gson gson;
    private Map<String, Class<? extends AlvotroNotification>> notificationTypeRegistry;


    //==============================================================================
    public NotificationDeserializer(String typeElement) {
        super();
        // The value found under this member name must equal a registered key exactly.
        this.notificationTypeElementName = typeElement;
        this.gson = MainApp.gsonBuilder.create();
        notificationTypeRegistry = new HashMap<>();
    }

    //==============================================================================
    public void registerNotificationType(String notificationTypeName, Class<? extends AlvotroNotification> notificationType) {
        // Registering a name that already exists replaces its earlier class.
        notificationTypeRegistry.put(notificationTypeName, notificationType);
    }



    //==============================================================================
    @Override
    public AlvotroNotification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
        JsonObject notifObject = json.getAsJsonObject();
        // If the object lacks the named member, get returns null and getAsString throws a
        // NullPointerException.
        JsonElement notiTypeElement = notifObject.get(notificationTypeElementName);
        Class<? extends AlvotroNotification> notifType = notificationTypeRegistry.get(notiTypeElement.getAsString());
        // The supplied context is bypassed; the private Gson reads the object as the registered
        // class.
        return gson.fromJson(notifObject, notifType);
    }
}
