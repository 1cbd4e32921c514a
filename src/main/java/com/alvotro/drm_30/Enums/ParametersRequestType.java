/*
 * Read or Write; both device classes here take it in ProcessConfParams.
 */
package com.alvotro.drm_30.Enums;

public enum ParametersRequestType
{
    Read,
    Write;

}
