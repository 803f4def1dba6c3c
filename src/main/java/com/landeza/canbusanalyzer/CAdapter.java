/*
 * Drives a single-channel USB-to-serial CAN adapter through one shared instance. check() starts a
 * worker that takes the first serial driver found, obtains USB permission, opens the port and
 * handshakes with an init packet; success turns the adapter state on. A background read thread
 * feeds received bytes to CRobotellPacketParser, whose callbacks store data frames in the shared
 * table and trace and release waits for service replies through CWaitFrameEvent. CChannel.start()
 * sends the bit rate and then drains a queue of outgoing frames; detaching the device or a failed
 * open tears the threads down and closes the port.
 */
package com.landeza.canbusanalyzer;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CAdapter extends CAdapterCustom implements CRobotellPacketParser.IOnFrameGotHandler {

    public static final int VENDOR_ID = 0x04d8;
    /**
     * checkProductId accepts any of these three product IDs.
     */
    public static final int[] PRODUCT_ID = new int[]{0x52, 0x53, 0x5f};
    public static final int CAN_CHANNEL_1 = 0, CAN_CHANNEL_2 = 1;
    public static final int USB_SEND_MAX_TIMEOUT = 1000;

    private static CAdapter sAdapter;
    private CDatHolder mDatHolder = CDatHolder.getInstance();
    private CDatHolder.CDatTable mDatTable = mDatHolder.getTable(CAN_CHANNEL_1);
    private CDatHolder.CDatTrace mDatTrace = mDatHolder.getTrace(CAN_CHANNEL_1);
    private static final int COM_PORT_RATE = 115200;
    private static final int COM_PORT_PARITY = UsbSerialPort.PARITY_NONE;
    private CCanBusInterface mCanBusInterface = CCanBusInterface.getInstance();
    private  UsbDevice mDevice;
    private CAdapterCheckingThread mCheckingThread;

    public final static boolean GARBAGE_LOGGER_ENABLED = true;
    protected CGarbageLogger mGarbageLogger;

    UsbSerialPort mPort;
    private CChannel mChannel = new CChannel(CAN_CHANNEL_1);
    protected static final int CHANNEL_LOG_LEVEL_NONE = -1;
    protected static final int CHANNEL_LOG_LEVEL_GENERAL = 0;
    protected static final int CHANNEL_LOG_LEVEL_DATA = 1;
    /**
     * A channel message is broadcast only when its level is at most this value, so the default
     * DATA level passes general and data messages and drops level 2.
     */
    protected static int mChannelLogLevel = CHANNEL_LOG_LEVEL_DATA;
    protected int mFrameCounter;
    protected int mByteCounter;
    protected int mCsErrorCounter;
    /**
     * The parser calls back into this adapter through IOnFrameGotHandler and keeps its own
     * checksum-error and escape counters.
     */
    protected CRobotellPacketParser mPacketParser = new CRobotellPacketParser();


    protected void resetCounters() {
        mFrameCounter = 0;
        mByteCounter = 0;
        mCsErrorCounter = 0;
    }

    /**
     * Writes the counters and an estimate of lost bytes to the log, then dumps the garbage log.
     */
    protected void logCounters() {
        int df;

        int frame_counter = mFrameCounter;
        int bytes_counter = mByteCounter;
        int cs_error_counter = mPacketParser.getCsErrorCounter();
        int escape_counter = mPacketParser.getEscapeCounter();

        logStr("FrameCounter: " + Integer.toString(frame_counter));
        logStr("ByteCounter: " + Integer.toString(bytes_counter));
        logStr("EscapeCounter: " + Integer.toString(escape_counter));
        logStr("CsErrorCounter: " + Integer.toString(cs_error_counter));



        // The estimate takes 21 bytes per frame, plus one, and subtracts escapes; for example 2200
        // bytes, 100 frames and 10 escapes give 2200 - 101*21 - 10 = 69, logged as 3.14%.
        df = (bytes_counter - (mFrameCounter + 1) * 21) - escape_counter;
        logStr(String.format("Estimated lost bytes %d %.2f%%", df, (double) (df * 100) / (double) bytes_counter));
        logGarbage();


    }

    /**
     * Logs each garbage entry in order with its index.
     */
    protected void logGarbage() {
        int count = mGarbageLogger.getCount();
        logStr("Garbage: count " + Integer.toString(count));
        for (int i=0; i < count; i++) {
            logStr(String.format("#%d %s", i, mGarbageLogger.getLogStr(i)));
        }
    }

    public boolean isRunning() {
        return mChannel.isRunning();
    }

    /**
     * Only one channel exists, so the same CChannel is returned for every index.
     */
    public CChannel getChannel(int index) {
        return mChannel;
    }

    /**
     * The parser callback, the shared garbage logger and the wait event are set up here, before
     * any packet can be sent or parsed.
     */
    private CAdapter() {
        mPacketParser.setOnFrameGotEvent(this);
        mGarbageLogger = new CGarbageLogger();
        mPacketParser.setGarbageLogger(mGarbageLogger);
        mEventServiceFrameGot = new CWaitFrameEvent();
    }


    /**
     * Created on the first call and reused by every later call.
     */
    public static CAdapter getInstance() {
        if (sAdapter == null)
            sAdapter = new CAdapter();
        return sAdapter;
    }

    /**
     * The wait is armed before the write, so a reply that arrives right after it still matches;
     * data packets, or calls with false, leave the wait untouched. Write errors are logged and
     * swallowed.
     */
    protected void sendPacket(CRobotellPacket.CPacketCustom packet, boolean wait_for_frame_answer ) {
        if ((wait_for_frame_answer) && packet.mIsService) {
            mEventServiceFrameGot.setFrameId(packet.getId());
        }

        try {
            mPort.write(packet.getData(), 10);
        } catch (Exception ex) {
            logStr(ex.getMessage());
        }
    }

    public void test() {
        logStr("CAdaper. Test");
    }


    /**
     * Handles USB broadcasts for detach, attach and the permission answer.
     */
    public void processReceiveIntent(Intent intent) {
        final String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            logStr("USB device detached");
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Only the device this adapter opened turns the state off; other detached devices are
            // just logged.
            if (mStateOn && device.equals(mDevice)) {
                logStr("CanBusAdapter was detached");
                setStateOn(false);
            }
        }
        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            logStr("USB device attached");
            // An attach starts a new check only while the adapter is off.
            if (!mStateOn) {
                check();
            }

        }
        else if (ACTION_USB_PERMISSION.equals(action)) {
            logStr("Usb permission answer is got");
            boolean permissionIsGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permissionIsGranted){
                logStr("Permissions is granted");
            }
            else {
                logStr("Permissions is not granted");
            }
            // Hands the answer to the worker waiting in getPermission; with no worker the answer
            // is only logged.
            if (mCheckingThread != null) {
                mCheckingThread.setPermission(permissionIsGranted);
            }
        }
    }

    @Override
    public int getChannelCount(){
        return 1;
    }

    private boolean checkProductId(int productId) {
        for (int id : PRODUCT_ID)
            if (id == productId) {
                return true;
            }
        return false;
    }

    /**
     * Opens the first port of the driver at 115200 baud, 8 data bits, 1 stop bit, no parity;
     * returns false without starting the read thread when the device cannot be opened.
     */
    private boolean openPort(UsbSerialDriver driver) {
        UsbDeviceConnection connection = mUsbManager.openDevice(driver.getDevice());
        boolean result = true;
        if (connection == null) {
            return false;
        }

        mPort = driver.getPorts().get(0); // Most devices have just one port (port 0)

        try {
            mPort.open(connection);

            mPort.setParameters(COM_PORT_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, COM_PORT_PARITY);
        } catch (Exception e) {
            logStr(e.getMessage());
            result = false;
        }
        // The read thread starts even when open or setParameters failed, so closePort always has a
        // thread to stop; after a failure the port is closed again at once.
        mChannel.startReadThread();
        if (!result) {
            closePort();
        }
        return result;

    }

    /**
     * Stops the channel and its send thread first, then the read thread, and only then closes the
     * port; close errors are ignored.
     */
    private void closePort() {
        mChannel.stop();
        mChannel.stopReadThread();
        try {
            mPort.close();
        } catch (Exception ex) {
        }
    }

    
    /**
     * Drops bytes still held in both hardware buffers, so leftovers are not parsed in place of the
     * awaited reply; failures are only logged.
     */
    protected void purgePortBuffers() {
        try {
            mPort.purgeHwBuffers(true, true);
        }
        catch (Exception ex) {
            Log.d(CGeneral.APP_TAG,ex.getMessage());
        }
            
    } 


    /**
     * Each call starts a new worker; mIsChecking stays true until that worker's check returns.
     */
    public void check(){
        mIsChecking = true;
        mCheckingThread = new CAdapterCheckingThread();
        mCheckingThread.start();
    }

    private class CAdapterCheckingThread extends Thread {

        private String mMessage;
        private boolean mResult;
        private Object mPermissionEvent = new Object();
        private boolean mPermissionIsGranted = false;

        @Override
        public void run() {
            // The result is broadcast before the state turns on, so listeners get the checking
            // result before the state change notice.
            mResult = check();
            mIsChecking = false;
            sendResult();

            if (mResult) {
                setStateOn(true);
            }
        }

        /**
         * Each failed step sets mMessage and returns false; on success the port stays open and
         * mMessage stays null.
         */
        private boolean check(){
            final List<UsbSerialDriver> allDrivers =
                    UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
            if (allDrivers.isEmpty()) {
                mMessage = "None USB-to-Serial device is found";
                return false;
            }

            // The first driver found is taken, whatever its vendor or product ID.
            UsbSerialDriver driver = allDrivers.get(0);
            UsbDevice device = driver.getDevice();
            mDevice = device;

            if (!mUsbManager.hasPermission(mDevice)) {
                logStr("No permission for device " + getUsbDeviceName(device));
                if (!getPermission(device)) {
                    mMessage = "The permission for device " + getUsbDeviceName(device) + " is not got";
                    return false;
                }

            }

            if (!openPort(driver)) {
                mMessage = "Port opening is failed";
                return false;
            }

            if (!sendInitFrame()) {
                mMessage = "No answer for init frame";
                closePort();
                return false;
            }

            return true;
        }

        /**
         * Needs a context to build the permission intent; the answer arrives as an
         * ACTION_USB_PERMISSION broadcast that processReceiveIntent forwards to setPermission.
         */
        private boolean getPermission(UsbDevice device) {
        	if (mContext == null) {
        		logStr("Can't request permission. No context");
        		return false;
        	}

            PendingIntent permissionIntent;
            // From Android 12 a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
            // there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                        ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
			}
            else {
             permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                    ACTION_USB_PERMISSION), 0);
            }
            mUsbManager.requestPermission(mDevice, permissionIntent);

            // Wait for the permission answer delivered through setPermission()
            synchronized (mPermissionEvent) {
                try {
                    // Waits at most 30 seconds; on timeout the flag keeps its last value, false
                    // unless an answer was stored.
                    mPermissionEvent.wait(30000);
                }
                catch (Exception ex) {
                }

            }
            return mPermissionIsGranted;
        }

        /**
         * Stores the answer before notifying, so the waiting getPermission reads it as soon as it
         * wakes.
         */
        public void setPermission(boolean permissionIsGranted) {
            mPermissionIsGranted = permissionIsGranted;
            synchronized (mPermissionEvent) {
                mPermissionEvent.notify();

            }
        }

        private void sendResult() {
            Intent intent = new Intent(ACTION_CHECKING_COMPLETE);
            intent.putExtra(EXTRA_RESULT, mResult);
            intent.putExtra(EXTRA_MESSAGE, mMessage);
            CGeneral.context.sendBroadcast(intent);
        }

        /**
         * The channel is made active only for the handshake so the read thread feeds bytes to the
         * parser; up to 3 tries of 400 ms each, about 1.2 s at most, then it is made inactive
         * again.
         */
        private boolean sendInitFrame(){
            CAdapter.this.mChannel.setActive(true);

            boolean result = false;

            CAdapter.this.purgePortBuffers();

            CRobotellPacket.CPacketInit packetInit = new CRobotellPacket.CPacketInit();

            for (int i=0; i<3; i++) {
                CAdapter.this.sendPacket(packetInit, true);
                result = CAdapter.this.mEventServiceFrameGot.waitFrame(400);
                if (result) {
                    break;
                }
                else {
                    logStr("No answer for init frame. Shot #" + Integer.toString(i+1) +
                            ", ts " +Long.toString(SystemClock.elapsedRealtime()));
                }
            }

            CAdapter.this.mChannel.setActive(false);

            return result;
        }
    }

    /**
     * Ignores repeated values, so the port is closed and listeners notified only on a real change.
     */
    private void setStateOn(boolean value) {
        if (mStateOn == value)
            return;
        mStateOn = value;
        if (!mStateOn) {
            closePort();
        }
        notifyStateChanged();
    }


    /**
     * The single CAN channel: sendFrame queues frames from any thread, CStartAndSendThread sets
     * the rate and sends them, and CReadThread parses incoming bytes while the channel is active.
     */
    public class CChannel extends CChannelCustom {

        private CReadThread mReadThread;
        private CStartAndSendThread mStartAndSendThread;
        protected long mStartTime;
        private boolean mIsActive;

        private byte[] mGetBuf;
        private byte[] mSendBuf;

        /**
         * ConcurrentLinkedQueue lets callers of sendFrame add frames while the send thread polls.
         */
        protected Queue<CCanBusInterfaceCustom.CCanFrame> mSendQueue;

        protected CChannel(int index) {
            mIsActive = false;
            mIndex = index;
            mIsRunning = false;
            mGetBuf = new byte[64];
            mSendBuf = new byte[64];
            mCanSettings = new CCanSettings();
            mSendQueue = new ConcurrentLinkedQueue<CCanBusInterfaceCustom.CCanFrame>();
        }

        protected void setActive(boolean value) {
            mIsActive = value;
        }

        protected boolean isActive() {
            return mIsActive;
        }

        private void clearSendBuf() {
            for (int i=0; i<mSendBuf.length; i++)
                mSendBuf[i] = 0;
        }

        /**
         * Writes the first length bytes of buf with the given timeout, 0 meaning 1000 ms, and
         * returns length on success or 0 on failure.
         */
        private int sendData(byte[] buf, int length, int timeout) {
            boolean result = true;

            if (timeout == 0) {
                timeout = 1000;
            }

            byte[] data_to_send = new byte[length];
            System.arraycopy(buf, 0, data_to_send, 0, length);
            try {
                mPort.write(data_to_send, timeout);
            }
            catch (Exception ex) {
                logStrChannel("Data sending is failed. Len = " + Integer.toString(length),CHANNEL_LOG_LEVEL_DATA);
                logStrChannel(ex.getMessage(),CHANNEL_LOG_LEVEL_DATA);
                result = false;
            }
            String status;
            if ((mChannelLogLevel >= CHANNEL_LOG_LEVEL_DATA) && (result)) {
                status = "SendData ";
                // At most 64 bytes are logged, in hex, with a line break before bytes 0, 16, 32
                // and 48 and a double space before bytes 8, 24, 40 and 56.
                for (int i=0; i<Math.min(length,64); i++) {
                    if ((i % 8) == 0) {
                        if ((i % 16) == 0)
                            status += "\n";
                        else
                            status += "  ";
                    }
                    status = status + YarConverter.ByteToHex(buf[i]) + " ";
                }
                logStrChannel(status,CHANNEL_LOG_LEVEL_DATA);
            }

            if (!result)
                return 0;
            else
                return length;
        }

        /**
         * Read errors are swallowed and count as 0 bytes; every byte read is added to the
         * adapter's byte counter.
         */
        private int getData(byte[] buf, int length) {
            int result = 0;
            try {
                // UsbSerialPort.read takes its second argument as a timeout in milliseconds and
                // fills up to the buffer's length.
                result = mPort.read(buf, length);
                CAdapter.this.mByteCounter += result;
                }
            catch (Exception ex) {
            }
            return result;
        }

        @Override
        public void sendFrame(CCanBusInterfaceCustom.CCanFrame frame) {
            mSendQueue.add(frame);
        }

        /**
         * Broadcasts the message, prefixed with the 1-based channel number, when level is within
         * mChannelLogLevel.
         */
        private void logStrChannel(String s, int level) {
            boolean need = false;
            if (level <= mChannelLogLevel)
                need = true;

            if (need) {
                s = "Channel" + Integer.toString(mIndex + 1) + ": " + s;
                Intent intent = new Intent(ACTION_LOG_STR);
                intent.putExtra(EXTRA_LOG_STR, s);
                CGeneral.context.sendBroadcast(intent);
            }
        }

        protected void startReadThread() {
            logStrChannel("startReadThread",CHANNEL_LOG_LEVEL_GENERAL);
            mReadThread = new CReadThread();
            mReadThread.start();

        }

        /**
         * Asks the read thread to finish and waits up to one second for it.
         */
        protected void stopReadThread() {
            logStrChannel("stopReadThread",CHANNEL_LOG_LEVEL_GENERAL);
            mReadThread.finish();
            try {
                mReadThread.join(1000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        protected void stopSendThread() {
            if (mStartAndSendThread != null) {
                mStartAndSendThread.finish();
                try {
                    mStartAndSendThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Resets counters, the garbage log and the start time, activates the channel and launches
         * the send thread; it returns true at once, and the real outcome arrives through
         * notifyStartComplete.
         */
        @Override
        public boolean start(){
            logStrChannel("start",CHANNEL_LOG_LEVEL_GENERAL);
            logStrChannel("rate " + this.mCanSettings.getRate().toString(),CHANNEL_LOG_LEVEL_GENERAL);

            CAdapter.this.resetCounters();
            mGarbageLogger.clear();
            mStartTime = SystemClock.elapsedRealtime();
            mPacketParser.fixStartTimeStamp();
            mIsActive = true;
            setActive(true);

            mStartAndSendThread = new CStartAndSendThread();
            mStartAndSendThread.setRate(this.mCanSettings.getRate().toInt());
            mStartAndSendThread.start();
            return true;
        }

        @Override
        public void stop() {
            logStrChannel("stop",CHANNEL_LOG_LEVEL_GENERAL);
            setActive(false);

            stopSendThread();


                if (mIsRunning) {
                    mIsRunning = false;
                }
        }


        /**
         * finish() only sets a flag; the run loops poll it and leave on their next pass.
         */
        private class CCommonThread extends Thread {
            protected boolean mIsFinish = false;

            public void finish() {
                mIsFinish = true;
            }
        }

        private class CStartAndSendThread extends CCommonThread {
            private boolean mResult;
            private String mMessage;
            private int mRate;

            public void setRate(int rate) {
                mRate = rate;
            }
            private boolean makePrepare() {
                if (!sendSetRateFrame()) {
                    mMessage = "No answer for set rate frame";
                    return false;
                }
                return true;
            }


            /**
             * Up to 3 tries of 500 ms each; buffers are purged once before the first try.
             */
            private boolean sendSetRateFrame(){
                final int MAX_SHOT_COUNT = 3;
                final int FRAME_ANSWER_WAITING_INTERVAL_MS = 500;

                boolean result = false;
                CRobotellPacket.CPacketSetRate packetSetRate = new CRobotellPacket.CPacketSetRate(mRate);

                CAdapter.this.purgePortBuffers();

                for (int i=0; i<MAX_SHOT_COUNT; i++) {
                    CAdapter.this.sendPacket(packetSetRate, true);
                    result = CAdapter.this.mEventServiceFrameGot.waitFrame(FRAME_ANSWER_WAITING_INTERVAL_MS);
                    if (result) {
                        break;
                    }
                    else {
                        CAdapter.this.logStr("No answer for setRate frame. Shot #" + Integer.toString(i+1) + ", ts " +
                                Long.toString(SystemClock.elapsedRealtime()));
                    }
                }


                return result;
            }

            /**
             * Timestamps count from channel start, elapsed milliseconds times 10: a frame sent
             * 1234 ms after start gets 12340. The trace marks it as sent (true).
             */
            private void sendDataFrame(CCanBusInterfaceCustom.CCanFrame frame) {
                CRobotellPacket.CPacketFrame packetFrame = new CRobotellPacket.CPacketFrame(frame);
                CAdapter.this.sendPacket(packetFrame, false);
                frame.TimeStamp = (int) ((SystemClock.elapsedRealtime() - mStartTime)) * 10;
                mDatTrace.add(frame, true);
            }

            @Override
            public void run() {
                // mIsRunning follows the rate answer, so received data frames are stored only
                // after the rate was accepted.
                mResult = makePrepare();
                mIsRunning = mResult;
                sendResult();

                if (!mResult) {
                    setActive(false);
                    return;
                }

                // Polls the queue without sleeping until finish() is called; frames still queued
                // at that point stay unsent.
                while (!mIsFinish) {
                    if (!mSendQueue.isEmpty()) {
                        CCanBusInterfaceCustom.CCanFrame frame = mSendQueue.poll();
                        sendDataFrame(frame);
                    }
                }

            }

            private void sendResult() {
                notifyStartComplete(mResult, mMessage);
            }
        }



        private class CReadThread extends CCommonThread {
            private int mLogCnt = 0;
            private String mLogStr = "";
            private static final boolean LOG_ENABLE = false;


            @Override
            public void run() {
                super.run();
                logStrChannel("ReadThread start",CHANNEL_LOG_LEVEL_GENERAL);

                // Runs at priority 8, above normal threads, so incoming bytes are drained quickly.
                setPriority(MAX_PRIORITY - 2);
                int size;
                byte[] buf = new byte[128];

                while (!mIsFinish) {
                    // Each call waits up to 5 ms for bytes; bytes read while the channel is
                    // inactive are discarded.
                    size = CAdapter.this.mChannel.getData(buf, 5);
                    if (isActive())
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                boolean item_is_ready = mPacketParser.putByte(buf[i]);
                                putByteToLog(buf[i]);
                                if (item_is_ready)
                                    printLog();
                            }
                        }
                    // Flushes the hex log once it holds 42 bytes, even when no frame is complete.
                    if (mLogCnt >= 42) {
                        printLog();
                    }
                }
                logStrChannel("ReadThread finish",CHANNEL_LOG_LEVEL_GENERAL);
            }

            /**
             * Does nothing while LOG_ENABLE is false; otherwise sends the collected hex at level 2
             * and starts a new line.
             */
            private void printLog() {
                if (LOG_ENABLE) {
                    if (mLogCnt > 0) {
                        mLogStr += "\n";
                        logStrChannel("Data received " + mLogStr,2  );
                    }
                    mLogCnt = 0;
                    mLogStr = "";
                }
            }

            /**
             * Does nothing while LOG_ENABLE is false; otherwise appends the byte in hex,
             * separating groups of 8 with a double space and flushing at 42 bytes.
             */
            private void putByteToLog(byte b) {
                if (LOG_ENABLE) {
                    if (mLogCnt >= 42){
                        printLog();
                    }

                    if (mLogCnt == 0){
                        mLogStr = YarConverter.ByteToHex(b);
                    }
                    else if ((mLogCnt % 8) != 0)
                        mLogStr = mLogStr + " " + YarConverter.ByteToHex(b);
                    else if ((mLogCnt % 16) != 0)
                        mLogStr = mLogStr + "  " + YarConverter.ByteToHex(b);
                    else
                        mLogStr = mLogStr + " " + YarConverter.ByteToHex(b);
                    mLogCnt++;
                }
            }
        }
    }


    /**
     * Releases a pending waitFrame only when the reply ID matches the armed packet's ID.
     */
    @Override
    public void OnServiceFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
        mEventServiceFrameGot.checkFrameId(frame.ID);
    }

    /**
     * Data frames are counted and stored only while the channel runs; remote request frames are
     * also passed on to the event handler.
     */
    @Override
    public void OnDataFrameGot(CCanBusInterfaceCustom.CCanFrame frame) {
        if (mChannel.isRunning()) {
            mFrameCounter++;
            mDatTable.add(frame);
            mDatTrace.add(frame, false);
            if ((frame.RTR) && (mCanBusEventHandler != null)) {
                mCanBusEventHandler.onRequestFrameIsGot(CAN_CHANNEL_1, frame.ID, frame.isStandard);
            }
        }
    }


    /**
     * One-shot wait for a service reply: setFrameId arms it, checkFrameId from the read thread
     * signals a matching ID, and waitFrame blocks the sender until a signal or the timeout.
     */
    public class CWaitFrameEvent {
        private int mFrameId;
        private boolean mIsWaited = false;
        private boolean mIsFrameGot = false;

        public CWaitFrameEvent() {

        }

        public void setFrameId(int frame_id) {
            mFrameId = frame_id;
            mIsFrameGot = false;
            mIsWaited = true;
        }


        public synchronized void checkFrameId(int frame_id){
            if ((mIsWaited) && (frame_id == mFrameId)){
                mIsFrameGot = true;
                notify();
            }
        }

        /**
         * Returns whether the reply came and disarms, so later matching IDs are ignored until the
         * next setFrameId.
         */
        public synchronized boolean waitFrame(int interval_ms){
            try {
                wait(interval_ms);
            }
            catch (Exception ex) {
            }
            mIsWaited = false;
            return mIsFrameGot;
        }



    }

    protected CWaitFrameEvent mEventServiceFrameGot;

    /**
     * Always returns false at once without waiting.
     */
    public boolean waitServiceFrame(int interval_ms){
        return false;
    }

}
