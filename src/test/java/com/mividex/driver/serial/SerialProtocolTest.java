/*
 * Runs SerialProtocol.sendApdu over a KeyDevice that is wrapped so the opcode of every written
 * frame is recorded and every read returns at most 7 bytes. It then checks the bytes handed back,
 * the order of opcodes written and the StatisticUtil totals. The first call after an attach is
 * expected to send the phone name (0x10) and a status request (0x01) before the APDU, and later
 * calls the APDU alone. Long responses are expected to be fetched with 0x02 requests.
 */
package com.mividex.driver.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mividex.driver.standin.KeyDevice;
import com.mividex.driver.util.StatisticUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialProtocolTest {
    private final List<Integer> sentOps = new ArrayList<>();
    private final byte[] resp = new byte[4096];
    /**
     * One-element array through which sendApdu reports how many bytes of resp it filled.
     */
    private final int[] respLen = new int[1];

    /**
     * The stand-in, recording the opcode of each frame the driver writes and handing out its
     * answers 7 bytes at a time, so that frames arrive split across reads.
     */
    private final KeyDevice device = new KeyDevice() {
        @Override
        public synchronized boolean writeBytes(byte[] data, int length) {
            // Byte 6 of each frame is its opcode, after FF AA, the two length bytes and their
            // complements.
            sentOps.add(data[6] & 0xFF);
            return super.writeBytes(data, length);
        }

        @Override
        public synchronized int readBytes(byte[] buffer) {
            // The 7-byte piece caps each read, so even the 9-byte acknowledgement frame takes two
            // reads to arrive.
            byte[] piece = new byte[7];
            int n = super.readBytes(piece);
            System.arraycopy(piece, 0, buffer, 0, n);
            return n;
        }
    };

    @Before
    public void connect() {
        BluetoothConnector.bluetoothAdapter.setName("燃气安全的手机");
        SerialProtocol.setTransport(device);
    }

    /**
     * Arrays.copyOf pads with zeros, so only 0x90 needs setting; the result is the APDU followed
     * by 90 00, the echo KeyDevice sends.
     */
    private static byte[] expected(byte[] apdu) {
        byte[] out = Arrays.copyOf(apdu, apdu.length + 2);
        out[apdu.length] = (byte) 0x90;
        return out;
    }

    @Test
    public void sendsNameOnContactThenExchangesAndCounts() {
        long sentBefore = StatisticUtil.getSendLen();
        long recvBefore = StatisticUtil.getRecvLen();
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        assertEquals(0, SerialProtocol.sendApdu(apdu, apdu.length, resp, respLen));
        assertArrayEquals(expected(apdu), Arrays.copyOf(resp, respLen[0]));
        assertEquals("燃气安全的手机", device.getName());
        // A fresh KeyDevice reports 0xFF as its last opcode in the status, and the APDU then goes
        // out as 0x08.
        assertEquals(Arrays.asList(0x10, 0x01, 0x08), sentOps);
        // The counters grow by the 5 APDU bytes sent and by the 7 response bytes, which are the
        // APDU plus 90 00.
        assertEquals(sentBefore + 5, StatisticUtil.getSendLen());
        assertEquals(recvBefore + 7, StatisticUtil.getRecvLen());

        sentOps.clear();
        assertEquals(0, SerialProtocol.sendApdu(apdu, apdu.length, resp, respLen));
        // On the same attach there is no name or status frame, and the opcode switches from 0x08
        // to 0x00.
        assertEquals(Arrays.asList(0x00), sentOps);

        // Attached again: the name goes out again and the last opcode is learned anew.
        BluetoothConnector.bluetoothAdapter.setName("a phone with a name longer than thirty-two bytes");
        device.attach();
        sentOps.clear();
        assertEquals(0, SerialProtocol.sendApdu(apdu, apdu.length, resp, respLen));
        // Only the first 32 bytes of the name arrive.
        assertEquals("a phone with a name longer than ", device.getName());
        assertEquals(Arrays.asList(0x10, 0x01, 0x08), sentOps);
    }

    @Test
    public void longResponseIsFetchedInChunks() {
        // The 702-byte response is over the 258 bytes KeyDevice sends whole, so KeyDevice keeps
        // it, reports its length in a status frame and waits for 0x02 requests, three of which are
        // expected here.
        byte[] apdu = new byte[700];
        for (int i = 0; i < apdu.length; i++) {
            apdu[i] = (byte) (i * 7);
        }
        assertEquals(0, SerialProtocol.sendApdu(apdu, apdu.length, resp, respLen));
        assertArrayEquals(expected(apdu), Arrays.copyOf(resp, respLen[0]));
        assertEquals(Arrays.asList(0x10, 0x01, 0x08, 0x02, 0x02, 0x02), sentOps);
    }

    @Test
    public void tooSmallOutBufferIsLeftUntouched() {
        byte[] small = new byte[4];
        // A 3-byte APDU yields 5 response bytes, one more than small holds, so the call must
        // return this code and leave small all zeros.
        assertEquals(-0x1F9FEAFD, SerialProtocol.sendApdu(new byte[]{1, 2, 3}, 3, small, respLen));
        assertArrayEquals(new byte[4], small);
    }
}
