/*
 * Stand-in for the ad network's load error.
 */
package com.google.android.gms.ads;

/**
 * Unlike the SDK's error, this one carries no domain.
 */
public class LoadAdError {

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
