/*
 * Drives ApduChannel.sendApdu through a FrameWriter that feeds a KeyDevice, whose answers come
 * back through ApduChannel.onBytesReceived before the write returns. The tests check the
 * responses, the opcodes, chunked fetches, failure without a writer, reset, cancel and the
 * reassembly of received frames. ApduChannel keeps writer and parseState in static fields, so
 * cleanStart sets them back and calls reset before each test, and each test then installs its own
 * writer.
 */
package com.mividex.driver.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mividex.driver.standin.KeyDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApduChannelTest {
    private static final int FAILED = 0xE0601701;

    private final KeyDevice device = new KeyDevice();
    /** Every frame the driver wrote, in order. */
    private final List<byte[]> sent = new ArrayList<>();
    private final byte[] resp = new byte[4096];
    private final int[] respLen = new int[1];

    @Before
    public void cleanStart() {
        // Static state is set back here so that an earlier test's writer or half-parsed frame
        // cannot reach this one.
        ApduChannel.writer = null;
        ApduChannel.parseState = 0;
        ApduChannel.reset();
    }

    private void connect() {
        ApduChannel.writer = (data, length) -> {
            // The first length bytes are copied, so the record stays as written even if data
            // changes later.
            sent.add(Arrays.copyOf(data, length));
            // KeyDevice.write hands its reply to ApduChannel.onBytesReceived on this same thread
            // before it returns true.
            return device.write(data, length);
        };
    }

    private List<Integer> opcodes() {
        List<Integer> ops = new ArrayList<>();
        for (byte[] frame : sent) {
            // Byte 6 is the opcode of each frame.
            ops.add(frame[6] & 0xFF);
        }
        return ops;
    }

    /**
     * Copying pads with zeros, so setting 0x90 yields the APDU followed by 90 00.
     */
    private static byte[] expected(byte[] apdu) {
        byte[] out = Arrays.copyOf(apdu, apdu.length + 2);
        out[apdu.length] = (byte) 0x90;
        return out;
    }

    @Test
    public void shortApdusAlternateOpcodesAndEmptyApduSendsA4() {
        connect();
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        assertEquals(0, ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        assertArrayEquals(expected(apdu), Arrays.copyOf(resp, respLen[0]));

        // An empty APDU goes out as a 0x00 frame carrying the single byte A4, which KeyDevice
        // echoes before 90 00.
        assertEquals(0, ApduChannel.sendApdu(new byte[0], 0, resp, respLen));
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0x90, 0x00}, Arrays.copyOf(resp, respLen[0]));
        // A status request first, then the two APDUs with opcodes 0x08 and 0x00.
        assertEquals(Arrays.asList(0x01, 0x08, 0x00), opcodes());
    }

    @Test
    public void longResponseIsFetchedInShrinkingChunks() {
        connect();
        // The 600 bytes plus 90 00 make 602, which is over the 258 that KeyDevice sends whole, so
        // the response is fetched with 0x02 frames.
        byte[] apdu = new byte[600];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) i;
        }
        assertEquals(0, ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        assertArrayEquals(expected(apdu), Arrays.copyOf(resp, respLen[0]));
        List<Integer> chunks = new ArrayList<>();
        for (byte[] frame : sent) {
            if (frame[6] == 0x02) {
                // A 0x02 frame carries a two-byte offset in bytes 7 and 8 and a two-byte length in
                // bytes 9 and 10, and only the lengths are collected here.
                chunks.add(((frame[9] & 0xFF) << 8) | (frame[10] & 0xFF));
            }
        }
        // 258 + 257 + 87 = 602, which is the whole response.
        assertEquals(Arrays.asList(258, 257, 87), chunks);
    }

    @Test
    public void noWriterFails() {
        // With writer null, the call returns this failure code.
        assertEquals(FAILED, ApduChannel.sendApdu(new byte[]{1, 2}, 2, resp, respLen));
    }

    @Test
    public void resetRelearnsLastOpcodeAndCancelEndsPendingCall() throws Exception {
        connect();
        byte[] apdu = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        assertEquals(0, ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        // After reset the channel asks for the device's status again before it sends the next
        // APDU.
        ApduChannel.reset();
        sent.clear();
        assertEquals(0, ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        // The device last took 0x08, so after the status request the APDU goes out as 0x00.
        assertEquals(Arrays.asList(0x01, 0x00), opcodes());

        // The latch makes cancel run only after the caller's thread has written a frame.
        CountDownLatch written = new CountDownLatch(1);
        ApduChannel.writer = (data, length) -> {
            written.countDown();
            return true; // the device never answers
        };
        int[] result = new int[1];
        Thread caller = new Thread(() -> result[0] = ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        caller.start();
        // The 10-second bounds keep the test from hanging; if cancel does not end the call,
        // result[0] stays 0 and the assertion fails.
        written.await(10, TimeUnit.SECONDS);
        ApduChannel.cancel();
        caller.join(10000);
        assertEquals(FAILED, result[0]);
    }

    @Test
    public void corruptFramesAreDroppedAndSplitFramesAreJoined() {
        // The device's answers reach the driver one byte at a time, with a copy of the response
        // frame with a bad CRC and one with a bad length complement before the good one.
        KeyDevice answers = new KeyDevice();
        ApduChannel.writer = (data, length) -> {
            // This KeyDevice queues its answers for readBytes instead of sending them, so the
            // writer can rework the stream before passing it on.
            answers.writeBytes(data, length);
            byte[] in = new byte[8192];
            byte[] stream = Arrays.copyOf(in, answers.readBytes(in));
            if (data[6] == 0x08) {
                // For the APDU frame, the stream is a 9-byte acknowledgement (opcode 0x80, no
                // data) followed by the response frame.
                byte[] ack = Arrays.copyOf(stream, 9);
                byte[] good = Arrays.copyOfRange(stream, 9, stream.length);
                byte[] badCrc = good.clone();
                // Byte 7 is the first response byte, so flipping it breaks only the CRC.
                badCrc[7] ^= 0x01;
                byte[] badComplement = good.clone();
                // Byte 5 is the complement of the low length byte, so flipping it makes the header
                // check fail.
                badComplement[5] ^= 0x01;
                stream = concat(ack, badCrc, badComplement, good);
            }
            for (int i = 0; i < stream.length; i++) {
                // Feeding one byte per call means every frame arrives split across calls.
                ApduChannel.onBytesReceived(new byte[]{stream[i]}, 1);
            }
            return true;
        };
        byte[] apdu = {0x11, 0x22, 0x33};
        assertEquals(0, ApduChannel.sendApdu(apdu, apdu.length, resp, respLen));
        assertArrayEquals(expected(apdu), Arrays.copyOf(resp, respLen[0]));
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the parts in order into one new array.
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }
}
