/*
 * Stand-in for the usb-serial-for-android driver library, which no registry here serves. It
 * gives a driver for each device the UsbManager lists; the port behind it is a loopback that
 * stands in for the CAN adapter.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    private static final UsbSerialProber sDefaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return sDefaultProber;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> result = new ArrayList<>();
        // No ID filter, unlike the real prober.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            result.add(new UsbSerialDriver(device));
        }
        return result;
    }
}
