/*
 * Seven io kinds; wifi16Relay_device receives one in WriteSingleIo but ignores it.
 */
package com.alvotro.drm_30.Enums;

public enum IoType
{

    DigitalOutput,
    DigitalInput,
    AnalogInput,
    TemperatureInput,
    AnalogOutput,
    GarrageDoor,
    Logger;

}
