// Stand-in for the hardware key device, which is not rebuilt here. It speaks the frame protocol
// that ApduChannel and SerialProtocol use (FF AA, length, its complement, opcode, data, CRC-16)
// and answers each frame from its content: its response to an APDU is the APDU followed by 90 00.
package com.mividex.driver.standin;

import com.mividex.driver.serial.DeviceTransport;
import com.mividex.driver.transport.ApduChannel;
import com.mividex.driver.transport.FrameWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class KeyDevice implements DeviceTransport, FrameWriter {
    private static final int WHOLE_LIMIT = 258;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream answers = new ByteArrayOutputStream();
    private long statusTime;
    private int lastOp = 0xFF;
    private byte[] keptResponse;
    private String name;

    public KeyDevice() {
        attach();
    }

    /** Attaches the device again, which changes getStatusTime(). */
    public synchronized void attach() {
        statusTime = Math.max(statusTime + 1, System.currentTimeMillis());
    }

    /** The phone name that arrived in the last 0x10 frame, or null. */
    public synchronized String getName() {
        return name;
    }

    // FrameWriter: the answers go straight to ApduChannel.
    @Override
    public boolean write(byte[] data, int length) {
        byte[] reply;
        synchronized (this) {
            receive(data, length);
            reply = answers.toByteArray();
            answers.reset();
        }
        if (reply.length > 0) {
            ApduChannel.onBytesReceived(reply, reply.length);
        }
        // Every write here reports success, so the false result that FrameWriter allows for a
        // failed write never comes from this stub.
        return true;
    }

    // DeviceTransport: the answers wait for readBytes.
    @Override
    public synchronized long getStatusTime() {
        return statusTime;
    }

    @Override
    public synchronized boolean writeBytes(byte[] data, int length) {
        receive(data, length);
        return true;
    }

    @Override
    public synchronized int readBytes(byte[] buffer) {
        byte[] pending = answers.toByteArray();
        int n = Math.min(pending.length, buffer.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        answers.reset();
        answers.write(pending, n, pending.length - n);
        return n;
    }

    @Override
    public boolean isDisconnected() {
        // This stub always returns false, so it never reports a lost link, whatever attach() or
        // clearBuffers() has done.
        return false;
    }

    @Override
    public synchronized void clearBuffers() {
        answers.reset();
    }

    private void receive(byte[] data, int length) {
        received.write(data, 0, length);
        byte[] buf = received.toByteArray();
        int pos = 0;
        while (true) {
            while (pos + 1 < buf.length && !((buf[pos] & 0xFF) == 0xFF && (buf[pos + 1] & 0xFF) == 0xAA)) {
                pos++;
            }
            if (pos + 6 > buf.length) {
                break;
            }
            int len = ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
            int total = len + 6;
            if ((buf[pos + 4] & 0xFF) != (~buf[pos + 2] & 0xFF) || (buf[pos + 5] & 0xFF) != (~buf[pos + 3] & 0xFF) || len < 3) {
                pos++;
                continue;
            }
            if (pos + total > buf.length) {
                break;
            }
            if (crc16(buf, pos + 2, len + 4) == 0) {
                handle(buf[pos + 6] & 0xFF, Arrays.copyOfRange(buf, pos + 7, pos + total - 2));
                pos += total;
            } else {
                pos++;
            }
        }
        received.reset();
        received.write(buf, pos, buf.length - pos);
    }

    private void handle(int op, byte[] data) {
        switch (op) {
            case 0x01:
                sendStatus();
                break;
            case 0x00:
            case 0x08:
                lastOp = op;
                byte[] response = Arrays.copyOf(data, data.length + 2);
                response[data.length] = (byte) 0x90;
                response[data.length + 1] = 0x00;
                answer(0x80, new byte[0]);
                if (response.length <= WHOLE_LIMIT) {
                    keptResponse = null;
                    answer(0x84, response);
                } else {
                    keptResponse = response;
                    sendStatus();
                }
                break;
            case 0x02:
                if (keptResponse != null && data.length == 4) {
                    int offset = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                    int end = Math.min(offset + (((data[2] & 0xFF) << 8) | (data[3] & 0xFF)), keptResponse.length);
                    answer(0x85, Arrays.copyOfRange(keptResponse, offset, end));
                    if (end == keptResponse.length) {
                        keptResponse = null;
                    }
                }
                break;
            case 0x10:
                int n = 0;
                while (n < data.length && data[n] != 0) {
                    n++;
                }
                name = new String(data, 0, n, Charset.forName("GBK"));
                answer(0x90, new byte[0]);
                break;
            default:
                break;
        }
    }

    private void sendStatus() {
        int length = keptResponse == null ? 0 : keptResponse.length;
        answer(0x83, new byte[]{(byte) (keptResponse == null ? 1 : 3), (byte) (length >> 8), (byte) length, (byte) lastOp});
    }

    private void answer(int op, byte[] data) {
        int len = data.length + 3;
        byte[] frame = new byte[len + 6];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) (len >> 8);
        frame[3] = (byte) len;
        frame[4] = (byte) ~frame[2];
        frame[5] = (byte) ~frame[3];
        frame[6] = (byte) op;
        System.arraycopy(data, 0, frame, 7, data.length);
        int crc = crc16(frame, 2, data.length + 5);
        frame[len + 4] = (byte) (crc >> 8);
        frame[len + 5] = (byte) crc;
        answers.write(frame, 0, frame.length);
    }

    /** CRC-16, polynomial 0x8005, high bit first, initial value 0, no final XOR. */
    private static int crc16(byte[] data, int offset, int count) {
        int crc = 0;
        for (int i = offset; i < offset + count; i++) {
            for (int mask = 0x80; mask != 0; mask >>= 1) {
                boolean bit = ((crc & 0x8000) != 0) ^ ((data[i] & mask) != 0);
                crc = (crc << 1) & 0xFFFF;
                if (bit) {
                    crc ^= 0x8005;
                }
            }
        }
        return crc;
    }
}
