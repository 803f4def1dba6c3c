/*
 * Process-wide singleton that holds the paid flag and a persistent per-install numeric id, both
 * kept in the SharedPreferences given to init. init must run before the setters are used, because
 * they write through mPref. Static helpers build labelled device, Android and app version strings.
 */
package com.landeza.canbusanalyzer;

import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

public class CAppInfo
{
    public static final String APP_PREF_IS_PAID = "app_is_paid";
    public static final String APP_PREF_APP_ID = "app_app_id";
    private static CAppInfo sAppInfo = null;
    private static final boolean DEFAULT_IS_PAID = false;
    private boolean mIsPaid = DEFAULT_IS_PAID;
    private int mAppId = 0;
    private SharedPreferences mPref;

    private CAppInfo() { }

    /**
     * The instance is created on first use and reused after that, so every caller shares the same
     * flag and id.
     */
    public static CAppInfo getInstance()
    {
        if (sAppInfo == null)
            sAppInfo = new CAppInfo();
        return sAppInfo;
    }

    public void init(SharedPreferences pref)
    {
        mPref = pref;
        mIsPaid = mPref.getBoolean(APP_PREF_IS_PAID, DEFAULT_IS_PAID);
        // On first run no id is stored, so a new one is generated and saved right away. On later
        // runs the saved id is read, and the fallback default is not used because the key exists.
        if (mPref.contains(APP_PREF_APP_ID))
            mAppId = mPref.getInt(APP_PREF_APP_ID, 0x30BEDA03);
        else
            setAppId(generateAppId());
    }

    public boolean isPaid()
    {
        return mIsPaid;
    }

    /**
     * The flag can only be turned on. apply saves it asynchronously, while the in-memory value
     * changes at once.
     */
    public void setIsPaid()
    {
        SharedPreferences.Editor editor = mPref.edit();
        mIsPaid = true;
        editor.putBoolean(APP_PREF_IS_PAID, mIsPaid);
        editor.apply();
    }

    public int getAppId()
    {
        return mAppId;
    }

    public void setAppId(int appId)
    {
        mAppId = appId;
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(APP_PREF_APP_ID, mAppId);
        editor.apply();
    }

    /**
     * Hashes a random UUID with SHA-256 and builds the id from the first four digest bytes through
     * CTools.getDWordFromBytes. If the digest throws, the preset constant is returned.
     */
    private static int generateAppId()
    {
        String uuid = UUID.randomUUID().toString();
        int result = 0x10BEDA01;
        try
        {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(uuid.getBytes());
            // A SHA-256 digest is 32 bytes long, so this check passes whenever the digest
            // succeeds.
            if (bytes.length >= 4)
            result = CTools.getDWordFromBytes(bytes, 0);
        } catch (Exception e){;}
        return result;
    }

    public static String getModelName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker's name. Manufacturer "X" with model "X 10" stays "X 10",
        // while model "10" becomes "X 10". The comparison is case-sensitive.
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        return "Device name: " + model;
    }

    public static String getAndroidVersion()
    {
        String version = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;
        // For example, SDK 30 with release "11" gives "Android version: 30 (11)".
        return "Android version: " + sdk + " (" + version + ")";
    }

    public static String getApplicationVersion()
    {
        return "Application version: " + BuildConfig.VERSION_NAME;
    }
}
