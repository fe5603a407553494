/*
 * Split choices whose getValue() is 1, 4 or 9, each a perfect square.
 */
package com.drarano.justconnect.constant;

public enum Split {
    ONE(1),
    FOUR(4),
    NINE(9);

    public int value;

    Split(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
