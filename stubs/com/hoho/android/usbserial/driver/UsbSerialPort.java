/*
 * Stand-in for the usb-serial-for-android driver library. The port stands in for the CAN adapter
 * in loopback: what is written comes back to read, so the adapter answers each service frame
 * with the same frame and data frames return as from the bus.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * The library's UsbSerialPort is an interface.
 */
public class UsbSerialPort {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final Object mLock = new Object();
    private byte[] mPending = new byte[0];
    private boolean mIsOpen = false;

    public void open(UsbDeviceConnection connection) throws IOException {
        synchronized (mLock) {
            if (mIsOpen) {
                throw new IOException("Already open");
            }
            mIsOpen = true;
            mPending = new byte[0];
        }
    }

    public void close() throws IOException {
        synchronized (mLock) {
            checkOpen();
            mIsOpen = false;
            mLock.notifyAll();
        }
    }

    /**
     * Settings are only checked for an open port, never applied.
     */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        synchronized (mLock) {
            checkOpen();
        }
    }

    public void write(byte[] src, int timeout) throws IOException {
        synchronized (mLock) {
            checkOpen();
            byte[] pending = Arrays.copyOf(mPending, mPending.length + src.length);
            System.arraycopy(src, 0, pending, mPending.length, src.length);
            mPending = pending;
            mLock.notifyAll();
        }
    }

    /**
     * Waits up to timeout ms when nothing is there; gives the count read.
     */
    public int read(byte[] dest, int timeout) throws IOException {
        synchronized (mLock) {
            checkOpen();
            if (mPending.length == 0) {
                try {
                    mLock.wait(timeout);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                checkOpen();
            }
            int count = Math.min(dest.length, mPending.length);
            System.arraycopy(mPending, 0, dest, 0, count);
            mPending = Arrays.copyOfRange(mPending, count, mPending.length);
            return count;
        }
    }

    /**
     * No write buffer exists here to purge.
     */
    public void purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException {
        synchronized (mLock) {
            checkOpen();
            if (purgeReadBuffers) {
                mPending = new byte[0];
            }
        }
    }

    private void checkOpen() throws IOException {
        if (!mIsOpen) {
            throw new IOException("Port is not open");
        }
    }
}
