/*
 * Applies a screen orientation chosen in the app's default shared preferences; every activity
 * derived from this class gets it in onCreate.
 */
package com.landeza.canbusanalyzer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class BaseActivity extends Activity {
   public void setScreenOrientation() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String scrOrientation = prefs.getString(CAppSettings.KEY_PREF_SCREEN_ORIENTATION, "");
    	int orientation;
    	
    	switch (scrOrientation){
    		case CAppSettings.VALUE_SCREEN_ORIENTATION_PORTRAIT:orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;break;
    		case CAppSettings.VALUE_SCREEN_ORIENTATION_LANDSCAPE:orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;break;
    		case CAppSettings.VALUE_SCREEN_ORIENTATION_SENSOR:orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;break;		
    			
    		// An unset preference (stored default "") or any unmatched value falls back to sensor
    		// portrait.
    		default:orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;break;		
    	}
    	// A failed orientation request is only logged, so the activity still starts.
    	try {
    	setRequestedOrientation(orientation);}
    	catch (Exception ex){
    		Log.d(CGeneral.APP_TAG,ex.getMessage());
    	}
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenOrientation();
	}
}
