package com.mividex.driver.util;

/**
 * Running totals of APDU bytes sent to and received from the device.
 */
public class StatisticUtil {
    private static long sendLen = 0;
    private static long recvLen = 0;

    public static synchronized void addSendLen(int len) {
        sendLen += len;
    }

    public static synchronized void addRecvLen(int len) {
        recvLen += len;
    }

    public static synchronized long getSendLen() {
        return sendLen;
    }

    public static synchronized long getRecvLen() {
        return recvLen;
    }
}
