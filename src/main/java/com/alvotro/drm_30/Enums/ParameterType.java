package com.alvotro.drm_30.Enums;

/**
 * Kinds of Parameter value. Most names are lower case after param_, but param_FT232R, param_Serial
 * and param_ReadOnlyInt are not, so lookups by name must match exactly.
 */
public enum ParameterType
{

    param_counter32,
    param_mac,
    param_int,
    param_string,
    param_boolean,
    param_pass,
    param_table,
    param_list,
    param_readOnlyString,
    param_FT232R,
    param_MCP2200,
    param_bitmask,
    param_separator,
    param_color,
    param_temp_ow,
    param_FT245R,
    param_Serial,
    param_image_file,
    param_ip,
    param_group,
    param_date,
    /*coil states in modbus*/
    param_coil_status,
    /*descrete inputs in modbus*/
    param_di_value,
    /*aiti values in modbus*/
    param_aiti_value,
    param_ReadOnlyInt;

}
