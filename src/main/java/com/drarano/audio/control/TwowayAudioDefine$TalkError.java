/*
 * Talk error values from NO_ERROR to UNKNOWN; ordinal() follows this declaration order.
 */
package com.drarano.audio.control;

public enum TwowayAudioDefine$TalkError {
    NO_ERROR,
    NOTSUPPORT,
    SPEAKER_OFF,
    BADRECORDER,
    BADSERVER,
    SERVICEBUSY,
    UNKNOWN
}
