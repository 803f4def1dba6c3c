/*
 * Shows a banner ad, but only when the app is not marked as paid. init finds the ad and message
 * views, attaches the load listener and starts the Mobile Ads SDK on a worker thread. That thread
 * then reports onAdsInitSuccess, and the receiver is expected to call load next. Load outcomes
 * arrive through the listener and are passed on to the optional event handler. load and
 * showMessage dereference views found in init, so init must run first and must find the views.
 */
package com.landeza.canbusanalyzer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class CAdsView extends CAdsViewCustom
{
    private AdView mView;
    private TextView mTvMessage;

    public CAdsView(Context context)
    {
        super(context);
    }

    @Override
    public boolean isActive()
    {
        // Reads the shared CAppInfo flag, so CAppInfo.init must have run for this to reflect the
        // stored purchase state.
        return !CAppInfo.getInstance().isPaid();
    }

    @Override
    public void init()
    {
        Activity activity =  (Activity)mContext;
        mView = activity.findViewById(R.id.adView);
        // With no ad view in the layout, this returns before the listener, the message view and
        // the init thread are set up. No init callback follows, and mView stays null.
        if (mView == null) {

            Log.d(CGeneral.APP_TAG, "CAdsView. View is not found");
            return;
        }
        mView.setAdListener(mAdListener);
        mTvMessage = activity.findViewById(R.id.tvAdsMessage);
        // The SDK is initialized off the calling thread. onAdsInitSuccess is therefore delivered
        // on that worker thread, not on the UI thread.
        new CLoadAdsThread().start();
    }

    @Override
    public void load()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        mView.loadAd(adRequest);
    }

    @Override
    public void showMessage()
    {
        mTvMessage.setVisibility(View.VISIBLE);
    }

    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The handler is optional. With none set, load results are ignored.
            if (mEventHandler != null)
                mEventHandler.onAdsLoadSuccess();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            if (mEventHandler != null)
                mEventHandler.onAdsLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
        }

        private String getErrStr(int errCode) {
            String result;
            switch (errCode) {
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    result = "ERROR_CODE_NETWORK_ERROR";
                    break;
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    result = "ERROR_CODE_INTERNAL_ERROR";
                    break;
                default:
                    result = "";
                    break;
            }
            return result;
        }
    };

    private class CLoadAdsThread extends Thread
    {
        @Override
        public void run()
        {
            MobileAds.initialize(mContext);
            // Runs right after initialize returns, on this worker thread.
            if (mEventHandler != null)
                mEventHandler.onAdsInitSuccess();
        }
    }
}
