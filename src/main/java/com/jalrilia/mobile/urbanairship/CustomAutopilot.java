/*
 * Hooks into the push SDK's ready callback. Once the base Cordova autopilot has done its own
 * setup, it installs CustomNotificationFactory, so pushes are shown as grouped notifications with
 * a quiet period.
 */
package com.jalrilia.mobile.urbanairship;

import com.urbanairship.UAirship;
import com.urbanairship.cordova.CordovaAutopilot;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom Urban Airship Autopilot
 *
 */
public class CustomAutopilot extends CordovaAutopilot {

    private static final Log log = LogFactory.getLog(CustomAutopilot.class);

    @Override
    public void onAirshipReady(UAirship airship) {
        super.onAirshipReady(airship);

        // Custom notification factory
        log.info("Using custom notification factory");
        airship.getPushManager().setNotificationFactory(
                new CustomNotificationFactory(UAirship.getApplicationContext()));

    }

}
