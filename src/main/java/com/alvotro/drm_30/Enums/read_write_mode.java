/*
 * Declares three read and write modes: row, group and all.
 */
package com.alvotro.drm_30.Enums;

public enum read_write_mode
{

    row,
    group,
    all;

}
