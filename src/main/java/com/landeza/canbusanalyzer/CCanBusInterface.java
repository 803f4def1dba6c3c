package com.landeza.canbusanalyzer;

import java.util.ArrayList;

/**
 * The CAN rates the adapter runs at.
 */
public class CCanBusInterface extends CCanBusInterfaceCustom
{
    private static final int[] RATES = {10, 20, 50, 100, 125, 250, 500, 800, 1000};

    private static CCanBusInterface sCanBusInterface = null;
    private ArrayList<CCanRate> mRates = new ArrayList<>();

    /**
     * A CAN rate; rate is in kbit/s.
     */
    public static class CCanRate
    {
        public int rate;

        public CCanRate(int rate)
        {
            this.rate = rate;
        }

        /**
         * The bit rate in bit/s, as the set-rate frame sends it.
         */
        public int toInt()
        {
            return rate * 1000;
        }

        @Override
        public String toString()
        {
            return rate + " kbit/s";
        }
    }

    private CCanBusInterface()
    {
        for (int rate : RATES)
            mRates.add(new CCanRate(rate));
    }

    public static CCanBusInterface getInstance()
    {
        if (sCanBusInterface == null)
            sCanBusInterface = new CCanBusInterface();
        return sCanBusInterface;
    }

    public ArrayList<CCanRate> getRates()
    {
        return mRates;
    }

    /**
     * Finds the rate by its kbit/s number; null for an unknown one.
     */
    public CCanRate getRateByIndex(int rate)
    {
        for (CCanRate canRate : mRates)
            if (canRate.rate == rate)
                return canRate;
        return null;
    }
}
