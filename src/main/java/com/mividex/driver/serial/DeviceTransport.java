package com.mividex.driver.serial;

/**
 * The link to the device that SerialProtocol reads and writes, handed in through setTransport.
 */
public interface DeviceTransport {
    /**
     * Changes whenever the device is attached again.
     */
    long getStatusTime();

    boolean writeBytes(byte[] data, int length);

    /**
     * @return the number of bytes put into buffer, 0 when none wait
     */
    int readBytes(byte[] buffer);

    boolean isDisconnected();

    void clearBuffers();
}
