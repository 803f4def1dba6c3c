/*
 * Abstract CAN channel. Subclasses implement start, stop and frame sending and keep mIsRunning up
 * to date. Each channel's extended-format flag and bit rate are stored in the default
 * SharedPreferences under keys ending in the channel index. mIndex must be set before a
 * CCanSettings is created, because its constructor loads the stored values right away.
 */
package com.landeza.canbusanalyzer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class CChannelCustom
{
    /**
     * A non-static inner class, so each settings object reads its owning channel's mIndex to build
     * its keys.
     */
    public class CCanSettings
    {
        private static final String KEY_PREF_IS_EXTENDED = "CanSettings.IsExtended";
        private static final String KEY_PREF_RATE_INDEX = "CanSettings.RateIndex";

        private static final int DEFAULT_RATE = 125;
        private boolean mIsExtended;
        private CCanBusInterface.CCanRate mRate;
        private void load()
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
            // The index suffix keeps channels apart. For channel 1 the keys are
            // "CanSettings.IsExtended1" and "CanSettings.RateIndex1".
            final String index = Integer.toString(mIndex);
            mIsExtended = pref.getBoolean(KEY_PREF_IS_EXTENDED + index, false);
            // save stores mRate.rate under this key, and that number is passed to getRateByIndex
            // here. When nothing is stored, DEFAULT_RATE (125) is used.
            int rateIndex = pref.getInt(KEY_PREF_RATE_INDEX + index, DEFAULT_RATE);
            CCanBusInterface canBusInterface = CCanBusInterface.getInstance();
            mRate = canBusInterface.getRateByIndex(rateIndex);
            // A stored value that the interface does not recognise falls back to the default
            // lookup.
            if (mRate == null)
                mRate = canBusInterface.getRateByIndex(DEFAULT_RATE);
        }

        public void save()
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);
            SharedPreferences.Editor editor = pref.edit();
            String index = Integer.toString(mIndex);
            editor.putBoolean(KEY_PREF_IS_EXTENDED + index, mIsExtended);
            editor.putInt(KEY_PREF_RATE_INDEX + index, mRate.rate);
            // commit writes synchronously, so the new settings are on disk when save returns.
            editor.commit();
        }

        public CCanSettings()
        {
            load();
        }

        public boolean isExtended()
        {
            return mIsExtended;
        }

        public void setIsExtended(boolean newExtended)
        {
            mIsExtended = newExtended;
        }

        public CCanBusInterface.CCanRate getRate()
        {
            return mRate;
        }

        public void setRate(CCanBusInterface.CCanRate newRate)
        {
            mRate = newRate;
        }
    }

    public abstract boolean start();
    public abstract void stop();
    /**
     * Settings changes take effect only when a subclass reads them, for example in start.
     */
    public abstract void sendFrame(CCanBusInterfaceCustom.CCanFrame frame);

    protected CCanSettings mCanSettings;
    protected int mIndex;
    protected boolean mIsRunning;

    public boolean isRunning()
    {
        return mIsRunning;
    }

    public CCanSettings getCanSettings() {
        return mCanSettings;
    }
}
