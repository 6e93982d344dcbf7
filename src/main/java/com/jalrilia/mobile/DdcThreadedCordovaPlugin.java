package com.jalrilia.mobile;

import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;

public class DdcThreadedCordovaPlugin extends DdcCordovaPlugin {
	@Override
	public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext)
			throws JSONException {
		// Returns true at once while the action runs later on the Cordova thread pool. Results and
		// errors must go through callbackContext, because Cordova never sees what executeInternal
		// returns.
		final boolean success = true;

		this.getCordovaInterface().getThreadPool().submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return executeInternal(action, args, callbackContext);
			}
		});

		return success;
	}

	protected boolean executeInternal(final String action, final CordovaArgs args,
			final CallbackContext callbackContext) throws JSONException {
		return super.execute(action, args, callbackContext);
	}
}
