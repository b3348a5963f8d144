package com.mividex.driver.transport;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

/**
 * Gathers the hex dumps and lines of one APDU call; flush() writes them to the log and empties
 * itself.
 */
class HexLogger {
    private static final String TAG = "HexLogger";
    private static final StringBuilder lines = new StringBuilder();

    static synchronized void dump(String prefix, byte[] data, int length) {
        lines.append(prefix).append(BytesUtil.bytesToHexString(data, 0, length)).append('\n');
    }

    static synchronized void log(String line) {
        lines.append(line).append('\n');
    }

    static synchronized void flush() {
        if (lines.length() > 0) {
            LogUtil.d(TAG, lines.toString());
            lines.setLength(0);
        }
    }
}
