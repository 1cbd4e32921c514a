/*
 * Enumerates two display kinds: an LED indicator or an image.
 */
package com.alvotro.drm_30.Enums.DioTypes;

public enum DioDisplayType {
    Led,
    Image
}
