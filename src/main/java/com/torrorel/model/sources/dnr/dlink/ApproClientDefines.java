/*
 * Groups the enums the client code shares: playback speed rates, media type, recording mode,
 * client error kinds, play-start outcomes and connector errors.
 */
package com.torrorel.model.sources.dnr.dlink;

public class ApproClientDefines {
    /**
     * Each value is the rate multiplied by 1000, negative for backward play: F_1_4X is 0.25 × 1000
     * = 250, B_2X is -2000, and UnknownSpeedRate is 0.
     */
    public enum PlaySpeedRate {
        UnknownSpeedRate(0),
        F_1_4X(250),		// forward 1/4x
        F_1_2X(500),		// forward 1/2x
        F_1X(1000),
        F_2X(2000),
        F_4X(4000),
        F_8X(8000),
        F_16X(16000),
        F_32X(32000),
        B_1_4X(-250),		// backward 1/4x
        B_1_2X(-500),		// backward 1/2x
        B_1X(-1000),
        B_2X(-2000),
        B_4X(-4000),
        B_8X(-8000),
        B_16X(-16000),
        B_32X(-32000);

        private int eventID;

        private PlaySpeedRate(int eventID) { this.eventID = eventID; }

        public int getEventID() { return eventID; }

        /**
         * An enum constant is a single shared instance, so this changes the value for every user
         * of that constant in the process.
         */
        public void setEventID(int ID) { this.eventID = ID; }
    }

    public enum ApproMediaType {
        _A_VIDEO,
        _A_AUDIO
    }

    public enum ApproDeviceRecordingMode {
        RM_Off,
        RM_Always,
        RM_Schedule,
        RM_Motion,
    }

    public enum ApproLHttpClientError {

        EOORO_AUTH,
        ERROR_TIMEOUT,
        ERROR_NETWORKLOSS,
        ERROR_UNKNOWN,
    }

    public enum ApproMediaPlayStatus {
        Status_Live_Success_And_Start,
        Status_Live_Start_Failed_By_Connection_Error,
        Status_Live_Get_ID_Failed,
        Status_Playback_Success_And_Start,
        Status_Playback_Start_Failed_By_Connection_Error,
        Status_Playback_Get_ID_Failed,
        Status_Playback_No_Data,
    }

    public enum DeviceConnectorError {
        DeviceConnectorError_Too_Many_Users,
        DeviceConnectorError_No_Data,
        DeviceConnectorError_Connection_Error,
    }

}
