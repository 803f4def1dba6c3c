/*
 * Base class for USB CAN adapters. It keeps the context, the USB manager, an on/off state flag and
 * a checking flag, and reports its progress as broadcast intents. Every broadcast goes through the
 * global CGeneral.context rather than the context given to init, so logging and notifications also
 * work before init runs. Subclasses set mStateOn and mIsChecking themselves and then call the
 * notify methods. Toasts appear only after init has stored a context.
 */
package com.landeza.canbusanalyzer;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

public abstract class CAdapterCustom
{
    /**
     * Action strings for the broadcast intents. Receivers must register for these exact values to
     * get adapter events.
     */
    public static final String ACTION_STATE_CHANGED = "CAdapter.STATE_CHANGED";
    public static final String ACTION_START_COMPLETE = "CAdapter.START_COMPLETE";
    public static final String ACTION_CHECKING_COMPLETE = "CAdapter.CHECKING_COMPLETE";
    public static final String ACTION_LOG_STR = "CAdapter.LOG_STR";
    public static final String ACTION_USB_PERMISSION = "CAdapter.USB_PERMISSION";

    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_LOG_STR = "logstr";

    protected Context mContext = null;
    protected boolean mStateOn = false;
    protected boolean mIsChecking = false;
    protected UsbManager mUsbManager;
    protected IOnCanBusEvent mCanBusEventHandler = null;

    /**
     * Call this before anything that needs mUsbManager. If the USB service is missing, the error
     * is only logged, so mUsbManager stays null and callers must allow for that.
     */
    public void init(Context context)
    {
        mContext = context;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null)
            logStr("ERROR! USB_SERVICE not supported");
    }

    /**
     * Uses CGeneral.context, not mContext, so log lines can be sent even if init was never called.
     */
    protected void logStr(String str)
    {
        Intent intent = new Intent(ACTION_LOG_STR);
        intent.putExtra(EXTRA_LOG_STR, str);
        CGeneral.context.sendBroadcast(intent);
    }

    public abstract int getChannelCount();

    public boolean isStateOn()
    {
        return mStateOn;
    }

    public boolean isChecking()
    {
        return mIsChecking;
    }

    /**
     * The broadcast has no extras. Receivers read the new state back through isStateOn.
     */
    protected void notifyStateChanged()
    {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        CGeneral.context.sendBroadcast(intent);
    }

    /**
     * The outcome and its text travel as the EXTRA_RESULT boolean and the EXTRA_MESSAGE string.
     */
    protected void notifyStartComplete(boolean result, String message)
    {
        Intent intent = new Intent(ACTION_START_COMPLETE);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_MESSAGE, message);
        CGeneral.context.sendBroadcast(intent);
    }

    protected void showMessage(int resource)
    {
        // Before init, mContext is null and the message is silently dropped.
        if (mContext != null)
            Toast.makeText(mContext, resource, Toast.LENGTH_SHORT).show();
    }

    protected String getUsbDeviceName(UsbDevice usbDevice)
    {
        String result;
        // getProductName needs API 21. Older devices get a fixed generic label instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            result = usbDevice.getProductName();
        else
            result = "USB-to-Serial";
         return result;
    }

    public void setCanBusEventHandler(IOnCanBusEvent handler)
    {
        mCanBusEventHandler = handler;
    }

    public interface IOnStateChanged
    {
        void onStateChanged(boolean newState);
    }

    /**
     * Lets a subclass pass each received request frame to a listener, together with its channel
     * index and whether the frame uses the standard format.
     */
    public interface IOnCanBusEvent
    {
        void onRequestFrameIsGot(int channelIndex, int requestID, boolean isStandard);
    }
}
