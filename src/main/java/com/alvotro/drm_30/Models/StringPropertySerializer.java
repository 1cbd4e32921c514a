package com.alvotro.drm_30.Models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import javafx.beans.property.SimpleStringProperty;

public class StringPropertySerializer implements JsonSerializer<SimpleStringProperty> {

    @Override
    public JsonElement serialize(SimpleStringProperty src, Type type, JsonSerializationContext jsc) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("value", src.getValue());
        return jsonObject;
    }
}
