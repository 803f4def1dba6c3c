/*
 * Abstract contract for an ad view. It stores the context and an optional listener for init and
 * load results. A null listener means results go nowhere. Subclasses decide whether ads are active
 * and implement init, load and message display.
 */
package com.landeza.canbusanalyzer;

import android.content.Context;

public abstract class CAdsViewCustom
{
    public interface IAdsViewEventHandler
    {
        void onAdsInitSuccess();
        void onAdsLoadSuccess();
        void onAdsLoadFailed(int errorCode, String errorMessage);
    }

    protected Context mContext;
    protected IAdsViewEventHandler mEventHandler = null;

    public CAdsViewCustom(Context context)
    {
        mContext = context;
    }

    public void setEventHandler(IAdsViewEventHandler handler)
    {
        mEventHandler = handler;
    }

    public abstract boolean isActive();
    public abstract void init();
    public abstract void load();
    public abstract void showMessage();
}
