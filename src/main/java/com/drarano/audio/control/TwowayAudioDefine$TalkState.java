/*
 * Talk state values from P2T_IDLE to P2T_STOP; ordinal() follows this declaration order.
 */
package com.drarano.audio.control;

public enum TwowayAudioDefine$TalkState {
    P2T_IDLE,
    P2T_CONNECTING,
    P2T_RUNNING,
    P2T_TALKING,
    P2T_STOP
}
