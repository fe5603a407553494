/*
 * Four preset slots whose getValue() numbers run 0 to 3, one below their ordinal names.
 */
package com.drarano.justconnect.constant;

public enum PresetPoint {
    FIRST(0),
    SECOND(1),
    THIRD(2),
    FOURTH(3);

    public int value;

    PresetPoint(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
