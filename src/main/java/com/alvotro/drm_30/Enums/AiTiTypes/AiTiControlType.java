/*
 * Enumerates three control kinds: Gauge, Tile and Image_Text.
 */
package com.alvotro.drm_30.Enums.AiTiTypes;

public enum AiTiControlType {
    Gauge,
    Tile,
    Image_Text
}
