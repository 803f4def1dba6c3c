/*
 * Declares only a callback for passing on log text.
 */
package com.landeza.canbusanalyzer;

public class CLogger {

	public interface IOnLogStr {
		void onLogStr(String str);
	}

}
