package com.torrorel.model.sources;

/**
 * The socket listener.
 * It defines all callback methods in the protocol.
 *
 */
public interface OnSocketListener {

    /**
     that will be called after socket call to write data into stream
     * */
    void didWriteData();

    /**
     that will be called after socket call to read data into stream
     * */
    int didReadData(byte[] data, int length);

    /**
     that will be called after connecting to host
     * */
    void didConnectToHost(String host, int port);

    /**
     that will be called and disconnect socket
     * when there is an error happens
     * */
    void willDisconnectWithError(long error);


    /**
     * Will be called when the socket disconnected.
     */
    void onSocketDidDisconnect();

}
