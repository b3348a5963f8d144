package com.mividex.driver.transport;

/**
 * The link to the device that ApduChannel sends its frames over.
 */
public interface FrameWriter {
    /**
     * @return false when the write fails
     */
    boolean write(byte[] data, int length);
}
