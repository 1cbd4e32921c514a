/*
 * Gson deserializer that rebuilds a JavaFX SimpleStringProperty from a JSON object by reading its
 * "value" member.
 */
package com.alvotro.drm_30.Models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import javafx.beans.property.SimpleStringProperty;

public class StringPropertyDeserializer implements JsonDeserializer<SimpleStringProperty> {
   
    @Override
    public SimpleStringProperty deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        // The element must be a JSON object; Gson throws IllegalStateException otherwise.
        JsonObject jsonObject = je.getAsJsonObject();
        JsonElement val = jsonObject.get("value");
        if (val != null) {
            return new SimpleStringProperty(val.getAsString());
        } else {
            return new SimpleStringProperty("");
        }
    }
}
