package com.landeza.canbusanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: fresh singletons for each test, the stand-in adapter as a USB device, and waits
 * for the adapter's threads.
 */
public class CTestEnv {

    /** Robolectric keeps static fields between tests: each test starts with new singletons. */
    public static void reset() {
        // The old helper is closed before its field is cleared, so the next test opens its own
        // database connection.
        CDatabaseHelper helper = ReflectionHelpers.getStaticField(CDatabaseHelper.class, "sDatabaseHelper");
        if (helper != null) {
            helper.close();
        }
        // These names must match the private static fields. A rename fails only at run time.
        ReflectionHelpers.setStaticField(CSendHolder.class, "sSendHolder", null);
        ReflectionHelpers.setStaticField(CDatabaseHelper.class, "sDatabaseHelper", null);
        ReflectionHelpers.setStaticField(CDatHolder.class, "sDatHolder", null);
        ReflectionHelpers.setStaticField(CAdapter.class, "sAdapter", null);
    }

    /** Closes the adapter's port and threads, if a test opened them. */
    public static void closeAdapter() {
        CAdapter adapter = ReflectionHelpers.getStaticField(CAdapter.class, "sAdapter");
        // setStateOn is reached by reflection and called only while the adapter is on.
        if (adapter != null && adapter.isStateOn()) {
            ReflectionHelpers.callInstanceMethod(adapter, "setStateOn",
                    ReflectionHelpers.ClassParameter.from(boolean.class, false));
        }
    }

    /** Registers the stand-in adapter in Robolectric's UsbManager. */
    public static UsbDevice attachAdapter(boolean hasPermission) {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", CAdapter.VENDOR_ID);
        // The vendor and product IDs must be ones CAdapter matches, and PRODUCT_ID needs at least
        // three entries.
        ReflectionHelpers.setField(device, "mProductId", CAdapter.PRODUCT_ID[2]);
        UsbManager usbManager = CGeneral.context.getSystemService(UsbManager.class);
        // With hasPermission false the app has to ask for permission, and the test must answer
        // that request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    /** Runs the main looper, 10 ms of its clock a step, until the condition holds, for up to timeoutMs of real time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The looper clock and real time are separate. Each pass moves the looper 10 ms but sleeps
        // 20 ms of real time, so background threads get real time to work.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked before the deadline, so even a zero timeout checks once. An
            // interrupt counts as a timeout.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
