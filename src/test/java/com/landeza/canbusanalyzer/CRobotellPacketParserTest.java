/*
 * Feeds packets built by CRobotellPacket into a CRobotellPacketParser one byte at a time and
 * checks what comes out of it: frames through its handler, its checksum error counter and its
 * garbage logger. setUp routes the two handler callbacks into two lists, so each test can tell
 * which kind of frame the parser reported and in what order. The tests cover a round trip through
 * escaped bytes, service packets, and recovery after a packet with a bad checksum.
 */
package com.landeza.canbusanalyzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CRobotellPacketParserTest {

    private CRobotellPacketParser mParser;
    private CGarbageLogger mGarbage;
    /**
     * JUnit builds a new test instance for each test method, so both lists start empty in every
     * test.
     */
    private ArrayList<CCanBusInterfaceCustom.CCanFrame> mData = new ArrayList<>();
    private ArrayList<CCanBusInterfaceCustom.CCanFrame> mService = new ArrayList<>();

    @Before
    public void setUp() {
        mParser = new CRobotellPacketParser();
        mGarbage = new CGarbageLogger();
        mParser.setGarbageLogger(mGarbage);
        mParser.setOnFrameGotEvent(new CRobotellPacketParser.IOnFrameGotHandler() {
            @Override
            public void OnServiceFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
                mService.add(frame);
            }

            @Override
            public void OnDataFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
                mData.add(frame);
            }
        });
        mParser.fixStartTimeStamp();
    }

    /**
     * Pushes the bytes one by one, as a serial stream would arrive, so the parser must keep its
     * state between calls.
     */
    private void feed(byte[] bytes) {
        for (byte b : bytes) {
            mParser.putByte(b);
        }
    }

    /**
     * The payload is given as ints so values such as 0xAA need no cast. Each value is narrowed to
     * a byte and stored from Data[0] on, and entries past the given values keep what a new frame
     * holds.
     */
    private static CCanBusInterfaceCustom.CCanFrame frame(int id, boolean isStandard, boolean rtr, int len, int... data) {
        CCanBusInterfaceCustom.CCanFrame frame = new CCanBusInterfaceCustom.CCanFrame();
        frame.ID = id;
        frame.isStandard = isStandard;
        frame.RTR = rtr;
        frame.Len = len;
        for (int i = 0; i < data.length; i++) {
            frame.Data[i] = (byte) data[i];
        }
        return frame;
    }

    @Test
    public void framesComeBackTheSameThroughEscapes() {
        // The payload is chosen so that packing it escapes some bytes, which the length check
        // below requires.
        CCanBusInterfaceCustom.CCanFrame standard = frame(0x0AA, true, false, 8, 0xAA, 0x55, 0xA5, 0x00, 0xFF, 0x12, 0xA5, 0x55);
        // An extended remote frame whose ID uses the upper bits of the 29-bit range, with a short
        // length of 3.
        CCanBusInterfaceCustom.CCanFrame extended = frame(0x1ABCDE55, false, true, 3, 0x01, 0x02, 0x03);
        byte[] packet = new CRobotellPacket.CPacketFrame(standard).getData();
        assertTrue("escaped bytes make the packet longer", packet.length > CRobotellGeneral.PACKET_SIZE);

        feed(packet);
        feed(new CRobotellPacket.CPacketFrame(extended).getData());

        assertEquals(2, mData.size());
        CCanBusInterfaceCustom.CCanFrame[] sent = {standard, extended};
        for (int i = 0; i < 2; i++) {
            assertEquals(sent[i].ID, mData.get(i).ID);
            assertEquals(sent[i].Len, mData.get(i).Len);
            assertEquals(sent[i].isStandard, mData.get(i).isStandard);
            assertEquals(sent[i].RTR, mData.get(i).RTR);
            // The whole Data array is compared, not only the first Len bytes, so the parser must
            // leave the bytes past Len as a new frame has them.
            assertArrayEquals(sent[i].Data, mData.get(i).Data);
        }
        // Zero errors and zero garbage show that the escapes were undone rather than rejected.
        assertEquals(0, mParser.getCsErrorCounter());
        assertEquals(0, mGarbage.getCount());
    }

    @Test
    public void serviceFramesCarryTheirIdAndRate() {
        feed(new CRobotellPacket.CPacketInit().getData());
        // The rate 125000 must come back as a 32-bit word at Data offset 0.
        feed(new CRobotellPacket.CPacketSetRate(125000).getData());

        // Service packets must reach only OnServiceFrameGot, never the data list.
        assertTrue(mData.isEmpty());
        assertEquals(2, mService.size());
        assertEquals(CRobotellPacket.SERVICE_ID_INIT, mService.get(0).ID);
        assertEquals(CRobotellPacket.SERVICE_ID_SET_RATE, mService.get(1).ID);
        assertEquals(125000, CTools.getDWordFromBytes(mService.get(1).Data, 0));
    }

    @Test
    public void badChecksumCountsAnErrorAndLeavesGarbage() {
        byte[] bad = new CRobotellPacket.CPacketFrame(frame(0x123, true, false, 2, 0x10, 0x20)).getData();
        // The packet keeps its length, so only the checksum test can reject it.
        bad[bad.length - 3]++; // checksum

        feed(bad);
        assertTrue(mData.isEmpty());
        // Exactly one error is counted and no frame is delivered for the bad packet.
        assertEquals(1, mParser.getCsErrorCounter());

        // A good packet right after the bad one must still parse, so the parser has to
        // resynchronize on its own.
        feed(new CRobotellPacket.CPacketFrame(frame(0x124, true, false, 1, 0x30)).getData());
        assertEquals(1, mData.size());
        assertEquals(0x124, mData.get(0).ID);
        // The rejected bytes make a single garbage entry, written as a space-separated hex dump in
        // which the frame ID 0x123 appears low byte first as 23 01.
        assertEquals(1, mGarbage.getCount());
        assertTrue(mGarbage.getLogStr(0).startsWith("AA AA 23 01"));
        assertFalse(mGarbage.getLogStr(0).isEmpty());
    }
}
