/*
 * Lists twelve device kinds; owTemp_device and wifi16Relay_device each set one in their
 * constructors.
 */
package com.alvotro.drm_30.Enums;

public enum DeviceType
{
    device_FT245,
    device_VCP,
    device_SNMP,
    device_XML,
    device_DAEnetIP3,
    device_WiFi16,
    device_MCP2200,
    device_1wire_temp,
    device_1wire_sw,
    device_modbus_tcp,
    device_modbus_vcp,
    device_mqtt;

}
