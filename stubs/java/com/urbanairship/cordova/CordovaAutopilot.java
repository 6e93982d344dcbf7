/*
 * Stand-in for the Urban Airship Cordova plugin's com.urbanairship.cordova.CordovaAutopilot: the
 * autopilot that the SDK calls once it has taken off. The app's autopilot extends it and calls
 * onAirshipReady through super; the stand-in only logs the take-off (the plugin's own settings
 * are not used by the app).
 */
package com.urbanairship.cordova;

import com.urbanairship.UAirship;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CordovaAutopilot {
	private static final Log log = LogFactory.getLog(CordovaAutopilot.class);

	public void onAirshipReady(final UAirship airship) {
		log.info("Airship ready: " + getClass().getName());
	}
}
