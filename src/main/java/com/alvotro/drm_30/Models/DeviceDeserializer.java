/*
 * A Gson deserializer that picks the concrete Device subclass from the string in each JSON
 * object's "Type" member. The constructor builds a private Gson from MainApp.gsonBuilder and fills
 * a name-to-class registry with twelve device kinds. deserialize reads the type name, looks up its
 * class and lets that Gson read the whole object as that class. More kinds can be added later
 * through registerDeviceType.
 */
package com.alvotro.drm_30.Models;

import com.alvotro.drm_30.Device.Device;
import com.alvotro.drm_30.Device.FT245_device;
import com.alvotro.drm_30.Device.MCP2200_device;
import com.alvotro.drm_30.Device.ModbusTCP_device;
import com.alvotro.drm_30.Device.ModbusVCP_device;
import com.alvotro.drm_30.Device.Mqtt_device;
import com.alvotro.drm_30.Device.SNMP_device;
import com.alvotro.drm_30.Device.VCP_device;
import com.alvotro.drm_30.Device.XML_device;
import com.alvotro.drm_30.Device.daenetip3_device;
import com.alvotro.drm_30.Device.owSwitch_device;
import com.alvotro.drm_30.Device.owTemp_device;
import com.alvotro.drm_30.Device.wifi16Relay_device;
import com.alvotro.drm_30.MainApp;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class DeviceDeserializer implements JsonDeserializer<Device> {
    /**
     * This is the JSON member whose string value selects the subclass; registry keys must match
     * that value exactly, case included.
     */
    private String deviceTypeElementName = "Type";
    private Gson gson;
    private Map<String, Class<? extends Device>> deviceTypeRegistry;


    //==============================================================================
    public DeviceDeserializer() {
        // The Gson is built once, so it carries what the shared builder held at construction;
        // later changes to the builder do not reach it.
        this.gson = MainApp.gsonBuilder.create();
        deviceTypeRegistry = new HashMap<>();
        registerDeviceType("device_FT245", FT245_device.class);
        registerDeviceType("device_MCP2200", MCP2200_device.class);
        registerDeviceType("device_modbus_tcp", ModbusTCP_device.class);
        registerDeviceType("device_modbus_vcp", ModbusVCP_device.class);
        registerDeviceType("device_mqtt", Mqtt_device.class);
        registerDeviceType("device_SNMP", SNMP_device.class);
        registerDeviceType("device_VCP", VCP_device.class);
        registerDeviceType("device_XML", XML_device.class);
        registerDeviceType("device_DAEnetIP3", daenetip3_device.class);
        registerDeviceType("device_1wire_sw", owSwitch_device.class);
        registerDeviceType("device_1wire_temp", owTemp_device.class);
        registerDeviceType("device_WiFi16" , wifi16Relay_device.class);
    }

    //==============================================================================
    public void registerDeviceType(String deviceTypeName, Class<? extends Device> deviceType) {
        // Because this is a HashMap put, registering a name that already exists replaces its
        // class.
        deviceTypeRegistry.put(deviceTypeName, deviceType);
    }



    //==============================================================================
    @Override
    public Device deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context){
        JsonObject deviceObject = json.getAsJsonObject();
        // If the "Type" member is missing, get returns null and the getAsString call below throws
        // a NullPointerException.
        JsonElement deviceTypeElement = deviceObject.get(deviceTypeElementName);
        Class<? extends Device> deviceType = deviceTypeRegistry.get(deviceTypeElement.getAsString());
        // The supplied context is not used; the private Gson reads the object as the looked-up
        // class, so "Type":"device_mqtt" yields an Mqtt_device.
        return gson.fromJson(deviceObject, deviceType);
    }
}
