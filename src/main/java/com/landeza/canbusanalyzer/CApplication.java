package com.landeza.canbusanalyzer;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Sets the app-wide context, resources and app info before any screen starts, so a screen that
 * Android recreates on its own finds them set too.
 */
public class CApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        CGeneral.context = getApplicationContext();
        CGeneral.resources = getResources();
        CAppInfo.getInstance().init(PreferenceManager.getDefaultSharedPreferences(this));
    }
}
