/*
 * Two resolution levels, LQ and HQ.
 */
package com.drarano.justconnect.constant;

public enum Resolution {
    LQ,
    HQ,
}
