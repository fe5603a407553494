/*
 * Pairs a level with an enabled or disabled state, as held by CameraStatus.resolution.
 */
package com.drarano.justconnect.constant;

public enum ResolutionMode {
    LQ_ENABLE,

    HQ_ENABLE,

    LQ_DISABLE,

    HQ_DISABLE,
}
