/*
 * Runs a framed request/response exchange with a device over a DeviceTransport. Each frame is 0xFF
 * 0xAA, a 16-bit length and its bitwise complement, a flag byte, a payload and a CRC-16.
 * readFrames parses incoming bytes incrementally and stores each valid frame in a 16-slot ring
 * guarded by bufferLock and signalled through dataAvailable; popEvent takes frames out of that
 * ring in order. sendApdu is the synchronized entry point: it detects a replugged device,
 * announces the local Bluetooth name until a frame with flag 0x90 arrives, and then runs
 * SerialSendAndRecv. SerialSendAndRecv is a polling state machine that sends the APDU, asks for
 * status, fetches long replies in chunks and retries after timeouts. All state is static and
 * shared, and setTransport must be called before any bytes move.
 */
package com.mividex.driver.serial;

import android.os.SystemClock;

import com.mividex.driver.util.LogUtil;
import com.mividex.driver.util.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SerialProtocol {
    private static final String TAG = SerialProtocol.class.getSimpleName();
    /**
     * Null until setTransport is called; every read treats null as no data and every write treats
     * it as a failed write.
     */
    static DeviceTransport transport = null;
    /**
     * Last status time read from the transport. When the transport reports a different value, or
     * zero, sendApdu treats the device as replugged and clears gotAck and the opcode sync.
     */
    static long s_dwKeyLastInactiveTime = 0;

    /**
     * Set by readFrames when a valid frame carries flag 0x90. Cleared on reconnect. sendLocalName
     * polls it.
     */
    static boolean gotAck = false;

    /**
     * One permit is released per stored frame. Waiters poll it with a 10 ms timeout, and reset
     * drains it.
     */
    static final Semaphore dataAvailable = new Semaphore(0);
    /**
     * Binary lock for readIndex, writeIndex and the three record arrays. It is not reentrant, so
     * no code may call readFrames while holding it.
     */
    static final Semaphore bufferLock = new Semaphore(1);
    /**
     * Ever-increasing counters. A frame's slot is its index % 16, and writeIndex - readIndex is
     * the number of queued frames. That count never exceeds 15, because the oldest frame is
     * dropped once it reaches 16.
     */
    static int readIndex = 0, writeIndex = 0;
    /**
     * 32 >> 1 gives 16 ring slots. Each slot records the elapsedRealtime at which its frame was
     * stored.
     */
    static long[] recordTimes = new long[32 >> 1];
    /**
     * Count of flag plus payload shorts stored in each slot.
     */
    static int[] recordLengths = new int[32 >> 1];
    /**
     * 16 slots of 8192 shorts each. Slot n begins at 8192 * n, with the flag byte first and the
     * payload after it.
     */
    static short[] recordData = new short[8192 * (32 >> 1)];

    /**
     * Raw bytes from one transport read. readFrames widens them to unsigned values in readShorts
     * before parsing.
     */
    static byte[] readBuffer = new byte[4096];

    /**
     * Parser state, kept across readFrames calls so a frame split over several reads resumes where
     * it stopped. State 0 scans for 0xFF, states 1 to 5 check the head and length, state 6 copies
     * the body, and states 7 and 8 take the CRC.
     */
    static int parseState = 0;
    /**
     * copyOffset is the next write position in frameBuffer while the body is copied. frameLength
     * is the length field minus the two CRC bytes, so it counts the flag plus the payload. For
     * example, a status request with no payload has length field 3 and frameLength 1.
     */
    static long copyOffset = 0, frameLength = 0;
    /**
     * Frame being parsed, without the 0xFF 0xAA head. Indices 0-3 hold the length and its
     * complement, index 4 holds the flag, the payload follows, and the two CRC bytes sit at 4 +
     * frameLength.
     */
    static short[] frameBuffer = new short[8192];
    static short[] readShorts = new short[8192];
    /**
     * Byte copy of an outgoing frame, handed to the transport by writeFrame.
     */
    static byte[] s_bSendBuffer = new byte[8192];
    /**
     * True once an OP_STATUS reply has shown which APDU opcode the device saw last. It is cleared
     * on reconnect, on setTransport and after a failed exchange, so the next exchange learns the
     * opcode again.
     */
    static volatile boolean g_bGotKeyLastAPDUOP = false;
    /**
     * Opcode for the current APDU: true selects OP_SEND_APDU2 (0x08) and false selects
     * OP_SEND_APDU (0x00). Once synced it is flipped at the start of each exchange, so consecutive
     * APDUs alternate.
     */
    static volatile boolean g_bKeyLastAPDUOP = false;
    /**
     * s_sDataOperateBuffer holds the 4-byte OP_RESPOND chunk request, s_sSendBuffer holds built
     * outgoing frames, and s_sRecvBufferTmp receives each popped event's payload without its flag
     * byte.
     */
    static short[] s_sDataOperateBuffer = new short[64], s_sSendBuffer = new short[4096], s_sRecvBufferTmp = new short[4096];
    /**
     * One-element out-parameters that popEvent fills for SerialSendAndRecv.
     */
    static short[] s_sRecvEvent = new short[1];
    static long[] s_dwRecvEvtTime = new long[1];
    static int[] s_nRecvLen = new int[1];
    /**
     * APDU bytes widened to 0-255 shorts for buildFrame.
     */
    static short[] s_sApduBuffer = new short[8192];
    /**
     * Assembled reply of one exchange, narrowed back to bytes by sendApdu.
     */
    static short[] s_RecvBufferTmp = new short[8192];

    // frame opcodes sent to the device
    private static final short OP_SEND_APDU = 0x00;
    private static final short OP_REQUEST_STATUS = 0x01;
    private static final short OP_RESPOND = 0x02;
    private static final short OP_SEND_APDU2 = 0x08;

    // first byte of an OP_STATUS reply
    private static final short KEY_STATUS_RESPOND = 0x03;

    // events received from the device
    private static final int IRET_ACK = 0x80;
    private static final int IRET_NAK = 0x81;
    private static final int OP_BUSY = 0x82;
    private static final int OP_STATUS = 0x83;
    private static final int IRET_REF = 0x84;
    private static final int IRET_DATA = 0x85;
    private static final int IRET_VER = 0x86;


    private static int min(int a, int b) {
        return (a <= b) ? a : b;
    }

    /**
     * Fills sFrame with a complete frame and returns its length, or 0 when nFrameLen is too small.
     * The length field counts flag + data + 2 CRC bytes, and the whole frame adds 6 more shorts
     * (head, length, complement). Example: OP_REQUEST_STATUS with no data gives length field 3 and
     * 9 shorts: FF AA 00 03 FF FC 01 crcH crcL.
     */
    private static int buildFrame(short bFlag, short[] sData, int nDataLength, short[] sFrame, int nFrameLen) {
        int nFrameLength = nDataLength + 3;
        int nLength = nFrameLength + 6;
        if (nFrameLen < nLength) {
            return 0;
        }

        sFrame[0] = (short) 0xFF;
        sFrame[1] = (short) 0xAA;
        sFrame[2] = (short) (nFrameLength >> 8);
        sFrame[3] = (short) (nFrameLength & 0xFF);
        // The complement bytes let the receiver reject a corrupted length before it reads any body
        // bytes.
        sFrame[4] = (short) (~sFrame[2] & 0xFF);
        sFrame[5] = (short) (~sFrame[3] & 0xFF);
        sFrame[6] = bFlag;
        if (nDataLength > 0) {
            System.arraycopy(sData, 0, sFrame, 7, nDataLength);
        }

        // The CRC covers the length, complement, flag and data, from index 2 for nLength - 4
        // shorts, and is stored high byte first. The receiver runs crc16 over those shorts plus
        // the two CRC bytes and expects 0.
        int nCrc = crc16(sFrame, 2, nLength - 4);
        sFrame[nLength - 2] = (short) (nCrc >> 8);
        sFrame[nLength - 1] = (short) (nCrc & 0xFF);

        return nLength;
    }

    /**
     * Sends one APDU and copies the reply into outBuffer. It returns 0 on success, a negative code
     * from SerialSendAndRecv on failure, or -0x1F9FEAFD when outBuffer is shorter than the reply;
     * in that last case outLength is left unchanged.
     */
    public static synchronized int sendApdu(byte[] inBuffer, int inLength, byte[] outBuffer, int[] outLength) {
        int nRet, nRespondLen = s_RecvBufferTmp.length;
        int[] nRespondLenTmp = new int[]{nRespondLen};

        // Covers both a changed status time and a status time of 0. A status time of 0 therefore
        // clears the ack and opcode state on every call.
        if (transport != null &&
                (s_dwKeyLastInactiveTime != transport.getStatusTime() || transport.getStatusTime() == 0)) { // 设备重新拔插
            s_dwKeyLastInactiveTime = transport.getStatusTime();
            g_bGotKeyLastAPDUOP = false;
            gotAck = false;
        }

        // Parses bytes already waiting, so a pending 0x90 frame sets gotAck before the name is
        // sent again.
        readFrames();
        if (!gotAck) { // no ack yet, announce the local name first
            // The result is ignored; the exchange goes ahead even if no ack arrived.
            sendLocalName();
        }

        if (inLength == 0) {
            // An empty APDU is sent as the single value 0xA4, and it is not counted in
            // StatisticUtil.
            s_sApduBuffer[0] = (short) 0xA4;
            nRet = SerialSendAndRecv(s_sApduBuffer, 1, s_RecvBufferTmp, nRespondLenTmp);
        } else {
            for (int i = 0; i < inLength; i++) {
                // Masking turns bytes 0x80-0xFF into 128-255 instead of negative shorts.
                s_sApduBuffer[i] = (short) (inBuffer[i] & 0xFF);
            }
            nRet = SerialSendAndRecv(s_sApduBuffer, inLength, s_RecvBufferTmp, nRespondLenTmp);
            if (nRet == 0) {
                StatisticUtil.addSendLen(inLength);
                StatisticUtil.addRecvLen(nRespondLenTmp[0]);
            }
        }
        if (nRet != 0) {
            // A failed exchange drops the opcode sync, so the next exchange starts in
            // STAGE_TESTCOMM and learns the opcode again from OP_STATUS.
            g_bGotKeyLastAPDUOP = false;
        } else if (outBuffer != null && outLength != null && outBuffer.length >= nRespondLenTmp[0]) {
            outLength[0] = nRespondLenTmp[0];
            for (int i = 0; i < nRespondLenTmp[0]; i++) {
                outBuffer[i] = (byte) (s_RecvBufferTmp[i] & 0xFF);
            }
        } else if (outBuffer != null && outBuffer.length < nRespondLenTmp[0]) {
            nRet = -0x1F9FEAFD;
        }
        return nRet;
    }

    /**
     * Narrows each short to its low 8 bits in s_bSendBuffer and writes nFrameLength bytes. Returns
     * 0 when the transport exists and accepts the write, -1 otherwise.
     */
    private static int writeFrame(short[] nDuiFrame, int nFrameLength) {
        for (int i = 0; i < nFrameLength; i++) {
            s_bSendBuffer[i] = (byte) nDuiFrame[i];
        }
        boolean ret = (transport != null) && transport.writeBytes(s_bSendBuffer, nFrameLength);
        return ret ? 0 : -1;
    }

    /**
     * Computes an MSB-first CRC-16 with polynomial 0x8005 and initial value 0, testing bits 7 to 0
     * of each short. For each bit, the feedback is bit 15 XOR the data bit; the two separate XORs
     * below cancel when both are set. Bits shifted above 15 are never tested and are masked off at
     * the end. Example: the single byte 0x01 leaves crc at 0 for seven bits, then the last bit
     * gives 0x8005.
     */
    private static int crc16(short[] buffer, int offset, int length) {
        int crc = 0;
        short b;
        int mid;
        while (length-- > 0) {
            b = (short) (128); // bit mask
            for (int i = 0; i < 8; i++, b >>= 1) { // bit by bit
                mid = (crc & 0x8000);
                crc <<= 1; // shift to next bit
                if (mid != 0) { // bit 15 of crc
                    crc ^= 0x8005;
                } // X16 + X15 + X2 +1
                if ((buffer[offset] & b) != 0) { // bit mask
                    crc ^= 0x8005; // X16 + X15 + X2 +1
                }
            }
            offset++;
        }

        return crc & 0xFFFF;
    }

    /**
     * Removes the oldest queued frame. Its flag goes to bEvent, its payload to bRecvBuffer, its
     * arrival time to dwTime, and nLen gets the payload length. Returns the stored length (flag +
     * payload), or 0 with bEvent 0xFF and nLen 0 when the ring is empty.
     */
    private static int popEvent(short[] bEvent, long[] dwTime, int[] nLen, short[] bRecvBuffer) {
        nLen[0] = 0;
        bEvent[0] = 0xFF;

        // Must run before bufferLock is taken, because readFrames takes the same non-reentrant
        // lock.
        readFrames();
        acquireLock(bufferLock);
        int nIndex = (readIndex & 0xFFFFFFFF) % 16;
        // Equal counters mean the ring is empty.
        if (writeIndex <= readIndex) { // empty buffer
            bufferLock.release();
            return 0;
        }
        dwTime[0] = recordTimes[nIndex];
        int pos = 0;
        // Minus 1 for the flag byte. Example: an OP_STATUS frame is stored with length 5 and
        // yields nLen 4.
        nLen[0] = recordLengths[nIndex] - 1;
        if (recordLengths[nIndex] > 0) {
            bEvent[0] = (short) recordData[(8192 * nIndex) + pos++];
        }
        if (recordLengths[nIndex] > 1) {
            // pos is 1 here, so the copy skips the flag and starts at the first payload short.
            System.arraycopy(recordData, 8192 * nIndex + pos++, bRecvBuffer, 0, nLen[0]);
        }
        readIndex++;
        bufferLock.release();
        return recordLengths[nIndex];
    }

    /**
     * Chunk sizes shrink by one per chunk: 258, 257, 256 and so on. The loop sums sizes until it
     * reaches nRecvedLen, which gives the index of the next chunk; the result is that chunk's size
     * or the remainder, whichever is smaller. Example with total 600: offset 0 gives 258, offset
     * 258 gives 257, offset 515 gives min(85, 256) = 85.
     */
    private static int calcChunkLength(int nRecvedLen, int nTotalLen) {
        int nByteSent = 0;
        int nChunkCount = 0;
        while (nByteSent < nRecvedLen) {
            nByteSent += 258 - nChunkCount;
            nChunkCount++;
        }
        return min(nTotalLen - nRecvedLen, 258 - nChunkCount);
    }

    /**
     * The cast throws ClassCastException for an object that is not a DeviceTransport. Zeroing the
     * status time makes the next sendApdu treat the device as replugged. Resetting parseState
     * discards any half-parsed frame.
     */
    public static void setTransport(Object deviceTransport) {
        SerialProtocol.transport = (DeviceTransport) deviceTransport;
        s_dwKeyLastInactiveTime = 0;
        g_bGotKeyLastAPDUOP = false;
        parseState = 0;
    }

    /**
     * With no transport this reports "connected". The exchange loop then fails at its first write,
     * because writeFrame returns -1.
     */
    private static boolean isDisconnected() {
        if (SerialProtocol.transport == null) { // 注册之前
            return false;
        }
        return transport.isDisconnected();
    }

    /**
     * Waits at most 10 ms for a frame signal. Callers use it as a short sleep that wakes early and
     * ignore its result. On interruption the exception is printed and the interrupt flag stays
     * cleared.
     */
    private static boolean acquireWithTimeout(Semaphore sem) {
        try {
            return sem.tryAcquire(10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Discards bytes held by the transport and all queued frames, then drains dataAvailable, so a
     * new exchange never reacts to a frame left over from an earlier one. parseState is not
     * touched here.
     */
    private static void reset() {
        if (transport != null) {
            transport.clearBuffers();
        }
        acquireLock(bufferLock);
        readIndex = writeIndex;
        while (dataAvailable.tryAcquire()) ;
        bufferLock.release();
    }

    /**
     * Blocks until a permit is free. An interruption is printed and swallowed.
     */
    private static void acquireLock(Semaphore sem) {
        try {
            sem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads once from the transport, feeds every byte through the parser, and stores each frame
     * whose CRC checks out. Returns the number of frames queued and not yet popped, including
     * frames stored by earlier calls.
     */
    private static int readFrames() {
        int nBytesRead = transport != null ? transport.readBytes(readBuffer) : 0;
        for (int i = 0; i < nBytesRead; i++) {
            readShorts[i] = (short) (readBuffer[i + 0] & 0xFF);
        }
        // continuously parse received data
        int nIndex = 0;
        while (nIndex < nBytesRead) {
            switch (parseState) {
                case 0: // seeking head
                    // Skips to the next 0xFF; nIndex ends one past it.
                    for (; (nIndex < nBytesRead) && (readShorts[nIndex++] != (short) 0xFF); ) ;
                    // Moves to state 1 only if a 0xFF was found. The scan either stopped before
                    // the end, or the last byte it consumed was 0xFF.
                    if (nIndex < nBytesRead || readShorts[nIndex - 1] == (short) 0xFF) {
                        parseState = 1;
                    }
                    break;
                case 1: // second byte of frame head
                    // 0xAA completes the head. A repeated 0xFF keeps state 1, so FF FF AA still
                    // syncs; any other byte restarts the scan.
                    if (readShorts[nIndex++] == 0xAA) {
                        parseState = 2;
                    } else if (readShorts[nIndex - 1] != 0xFF) {
                        parseState = 0;
                    }
                    break;
                case 2: // first byte of length
                    frameBuffer[0] = readShorts[nIndex++];
                    parseState = 3;
                    break;
                case 3: // second byte of length
                    frameBuffer[1] = readShorts[nIndex++];
                    parseState = 4;
                    break;
                case 4: // first byte of length complement
                    frameBuffer[2] = readShorts[nIndex++];
                    parseState = 5;
                    break;
                case 5: // second byte of length complement, then check length
                    frameBuffer[3] = readShorts[nIndex++];
                    // Each length byte must equal the complement of its partner. Example: length
                    // 00 03 needs FF FC.
                    if (frameBuffer[0] != (~frameBuffer[2] & 0xFF) || frameBuffer[1] != (~frameBuffer[3] & 0xFF)) {
                        parseState = 0;
                    } else {
                        frameLength = frameBuffer[0] * 256 + frameBuffer[1];
                        // frameLength drops the two CRC bytes. A length field below 3 cannot hold
                        // a flag plus a CRC. The 8183 limit keeps 4 + frameLength + 2 within
                        // frameBuffer and within one 8192-short record slot.
                        if (frameLength < 3 || (frameLength -= 2) > 8183) {
                            parseState = 0;
                        } else {
                            // Body copying starts after the four length shorts.
                            copyOffset = 4; // 0, 1: length, 2, 3: complement of length
                            parseState = 6;
                        }
                    }
                    break;
                case 6: // read data, include flag, apdu, crc
                    // Copies whatever part of the body this read holds; the rest is copied on the
                    // next call.
                    int nFragmentLen = min(nBytesRead - nIndex, (int) (4 + frameLength - copyOffset));
                    System.arraycopy(readShorts, nIndex, frameBuffer, (int) copyOffset, nFragmentLen);
                    nIndex += nFragmentLen;
                    copyOffset += nFragmentLen;
                    if (copyOffset == 4 + frameLength) {
                        parseState = 7;
                    }
                    break;
                case 7: // first crc byte
                    frameBuffer[(int) (4 + frameLength)] = readShorts[nIndex++];
                    parseState = 8;
                    break;
                case 8: // second crc byte
                    frameBuffer[(int) (4 + frameLength + 1)] = readShorts[nIndex++];
                    // Checks the span of length, complement, flag, data and CRC, frameLength + 6
                    // shorts, which is zero for an intact frame. A frame that fails is dropped
                    // silently.
                    if (crc16(frameBuffer, 0, (int) (frameLength + 6)) == 0) {
                        short[] sRecvFrame = frameBuffer;  // whole received frame
                        int nRecvLen = (int) frameLength;
                        int nIndex2 = (writeIndex & 0xFFFFFFFF) % 16;

                        acquireLock(bufferLock);
                        // Index 4 is the flag byte. A flag of 0x90 marks the ack that
                        // sendLocalName waits for, and the frame is still queued as an event.
                        if (nRecvLen > 0 && sRecvFrame[4] == 0x90) {
                            gotAck = true;
                        }

                        recordTimes[nIndex2] = SystemClock.elapsedRealtime();
                        recordLengths[nIndex2] = nRecvLen;
                        System.arraycopy(sRecvFrame, 4, recordData, (8192 * nIndex2), nRecvLen);
                        writeIndex++;
                        // When the ring is full the oldest unread frame is dropped, so the newest
                        // frames are kept.
                        if (writeIndex - readIndex >= 16) {
                            readIndex++; // kill oldest if overwrite
                        }
                        bufferLock.release();
                        // One permit per stored frame wakes any waiter in acquireWithTimeout.
                        dataAvailable.release();
                    }
                    parseState = 0;
                    break;
                default:
                    // An unknown state skips one byte and restarts the head search.
                    nIndex++;
                    parseState = 0;
                    break;
            }
        }
        acquireLock(bufferLock);
        int count = (writeIndex - readIndex);
        bufferLock.release();
        return count;
    }

    // Sends the local Bluetooth name to the device and waits for its ack.
    private static boolean sendLocalName() {
        if (BluetoothConnector.bluetoothAdapter == null) {
            LogUtil.e("no bluetoothAdapter, can not get bluetooth name");
            return false;
        }
        String sLocalName = BluetoothConnector.bluetoothAdapter.getName();
        LogUtil.i(TAG, "sendLocalName: " + sLocalName);
        byte[] localBytes;
        try {
            localBytes = sLocalName.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            // If the charset is unsupported, the name falls back to the platform default encoding.
            localBytes = sLocalName.getBytes();
            e.printStackTrace();
        }

        // Head with length field 0x23 = 35 (1 flag + 32 name bytes + 2 CRC) and complement bytes
        // 0xFF and 0xDC.
        short[] duiNameFrame = {0xFF, 0xAA, 0x00, 0x23, 0xFF, 0xFF ^ 0x23, 0x10};
        // 7 head shorts + 32 name shorts + 2 CRC shorts; name bytes beyond the name's length stay
        // 0.
        short[] name = new short[41];
        System.arraycopy(duiNameFrame, 0, name, 0, 7);
        short[] s_nameBytes = new short[localBytes.length];
        for (int i = 0; i < s_nameBytes.length; i++) {
            // Negative bytes are sign-extended here. This is harmless: crc16 tests only bits 7-0,
            // and writeFrame keeps the low 8 bits.
            s_nameBytes[i] = (short) localBytes[i];
        }
        System.arraycopy(s_nameBytes, 0, name, 7, (s_nameBytes.length > 32 ? 32 : s_nameBytes.length));
        // Same CRC span as buildFrame: indices 2 to 38.
        int crc = crc16(name, 2, name.length - 4);
        name[39] = (short) (crc >> 8); // crc H
        name[40] = (short) (crc & 0xFF); // crc L

        for (int i = 0; i < 3; i++) {
            int nRet = writeFrame(name, name.length);
            if (nRet != 0) {
                LogUtil.i(TAG, "sendNameApdu failed");
                return false;
            }
            // j counts about 5 ms per step, so each attempt polls for roughly 3000 ms plus the
            // time spent reading.
            for (int j = 0; j < 3000; j += 5) {
                readFrames();
                if (gotAck) {
                    LogUtil.i(TAG, "sendNameApdu get ack, i:" + i + ", j: " + j);
                    break;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // One last check after the poll window, before the next write.
            readFrames();
            if (gotAck) {
                LogUtil.i(TAG, "sendNameApdu get ack, i:" + i);
                break;
            }
        }

        readFrames();
        return gotAck;
    }


    /**
     * Drives one APDU exchange through numbered stages. TESTCOMM probes with status requests until
     * any frame arrives. NONE asks for status until the device is ready. SEND has sent the APDU
     * and is waiting for an ack. RECV waits for a short reply or a reply length. RECVLEN fetches a
     * long reply chunk by chunk with OP_RESPOND. DONE ends the exchange. Returns 0 with the reply
     * in sOutBuffer and nOutLength. Returns -0x1F9FE8FF on silence, write failure, disconnect, too
     * many retries or status 4. Returns -0x1F9FE8FE for malformed replies.
     */
    private static int SerialSendAndRecv(short[] sInBuffer, int nInLength, short[] sOutBuffer, int[] nOutLength) {
        short bOP;

        // Base resend timeout in ms. nLastSendLen is added to it, so after a 100-short APDU frame
        // the loop waits 5100 ms before resending.
        final long SERIAL_TIMEOUT = 5000;
        // The check runs before each counted send, so counts 0 through 5 may send and the seventh
        // counted send fails.
        final int nSendAgainRetry = 5;

        final int STAGE_TESTCOMM = 0;
        final int STAGE_NONE = 1;
        final int STAGE_SEND = 2;
        final int STAGE_RECV = 3;
        final int STAGE_RECVLEN = 4;
        final int STAGE_DONE = 5;

        // Starting at the entry time makes the overall 3 × timeout silence limit count from entry
        // until the first event arrives.
        long dwLastRecvTime = SystemClock.elapsedRealtime();
        long dwLastSendTime;
        long dwLastActivetime2;
        int nStage;

        // Clears frames left over from an earlier exchange.
        reset();
        if (g_bGotKeyLastAPDUOP) {
            g_bKeyLastAPDUOP = !g_bKeyLastAPDUOP;
            dwLastActivetime2 = dwLastRecvTime;
            // Moving the send time back 50 s makes the timeout branch fire on the first pass.
            dwLastSendTime = dwLastRecvTime - 50000; // force an immediate send
            nStage = STAGE_SEND;
        } else {
            LogUtil.i(TAG, "g_bGotKeyLastAPDUOP: " + g_bGotKeyLastAPDUOP);
            reset();
            dwLastActivetime2 = dwLastRecvTime;
            dwLastSendTime = dwLastRecvTime - 50000; // force send request status
            nStage = STAGE_TESTCOMM;
        }

        // bWatting blocks sending until 3000 ms after dwLastBusyTime. bFakeTimeOut forces the
        // resend branch on the next pass. bCmdSend marks that the APDU has already gone out in
        // this SEND stage. nKeyDataLen and nKeyDataOffset track the total and collected bytes of a
        // long reply. dwLastActivetime and dwLastActivetime2 are only logged.
        long dwLastBusyTime = 0;
        int nTxTimeOutMul = 0;
        long nLastSendLen = 0;
        boolean bWatting = false;
        boolean bFakeTimeOut = false;
        boolean bCmdSend = false;
        int nKeyDataLen = 0;
        int nKeyDataOffset = 0;
        int nRequestRespondLen = 0;
        long dwLastActivetime = dwLastActivetime2;

        while (!isDisconnected()) {
            long dwTime = SystemClock.elapsedRealtime();
            long nTimeout = nLastSendLen + SERIAL_TIMEOUT;
            // dwLastRecvTime comes from the stored time of the last popped event. With
            // nLastSendLen 0, the exchange fails after 15 s without any frame.
            if (dwTime - dwLastRecvTime >= 3 * nTimeout) {
                LogUtil.i(TAG, "dwTime: " + dwTime + ", dwLastRecvTime: " + dwLastRecvTime + ", dwLastSendTime" + dwLastSendTime + ", dwLastBusyTime" + dwLastBusyTime + "dwLastActivetime" + dwLastActivetime + ", dwLastActivetime2:" + dwLastActivetime2);
                return -0x1F9FE8FF;
            }
            // In TESTCOMM a status request goes out once per second; the stage ends only when an
            // event is popped.
            if (nStage == STAGE_TESTCOMM && dwTime - dwLastSendTime >= 1000) {
                LogUtil.i(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000");

                int nDuiFrameLen;

                nDuiFrameLen = buildFrame(OP_REQUEST_STATUS, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                    LogUtil.i(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000 and OP_REQUEST_STATUS");
                    return -0x1F9FE8FF;
                }
                dwLastSendTime = SystemClock.elapsedRealtime();
            } else if (!bWatting || (dwTime - dwLastBusyTime > 3000)) { // not waiting, or busy wait expired
                // A busy wait that has run out only clears the flag; sending resumes on the next
                // pass.
                if (bWatting && (dwTime - dwLastBusyTime > 3000)) {
                    bWatting = false;
                } else if (bFakeTimeOut || dwTime - dwLastSendTime >= nTimeout) { // resend after timeout
                    LogUtil.i(TAG, "Log:超时SERIAL_TIMEOUT后重发");
                    int nNextTxTimeOutMul = nTxTimeOutMul + 1;
                    // Tests the count before this send, so a send that would exceed the limit is
                    // not made.
                    if (nTxTimeOutMul > nSendAgainRetry) {
                        LogUtil.i("serial protocol", String.format("Send time exceed %d\r\n", nSendAgainRetry));
                        return -0x1F9FE8FF;
                    }
                    int nDuiFrameLen;
                    if (nStage == STAGE_NONE) {
                        LogUtil.e(TAG, "Log: STAGE_NONE");
                        nDuiFrameLen = buildFrame(OP_REQUEST_STATUS, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                        LogUtil.i(TAG, "nStage==STAGE_NONE, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                        if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                            return -0x1F9FE8FF;
                        }
                        dwLastSendTime = SystemClock.elapsedRealtime();
                        nTxTimeOutMul = nNextTxTimeOutMul;
                        nLastSendLen = 0;
                    } else if (nStage == STAGE_SEND) {
                        // After the APDU has gone out, later timeouts ask for status instead of
                        // resending it. The OP_STATUS handler clears bCmdSend when the APDU itself
                        // must be sent again. Resetting parseState drops any half-parsed reply.
                        if (bCmdSend) {
                            parseState = 0;
                            bOP = OP_REQUEST_STATUS;
                            nDuiFrameLen = buildFrame(bOP, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                            LogUtil.e(TAG, "bCmdSend, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                            nLastSendLen = 0;
                        } else {
                            // The alternating opcode lets the device's OP_STATUS byte 3 tell which
                            // APDU it received last.
                            bOP = (short) (g_bKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU);
                            nDuiFrameLen = buildFrame(bOP, sInBuffer, nInLength, s_sSendBuffer, s_sSendBuffer.length);
                            // The frame length lengthens the next timeout.
                            nLastSendLen = nDuiFrameLen;
                        }
                        LogUtil.i(TAG, "Log: STAGE_SEND, SerialSendData(" + (bCmdSend ? "OP_REQUEST_STATUS" : g_bKeyLastAPDUOP ? "OP_SEND_APDU2" : "OP_SEND_APDU") + ") ");
                        if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                            LogUtil.i(TAG, "Log: STAGE_SEND, SerialSendData(" + (bCmdSend ? "OP_REQUEST_STATUS" : g_bKeyLastAPDUOP ? "OP_SEND_APDU2" : "OP_SEND_APDU") + ") != 0");
                            return -0x1F9FE8FF;
                        }
                        dwLastSendTime = SystemClock.elapsedRealtime();
                        nTxTimeOutMul = nNextTxTimeOutMul;
                        bCmdSend = true;
                    } else if (nStage == STAGE_RECVLEN) {
                        LogUtil.i(TAG, "Log: STAGE_RECVLEN");
                        // A real timeout while fetching chunks asks for status and falls back to
                        // RECV. A KEY_STATUS_RESPOND status there restarts the fetch from offset
                        // 0.
                        if (!bFakeTimeOut) {
                            LogUtil.i(String.format("fetch respond time out@%d", SystemClock.elapsedRealtime()));
                            parseState = 0;
                            bOP = OP_REQUEST_STATUS;
                            nDuiFrameLen = buildFrame(bOP, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                            LogUtil.e(TAG, "!bFakeTimeout, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                            if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                                return -0x1F9FE8FF;
                            }
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            nTxTimeOutMul = nNextTxTimeOutMul;
                            nLastSendLen = 0;
                            nStage = STAGE_RECV;
                        } else {
                            // requesting the next chunk does not count as a retry
                            if (nNextTxTimeOutMul > 0) {
                                nNextTxTimeOutMul--;
                            }
                            nTxTimeOutMul = nNextTxTimeOutMul;
                            // The request carries the offset and chunk length, each big-endian.
                            // Example: offset 258 with total 600 asks for 257 bytes, giving bytes
                            // 01 02 01 01.
                            nRequestRespondLen = calcChunkLength(nKeyDataOffset, nKeyDataLen);
                            s_sDataOperateBuffer[0] = (short) (nKeyDataOffset >> 8);
                            s_sDataOperateBuffer[1] = (short) (nKeyDataOffset & 0xFF);
                            s_sDataOperateBuffer[2] = (short) (nRequestRespondLen >> 8);
                            s_sDataOperateBuffer[3] = (short) (nRequestRespondLen & 0xFF);
                            nDuiFrameLen = buildFrame(OP_RESPOND, s_sDataOperateBuffer, 4, s_sSendBuffer, s_sSendBuffer.length);
                            if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                                return -0x1F9FE8FF;
                            }
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            nLastSendLen = 0;
                        }
                    } else {
                        LogUtil.i("serial protocol", String.format("nop, request status@%d\r\n", SystemClock.elapsedRealtime()));
                        parseState = 0;
                        nDuiFrameLen = buildFrame(OP_REQUEST_STATUS, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                        LogUtil.e(TAG, "nStage==default, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
                        if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                            return -0x1F9FE8FF;
                        }
                        dwLastSendTime = SystemClock.elapsedRealtime();
                        for (int i = 0; i < 500; i++) {
                            acquireWithTimeout(dataAvailable);
                            if (readFrames() > 0) {
                                break;
                            }
                            if (isDisconnected()) {
                                return -0x1F9FE8FF;
                            }
                        }
                        nTxTimeOutMul = nNextTxTimeOutMul;
                        nLastSendLen = 0;
                    }
                }
            }
            dwLastActivetime = SystemClock.elapsedRealtime();
            // Waits at most 10 ms, and only when nothing is queued; this paces the loop.
            if (readFrames() <= 0) {
                acquireWithTimeout(dataAvailable);
            }
            dwLastActivetime2 = SystemClock.elapsedRealtime();
            // A forced resend lasts one pass; handlers below may set it again.
            bFakeTimeOut = false;

            // processing frames
            while (readFrames() > 0) {
                popEvent(s_sRecvEvent, s_dwRecvEvtTime, s_nRecvLen, s_sRecvBufferTmp);

                short bRecvEvent = s_sRecvEvent[0];
                dwLastRecvTime = s_dwRecvEvtTime[0];
                int nRecvLen = s_nRecvLen[0]; // 接收BUFFER的长度,不包括OP_STATUS所占的字节数

                LogUtil.i("Event", String.format("Recv event %X, %dB, %d @%d\r\n", bRecvEvent, nRecvLen, dwLastRecvTime, SystemClock.elapsedRealtime()));

                // Any frame proves the link works, so probing ends.
                if (nStage == STAGE_TESTCOMM) {
                    nStage = STAGE_NONE;
                }
                switch (bRecvEvent) {
                    case IRET_ACK:
                        // An ack moves SEND to RECV. bCmdSend stays set, so a later timeout asks
                        // for status rather than resending.
                        if (nStage == STAGE_SEND) {
                            nStage = STAGE_RECV;
                        }
                        LogUtil.d(TAG, "SendApdu get ack");
                        bWatting = false;
                        break;
                    case IRET_NAK:
                        LogUtil.d(TAG, "get nak");
                        // Moving the send time back by the timeout and forcing the resend branch
                        // makes the next pass resend at once, in the current stage. This resend
                        // counts toward the retry limit.
                        dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                        bFakeTimeOut = true;
                        bWatting = false;
                        break;
                    case OP_BUSY:
                        // In NONE, a busy event is answered with a data-less frame whose flag is
                        // 4.
                        if (STAGE_NONE == nStage) {
                            int nDuiFrameLen = buildFrame((short) 4, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                            if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                                return -0x1F9FE8FE;
                            }
                            dwLastSendTime = SystemClock.elapsedRealtime();
                            nStage = STAGE_NONE;
                        }
                        // In RECV, RECVLEN or DONE, a busy event resets the retry count, so
                        // waiting for a slow reply does not use up retries.
                        if (STAGE_RECV <= nStage) {
                            nTxTimeOutMul = 0;
                        }
                        LogUtil.e("busy wating");
                        dwLastBusyTime = dwLastRecvTime;
                        bWatting = true;
                        break;
                    case OP_STATUS:
                        // The payload must be exactly 4 bytes: byte 0 is the status and must not
                        // be 0, bytes 1-2 are a length, and byte 3 is the device's last APDU
                        // opcode.
                        if (nRecvLen != 4) {
                            return -0x1F9FE8FE;
                        }
                        if (s_sRecvBufferTmp[0] == 0) {
                            return -0x1F9FE8FE;
                        }
                        statusCheck:
                        {
                            // The first status after a reset picks the opposite of the device's
                            // last opcode. 0 or 0xFF selects OP_SEND_APDU2, 0x08 selects
                            // OP_SEND_APDU, and any other value fails.
                            if (!g_bGotKeyLastAPDUOP) {
                                if (s_sRecvBufferTmp[3] != 0 && s_sRecvBufferTmp[3] != 0xFF) {
                                    if (s_sRecvBufferTmp[3] != OP_SEND_APDU2) {
                                        return -0x1F9FE8FE;
                                    }
                                    g_bGotKeyLastAPDUOP = true;
                                    g_bKeyLastAPDUOP = false;
                                } else {
                                    g_bGotKeyLastAPDUOP = true;
                                    g_bKeyLastAPDUOP = true;
                                }
                            } else if (g_bKeyLastAPDUOP != (s_sRecvBufferTmp[3] == OP_SEND_APDU2)) {
                                dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT + 100;
                                LogUtil.e(TAG, "OP_STATUS && g_bKeyLastAPDUOP != (s_s2RecvBufferTmp[3] == OP_SEND_APDU2), bFakeTimeOut: true");
                                break statusCheck;
                            }
                            if (STAGE_NONE == nStage) {
                                // Status 2 means wait. The flag-4 frame is sent and busy waiting
                                // starts.
                                if (s_sRecvBufferTmp[0] == 0x02) {
                                    int nDuiFrameLen = buildFrame((short) 4, null, 0, s_sSendBuffer, s_sSendBuffer.length);
                                    if (writeFrame(s_sSendBuffer, nDuiFrameLen) != 0) {
                                        return -0x1F9FE8FE;
                                    }
                                    dwLastSendTime = SystemClock.elapsedRealtime();
                                    dwLastBusyTime = dwLastRecvTime;
                                    nStage = STAGE_NONE;
                                    bWatting = true;
                                    break;
                                }
                                // Status 1, 4 or KEY_STATUS_RESPOND moves to SEND and forces an
                                // immediate send. Any other status leaves NONE waiting.
                                if (s_sRecvBufferTmp[0] == 1 || s_sRecvBufferTmp[0] == 4) {
                                    dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                    LogUtil.d(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RECVING, bFakeTimeOut: true");
                                } else if (s_sRecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                    dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                    LogUtil.d(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
                                } else {
                                    bWatting = false;
                                    break;
                                }
                                bFakeTimeOut = true;
                                nStage = STAGE_SEND;
                                bWatting = false;
                                break;
                            }
                            if (STAGE_RECV == nStage) {
                                LogUtil.i(TAG, "SendApdu getSTAGE_RECV");
                                if (s_sRecvBufferTmp[0] == 0x02) {
                                    dwLastBusyTime = dwLastRecvTime;
                                    bWatting = true;
                                    break;
                                }
                                if (s_sRecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                    // Big-endian total length; for example, bytes 01 2C give 300.
                                    // It must fit in the 4096 shorts of s_sRecvBufferTmp.
                                    nKeyDataLen = s_sRecvBufferTmp[1] * 256 + s_sRecvBufferTmp[2];
                                    if (nKeyDataLen > s_sRecvBufferTmp.length) {
                                        return -0x1F9FE8FE;
                                    }
                                    dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                    LogUtil.i(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
                                    nKeyDataOffset = 0;
                                    bFakeTimeOut = true;
                                    nStage = STAGE_RECVLEN;
                                    bWatting = false;
                                    break;
                                }
                                // In RECV, status 4 ends the exchange with an error.
                                if (s_sRecvBufferTmp[0] == 4) {
                                    return -0x1F9FE8FF;
                                }
                                bWatting = false;
                                break;
                            }
                            // Only RECVLEN reaches this point; there, status 4 fails and other
                            // statuses are ignored.
                            if (STAGE_SEND != nStage) {
                                if (STAGE_RECVLEN == nStage && s_sRecvBufferTmp[0] == 4) {
                                    return -0x1F9FE8FF;
                                }
                                bWatting = false;
                                break;
                            }
                            // STAGE_SEND
                            if (s_sRecvBufferTmp[0] == 0x02) {
                                dwLastBusyTime = dwLastRecvTime;
                                bWatting = true;
                                break;
                            }
                            // In SEND, status 3 starts the chunk fetch, and statuses other than 1,
                            // 2 or 4 are ignored.
                            if (s_sRecvBufferTmp[0] != 1 && s_sRecvBufferTmp[0] != 4) {
                                if (s_sRecvBufferTmp[0] == KEY_STATUS_RESPOND) {
                                    nKeyDataLen = s_sRecvBufferTmp[1] * 256 + s_sRecvBufferTmp[2];
                                    if (nKeyDataLen > s_sRecvBufferTmp.length) {
                                        LogUtil.e(TAG, "OP_STATUS && nKeyDataLen > s_s2RecvBufferTmp.length, bFakeTimeOut: " + bFakeTimeOut);
                                        return -0x1F9FE8FE;
                                    }
                                    dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                    LogUtil.i(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: " + bFakeTimeOut);
                                    bFakeTimeOut = true;
                                    nStage = STAGE_RECVLEN;
                                    bWatting = false;
                                    nKeyDataOffset = 0;
                                    break;
                                }
                                bWatting = false;
                                break;
                            }
                            // With status 1 or 4, a matching opcode means the device has this
                            // APDU, so the loop keeps waiting; a mismatch falls through to the
                            // resend.
                            if (s_sRecvBufferTmp[3] == (g_bKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU)) {
                                bWatting = false;
                                break;
                            }
                            dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                            LogUtil.e(TAG, "OP_STATUS && s_s2RecvBufferTmp[3] != (g_bKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU), bFakeTimeOut: true");
                        }
                        // resend the APDU
                        bFakeTimeOut = true;
                        nStage = STAGE_SEND;
                        bWatting = false;
                        // Cleared so the next send is the APDU itself rather than a status
                        // request.
                        bCmdSend = false;
                        break;
                    case IRET_REF:
                        // A short inline reply needs at least 2 bytes and is accepted only in RECV
                        // or RECVLEN; it is copied whole and ends the exchange.
                        if (nRecvLen < 2) {
                            return -0x1F9FE8FE;
                        }
                        if (STAGE_RECV != nStage && STAGE_RECVLEN != nStage) {
                            bWatting = false;
                            break;
                        }
                        System.arraycopy(s_sRecvBufferTmp, 0, sOutBuffer, 0, nRecvLen);
                        nOutLength[0] = nRecvLen;
                        nStage = STAGE_DONE;
                        bWatting = false;
                        break;
                    case IRET_DATA: // OP_RESPOND
                        if (nRecvLen <= 0) {
                            return -0x1F9FE8FE;
                        }
                        // Only a chunk of exactly the requested size is appended at the current
                        // offset. Any other size is ignored until a timeout asks for status again.
                        // Example with total 600: chunks of 258, 257 and 85 complete the reply.
                        if (STAGE_RECVLEN == nStage) {
                            if (nRequestRespondLen != nRecvLen) {
                                LogUtil.e(TAG, "OP_RESPOND && nRequestRespondLen != nRecvLen, bFakeTimeOut: " + bFakeTimeOut);
                            } else {
                                System.arraycopy(s_sRecvBufferTmp, 0, sOutBuffer, nKeyDataOffset, nRecvLen);
                                nKeyDataOffset += nRecvLen;
                                if (nKeyDataOffset > nKeyDataLen) {
                                    return -0x1F9FE8FE;
                                }
                                if (nKeyDataOffset == nKeyDataLen) {
                                    nOutLength[0] = nKeyDataLen;
                                    nStage = STAGE_DONE;
                                    bWatting = false;
                                    break;
                                }
                                // A partial reply forces an immediate request for the next chunk.
                                dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                                LogUtil.i(TAG, "OP_RESPOND && STAGE_RECVLEN == nStage, bFakeTimeOut: true");
                                bFakeTimeOut = true;
                            }
                        }
                        bWatting = false;
                        break;
                    case IRET_VER: // OP_VERSION
                        // In TESTCOMM or NONE a version event forces an immediate status request
                        // from NONE. Elsewhere it is ignored.
                        if (STAGE_TESTCOMM != nStage && STAGE_NONE != nStage) {
                            bWatting = false;
                            break;
                        }
                        dwLastSendTime = SystemClock.elapsedRealtime() - SERIAL_TIMEOUT;
                        LogUtil.i(TAG, "OP_VERSION && nStage == STAGE_TESTCOMM || nStage == STAGE_NONE, bFakeTimeOut: true");
                        bFakeTimeOut = true;
                        nStage = STAGE_NONE;
                        bWatting = false;
                        break;
                    default:
                        bWatting = false;
                        break;
                }
                // Frames still queued after DONE are left behind; reset discards them when the
                // next exchange starts.
                if (nStage >= STAGE_DONE) {
                    break;
                }
            }
            if (nStage >= STAGE_DONE) {
                return 0;
            }
        }

        // The loop exits only when the transport reports a disconnect.
        LogUtil.i(TAG, "Log: IsDisconnectOrError()");
        return -0x1F9FE8FF;
    }
}
