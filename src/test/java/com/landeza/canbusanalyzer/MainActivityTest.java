/*
 * Runs MainActivity under Robolectric with the adapter registered as a USB device. The tests check
 * connecting, starting and stopping the channel, sending single, periodic and on-request items and
 * seeing them come back in the table and the trace, the long-tap menu of the send list, ads
 * against the paid state, stored settings, detaching, a refused permission and a port that cannot
 * be opened. The adapter does its work on its own threads, so the tests wait with
 * CTestEnv.waitFor, which also runs the main looper. The singletons are reset around each test,
 * and the adapter is closed after it.
 */
package com.landeza.canbusanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;

    @Before
    public void setUp() {
        CTestEnv.reset();
    }

    @After
    public void tearDown() {
        // closeAdapter finds the adapter through its static field, so it has to run before reset
        // clears that field. Otherwise a running port and its threads would outlive the test.
        CTestEnv.closeAdapter();
        CTestEnv.reset();
    }

    private MainActivity start() {
        // setup() takes the activity through create, start and resume, so the views and the
        // adapter check are live when this returns.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return mActivity;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * The device is registered with permission before the activity starts, so the activity finds
     * it. An enabled start button is the sign that the adapter is on.
     */
    private MainActivity startConnected() {
        CTestEnv.attachAdapter(true);
        start();
        assertTrue(CTestEnv.waitFor(() -> mActivity.findViewById(R.id.btStart).isEnabled(), 10000));
        return mActivity;
    }

    private void startChannel() {
        mActivity.findViewById(R.id.btStart).performClick();
        // Waits until the adapter reports the channel as running, not just for the button state.
        assertTrue(CTestEnv.waitFor(() -> CAdapter.getInstance().isRunning(), 10000));
    }

    /**
     * The item is active, with a 5000 ms period that the periodic test relies on. The frame is a
     * standard one of 2 bytes, with Data[1] = 0xA5 and Data[0] left at its initial value, which
     * shows as "00 A5" in the lists.
     */
    private static CSendHolder.CSendItem addItem(int type, int id) {
        CSendHolder holder = CSendHolder.getInstance();
        CSendHolder.CSendItem si = holder.createNewSendItem();
        si.setCaption("Item" + id);
        si.setType(type);
        si.setPeriod(5000);
        si.setActive(true);
        si.getFrame().ID = id;
        si.getFrame().isStandard = true;
        si.getFrame().Len = 2;
        si.getFrame().Data[1] = (byte) 0xA5;
        holder.addSendItem(0, si);
        return si;
    }

    /**
     * Counts the channel 0 trace entries for one ID in one direction: isSent true means
     * transmitted, false means received.
     */
    private static int traceCount(boolean isSent, int id) {
        int count = 0;
        for (CDatHolder.CTraceItem item : CDatHolder.getInstance().getTrace(0).getItems()) {
            if (item.isSent() == isSent && item.getFrame().ID == id) {
                count++;
            }
        }
        return count;
    }

    /**
     * Menu item IDs are private static constants of MainActivity, so they are read by reflection.
     */
    private static int menuId(String name) {
        return ReflectionHelpers.getStaticField(MainActivity.class, name);
    }

    @Test
    public void connectsToTheAttachedAdapterAndShowsTheAppInfo() {
        startConnected();
        assertEquals(CGeneral.getResString(R.string.cap_state_on), text(R.id.tvState));
        assertTrue(CAdapter.getInstance().isStateOn());
        assertTrue(text(R.id.tvLog).contains(CAppInfo.getModelName()));
        assertTrue(text(R.id.tvLog).contains(CAppInfo.getAndroidVersion()));
        assertTrue(text(R.id.tvLog).contains(CAppInfo.getApplicationVersion()));
    }

    @Test
    public void channelStartsAtTheChosenRateAndStopsWithItsStatistics() {
        startConnected();
        final ArrayList<CCanBusInterfaceCustom.CCanFrame> serviceFrames = new ArrayList<>();
        final CAdapter adapter = CAdapter.getInstance();
        // Wraps the parser's handler so the service frames are recorded and then passed on to the
        // adapter unchanged, which keeps the adapter's normal handling. The list is read and
        // written under the same lock.
        adapter.mPacketParser.setOnFrameGotEvent(new CRobotellPacketParser.IOnFrameGotHandler() {
            @Override
            public void OnServiceFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
                synchronized (serviceFrames) {
                    serviceFrames.add(frame);
                }
                adapter.OnServiceFrameGot(frame);
            }

            @Override
            public void OnDataFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
                adapter.OnDataFrameGot(frame);
            }
        });
        Spinner spRate = mActivity.findViewById(R.id.spRate);
        // getRateByIndex(250) gives the rate for index 250, and its position in the rate list
        // selects it. The preference below then stores 250 for channel 0, and the rate goes out as
        // 250000.
        spRate.setSelection(CCanBusInterface.getInstance().getRates().indexOf(
                CCanBusInterface.getInstance().getRateByIndex(250)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, PreferenceManager.getDefaultSharedPreferences(mActivity).getInt("CanSettings.RateIndex0", 0));

        startChannel();
        synchronized (serviceFrames) {
            // The latest service frame is expected to be the set-rate one, carrying 250 × 1000 =
            // 250000 as a 32-bit word.
            CCanBusInterfaceCustom.CCanFrame setRate = serviceFrames.get(serviceFrames.size() - 1);
            assertEquals(CRobotellPacket.SERVICE_ID_SET_RATE, setRate.ID);
            assertEquals(250000, CTools.getDWordFromBytes(setRate.Data, 0));
        }
        assertEquals(CGeneral.getResString(R.string.cap_button_stop), text(R.id.btStart));

        // A second click stops the channel, and the adapter then writes its counters to the log.
        // FrameCounter is 0 because nothing was sent.
        mActivity.findViewById(R.id.btStart).performClick();
        assertTrue(CTestEnv.waitFor(() -> text(R.id.tvLog).contains("CsErrorCounter: 0"), 5000));
        assertTrue(text(R.id.tvLog).contains("FrameCounter: 0"));
        assertFalse(adapter.isRunning());
        assertEquals(CGeneral.getResString(R.string.cap_button_start), text(R.id.btStart));
    }

    @Test
    public void sentFrameComesBackIntoTheTableAndTrace() {
        // The item is added before the activity starts, so the send list shows it at position 0.
        addItem(CSendHolder.SEND_TYPE_SINGLE, 0x1AA);
        startConnected();
        startChannel();

        ListView lvSend = mActivity.findViewById(R.id.lvSend);
        lvSend.performItemClick(null, 0, 0);
        // A tap sends the item once. The received copy (isSent false) proves the frame came back
        // through the adapter, and the trace holds exactly one transmitted copy.
        assertTrue(CTestEnv.waitFor(() -> traceCount(false, 0x1AA) == 1, 5000));
        assertEquals(1, traceCount(true, 0x1AA));

        // The table keeps one row per frame ID, here with a count of 1 and the sent data.
        ArrayList<CDatHolder.CTableRow> rows = CDatHolder.getInstance().getTable(0).getRows();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getCount());
        assertEquals((byte) 0xA5, rows.get(0).getFrame().Data[1]);

        ListView lvData = mActivity.findViewById(R.id.lvData);
        assertTrue(CTestEnv.waitFor(() -> lvData.getAdapter().getCount() == 1, 2000));
        // Row text: ID in hex, length, data bytes, then the count as x1.
        assertTrue(((String) lvData.getAdapter().getItem(0)).startsWith("1AA  2  00 A5  x1"));
        // The view button switches the list from the table to the trace, which holds one Tx line
        // and one Rx line.
        mActivity.findViewById(R.id.btView).performClick();
        assertEquals(2, lvData.getAdapter().getCount());
        String trace = lvData.getAdapter().getItem(0) + "\n" + lvData.getAdapter().getItem(1);
        assertTrue(trace.contains("Tx  1AA  2  00 A5"));
        assertTrue(trace.contains("Rx  1AA  2  00 A5"));
    }

    @Test
    public void periodicItemIsSentAgainAfterItsPeriod() {
        CSendHolder.CSendItem si = addItem(CSendHolder.SEND_TYPE_PERIODIC, 0x101);
        startConnected();
        startChannel();

        // Advances the main looper's clock by one period of 5000 ms, so the item is sent exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(CTestEnv.waitFor(() -> traceCount(false, 0x101) == 1, 5000));
        assertEquals(1, si.getCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(CTestEnv.waitFor(() -> traceCount(false, 0x101) == 2, 5000));
        assertEquals(2, si.getCount());

        // a tap switches it off
        ((ListView) mActivity.findViewById(R.id.lvSend)).performItemClick(null, 0, 0);
        // Two more periods pass, but the count stays at 2 because the item is now off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertEquals(2, si.getCount());
    }

    @Test
    public void requestFrameMakesTheOnRequestItemGoOut() {
        CSendHolder.CSendItem si = addItem(CSendHolder.SEND_TYPE_ON_REQUEST, 0x321);
        startConnected();
        startChannel();
        // An on-request item is not sent when the channel starts.
        assertEquals(0, si.getCount());

        // A standard remote frame with the item's ID. When it is received back, it acts as the
        // request for that item.
        CCanBusInterfaceCustom.CCanFrame request = new CCanBusInterfaceCustom.CCanFrame();
        request.ID = 0x321;
        request.isStandard = true;
        request.RTR = true;
        request.Len = 0;
        CAdapter.getInstance().getChannel(0).sendFrame(request);

        assertTrue(CTestEnv.waitFor(() -> si.getCount() == 1, 5000));
        // Two transmitted entries for 0x321: the request itself and the item sent in answer.
        assertTrue(CTestEnv.waitFor(() -> traceCount(true, 0x321) == 2, 5000));
    }

    @Test
    public void longTapMenuMovesAndEditsItems() {
        addItem(CSendHolder.SEND_TYPE_SINGLE, 0x1);
        addItem(CSendHolder.SEND_TYPE_SINGLE, 0x2);
        start();
        ListView lvSend = mActivity.findViewById(R.id.lvSend);

        // Long-taps Item2 at position 1. After Move up it is first in both the holder and the list
        // view.
        lvSend.getOnItemLongClickListener().onItemLongClick(lvSend, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Move up
        assertEquals("Item2", CSendHolder.getInstance().getSendItem(0, 0).getCaption());
        assertTrue(((String) lvSend.getAdapter().getItem(0)).startsWith("Item2"));

        // Position 1 now holds Item1. Edit opens SendItemActivity with that position and the
        // channel's standard frame format.
        lvSend.getOnItemLongClickListener().onItemLongClick(lvSend, null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Edit
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SendItemActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SendItemActivity.DIALOG_TYPE_EDIT, intent.getIntExtra(SendItemActivity.EXTRA_TYPE, -1));
        assertEquals(1, intent.getIntExtra(SendItemActivity.EXTRA_ITEM_POS, -1));
        assertTrue(intent.getBooleanExtra(SendItemActivity.EXTRA_ITEM_CAN_STANDARD, false));
    }

    @Test
    public void adsMessageShowsWhenUnpaidAndDonationHidesTheAds() {
        start();
        // With the app unpaid, both the ads message and the ad view become visible.
        assertTrue(CTestEnv.waitFor(() -> mActivity.findViewById(R.id.tvAdsMessage).getVisibility() == View.VISIBLE, 5000));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.adView).getVisibility());

        shadowOf(mActivity).clickMenuItem(menuId("MENU_DONATE"));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DonationActivity.class.getName(), intent.getComponent().getClassName());
        // A RESULT_OK from the donation screen hides both ad views at once.
        shadowOf(mActivity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, mActivity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.tvAdsMessage).getVisibility());
    }

    @Test
    public void paidAppShowsNoAds() {
        CAppInfo.getInstance().setIsPaid();
        start();
        // The condition never holds, so this only runs the looper for about 300 ms of real time.
        // That lets late UI steps happen before the check, and the false result is ignored.
        CTestEnv.waitFor(() -> false, 300);
        assertEquals(View.GONE, mActivity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.tvAdsMessage).getVisibility());
    }

    @Test
    public void storedSettingsAreApplied() {
        // commit() writes the settings at once, so the activity reads them when it is created.
        PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit()
                .putString(CAppSettings.KEY_PREF_SCREEN_ORIENTATION, CAppSettings.VALUE_SCREEN_ORIENTATION_LANDSCAPE)
                .putBoolean(CAppSettings.KEY_PREF_KEEP_SCREEN_ON, true)
                .commit();
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mActivity.getRequestedOrientation());
        assertTrue((mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        shadowOf(mActivity).clickMenuItem(menuId("MENU_SETTINGS"));
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // The settings screen is started from the captured intent. It shows the stored value and
        // applies the same orientation.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsActivity.CSettingsFragment fragment = (SettingsActivity.CSettingsFragment)
                settings.getFragmentManager().findFragmentById(android.R.id.content);
        android.preference.ListPreference orientation = (android.preference.ListPreference)
                fragment.findPreference(CAppSettings.KEY_PREF_SCREEN_ORIENTATION);
        assertEquals(CAppSettings.VALUE_SCREEN_ORIENTATION_LANDSCAPE, orientation.getValue());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
    }

    @Test
    public void detachOfTheAdapterTurnsItOff() {
        UsbDevice device = CTestEnv.attachAdapter(true);
        startConnected();

        // The detach broadcast carries the registered device, so the adapter can match it and turn
        // off.
        mActivity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        assertTrue(CTestEnv.waitFor(() -> !mActivity.findViewById(R.id.btStart).isEnabled(), 5000));
        assertFalse(CAdapter.getInstance().isStateOn());
        assertEquals(CGeneral.getResString(R.string.cap_state_off), text(R.id.tvState));
        assertTrue(text(R.id.tvLog).contains("CanBusAdapter was detached"));
    }

    @Test
    public void refusedPermissionLeavesTheAdapterOff() {
        CTestEnv.attachAdapter(false);
        start();
        // answers the permission request as refused, until the check ends
        assertTrue(CTestEnv.waitFor(() -> {
            mActivity.sendBroadcast(new Intent(CAdapterCustom.ACTION_USB_PERMISSION)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            return !CAdapter.getInstance().isChecking();
        }, 10000));
        assertTrue(CTestEnv.waitFor(() -> text(R.id.tvLog).contains("is not got"), 2000));
        assertTrue(text(R.id.tvLog).contains("Permissions is not granted"));
        assertFalse(CAdapter.getInstance().isStateOn());
        assertFalse(mActivity.findViewById(R.id.btStart).isEnabled());
        assertEquals(CGeneral.getResString(R.string.cap_state_off), text(R.id.tvState));
    }

    /** The adapter's port as when another app holds the device: opening it fails. */
    @Implements(UsbSerialPort.class)
    public static class CShadowBusyPort {
        /**
         * Every open throws, so the adapter's attempt to open the port fails.
         */
        @Implementation
        protected void open(UsbDeviceConnection connection) throws IOException {
            throw new IOException("Device is busy");
        }
    }

    /**
     * instrumentedPackages makes Robolectric apply the shadow to the usb-serial driver classes,
     * which it does not instrument by default.
     */
    @Test
    @Config(shadows = CShadowBusyPort.class, instrumentedPackages = "com.hoho.android.usbserial.driver")
    public void failedPortOpeningStopsTheReadThread() {
        CTestEnv.attachAdapter(true);
        start();
        assertTrue(CTestEnv.waitFor(() -> text(R.id.tvLog).contains("Port opening is failed"), 10000));
        // The read thread is reached through two private fields. After the failed open it must
        // have ended, not be left waiting.
        Thread readThread = ReflectionHelpers.getField(ReflectionHelpers.getField(CAdapter.getInstance(), "mChannel"), "mReadThread");
        assertFalse(readThread.isAlive());
        assertFalse(CAdapter.getInstance().isStateOn());
    }
}
