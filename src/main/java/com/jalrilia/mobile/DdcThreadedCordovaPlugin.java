package com.jalrilia.mobile;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class DdcThreadedCordovaPlugin extends DdcCordovaPlugin {
	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		// Returns true at once while the action runs later on the Cordova thread pool. Cordova never
		// sees what executeInternal returns or throws, so they are answered here as Cordova would.
		final boolean success = true;

		this.getCordovaInterface().getThreadPool().submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					if (executeInternal(action, args, callbackContext)) {
						return true;
					}
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				} catch (Exception e) {
					callbackContext.error(e.getMessage());
				}
				return false;
			}
		});

		return success;
	}

	protected boolean executeInternal(final String action, final CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args, callbackContext);
	}
}
