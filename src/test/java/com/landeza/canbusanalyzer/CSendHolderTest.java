/*
 * Checks CSendHolder, the singleton that keeps a send list per channel, through the bounds of
 * moving and removing items and the lookup of on-request items. CTestEnv.reset runs before and
 * after each test so every test gets a new holder. Calling reset in the middle of a test drops the
 * holder, and the next getInstance builds it again, which shows whether a change was stored and
 * not only kept in memory.
 */
package com.landeza.canbusanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSendHolderTest {

    @Before
    public void setUp() {
        CTestEnv.reset();
    }

    @After
    public void tearDown() {
        CTestEnv.reset();
    }

    /**
     * Creates an item through the holder, sets the fields the tests need and appends it to channel
     * 0. The tests rely on items keeping the order of these calls.
     */
    private static CSendHolder.CSendItem add(String caption, int type, boolean active, int id) {
        CSendHolder holder = CSendHolder.getInstance();
        CSendHolder.CSendItem si = holder.createNewSendItem();
        si.setCaption(caption);
        si.setType(type);
        si.setActive(active);
        si.getFrame().ID = id;
        holder.addSendItem(0, si);
        return si;
    }

    /**
     * Joins the captions of channel 0 in list order, so the order can be checked as one string
     * such as "ABC".
     */
    private static String captions() {
        String result = "";
        for (CSendHolder.CSendItem si : CSendHolder.getInstance().getSendList(0).getList()) {
            result += si.getCaption();
        }
        return result;
    }

    @Test
    public void movesStopAtTheEndsAndRemovalIsKept() {
        CSendHolder holder = CSendHolder.getInstance();
        add("A", CSendHolder.SEND_TYPE_SINGLE, true, 1);
        add("B", CSendHolder.SEND_TYPE_SINGLE, true, 2);
        add("C", CSendHolder.SEND_TYPE_SINGLE, true, 3);

        // Arguments are channel, position and direction (true moves up). Moving the first item up,
        // the last one down, or an index outside 0..2 must return false and leave the order
        // unchanged.
        assertFalse(holder.moveSendItem(0, 0, true));
        assertFalse(holder.moveSendItem(0, 2, false));
        assertFalse(holder.moveSendItem(0, -1, false));
        assertFalse(holder.moveSendItem(0, 3, true));
        // Order trace: ABC, then item 0 moves down to give BAC, then item 2 moves up to give BCA.
        assertTrue(holder.moveSendItem(0, 0, false));
        assertTrue(holder.moveSendItem(0, 2, true));
        assertEquals("BCA", captions());

        // Removes C at index 1, leaving BA. CHANNEL_COUNT is one past the last channel, so the
        // next call must fail.
        assertTrue(holder.removeSendItem(0, 1));
        assertFalse(holder.removeSendItem(CSendHolder.CHANNEL_COUNT, 0));
        assertFalse(holder.removeSendItem(0, -1));

        CTestEnv.reset();
        // After the reload the list still reads BA, so both the moves and the removal were stored.
        assertEquals("BA", captions());
    }

    @Test
    public void requestPicksTheFirstActiveOnRequestItemWithItsId() {
        CSendHolder holder = CSendHolder.getInstance();
        // All four items share ID 0x10. Only "answer" and "second" are both active and on-request,
        // and "answer" comes first.
        add("inactive", CSendHolder.SEND_TYPE_ON_REQUEST, false, 0x10);
        add("periodic", CSendHolder.SEND_TYPE_PERIODIC, true, 0x10);
        CSendHolder.CSendItem answer = add("answer", CSendHolder.SEND_TYPE_ON_REQUEST, true, 0x10);
        add("second", CSendHolder.SEND_TYPE_ON_REQUEST, true, 0x10);
        holder.setCanModeStandard(0, true);

        // With no request queued, nothing is returned.
        assertNull(holder.popSendItemByRequest(0));
        holder.pushRequest(0, 0x10, false); // other frame format: dropped
        assertNull(holder.popSendItemByRequest(0));
        holder.pushRequest(0, 0x20, true); // no item: consumed
        holder.pushRequest(0, 0x10, true);
        // The request for 0x20 was queued first, so this pop consumes it and returns null.
        assertNull(holder.popSendItemByRequest(0));
        assertSame(answer, holder.popSendItemByRequest(0));
        // One request yields one item, so "second" is never returned for it.
        assertNull(holder.popSendItemByRequest(0));
        // add never set isStandard, yet the returned item's frame is standard, matching the
        // channel's mode.
        assertTrue(answer.getFrame().isStandard);
    }
}
