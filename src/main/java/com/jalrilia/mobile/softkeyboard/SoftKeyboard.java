package com.jalrilia.mobile.softkeyboard;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrilia.mobile.DdcCordovaPlugin;
import com.jalrilia.mobile.util.SoftKeyboardUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin to help control the native software keyboard.
 */
public class SoftKeyboard extends DdcCordovaPlugin {

	/**
	 * Plugin that shows or hides the soft keyboard, scrolls the root view, and reports keyboard
	 * visibility to the web layer.
	 */
	public static final String ACTION_HIDE = "hide";
	public static final String ACTION_SCROLL = "scrollView";
	public static final String ACTION_SHOW = "show";

	public static final String PARAM_X = "x";
	public static final String PARAM_Y = "y";

	public static final String RESULT_DONE = "done";

	/**
	 * The view of the activity.
	 */
	private View activityRootView;

	@Override
	public boolean execute(
		final String action,
		final CordovaArgs args,
		final CallbackContext callbackContext
	) throws JSONException {
		boolean executed = true;
		final JSONObject options = getOptions(args);

		// Log the requested action and parameters.
		log.debug(String.format("Processing action: %s with options: %s", action, options));

		if (StringUtils.equals(action, ACTION_SHOW)) {
			showKeyBoard();
			// "show" replies with "done", while "hide" and "scrollView" reply with no message.
			callbackContext.success(RESULT_DONE);
		}
		else if (StringUtils.equals(action, ACTION_HIDE)) {
			hideKeyBoard();
			callbackContext.success();
		}
		else if (StringUtils.equals(action, ACTION_SCROLL)) {
			// Get the desired x, y coordinates of the scroll.
			final int x = options.getInt(PARAM_X);
			final int y = options.getInt(PARAM_Y);
			// Cordova calls execute off the UI thread, where views must not be touched.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					scrollView(x, y);
					callbackContext.success();
				}
			});
		}
		else {
			executed = super.execute(action, args, callbackContext);
		}
		return executed;
	}

	/**
	 * Gets the root activity view to perform the needed manipulations of the interface.
	 *
	 * @return The root view of the activity.
	 */
	protected View getActivityRootView() {
		return this.activityRootView;
	}

	/**
	 * Gets a reference to the input method manager for the Cordova activity.
	 *
	 * @return The input method manager.
	 */
	protected InputMethodManager getInputMethodManager() {
		return InputMethodManager.class.cast(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	/**
	 * Gets the cordova webview.
	 *
	 * @return The cordova webview.
	 */
	protected CordovaWebView getWebView() {
		return this.webView;
	}

	/**
	 * Hides the soft keyboard.
	 */
	public void hideKeyBoard() {
		// Uses the root view captured in initialize, so it must not run before initialize.
		getInputMethodManager().hideSoftInputFromWindow(getActivityRootView().getWindowToken(), 0);
	}

	@Override
	public void initialize(
		final CordovaInterface cordova,
		final CordovaWebView webView
	) {
		super.initialize(cordova, webView);
		// Captured once. Hide, scroll and the visibility listener all act on this view.
		final View rootView = getWebView().getView().getRootView();
		setActivityRootView(rootView);

		// Start the listener that fires in response to soft keyboard events.
		SoftKeyboardUtils.addSoftKeyboardVisibilityListener(
			cordova.getActivity(),
			getActivityRootView(),
			new SoftKeyboardUtils.SoftKeyboardVisibilityListener() {
				@Override
				public void onKeyboardVisibilityChanged(boolean keyboardVisible, int height) {
					// Booleans and ints format as JavaScript literals, e.g.
					// "visibilityChanged(true, 640)".
					log.debug(String.format("Soft keyboard visibility changed (visible: %s, height: %s)", keyboardVisible, height));

					// Broadcast the visibility change to the web layer.
					getWebView().sendJavascript(
						String.format(
						"window.plugins.SoftKeyboard.visibilityChanged(%s, %s)",
						keyboardVisible,
						height
					)
					);

					// Reset the scroll when the keyboard closes.
					if (!keyboardVisible) {
						// Undoes any scroll requested through "scrollView" once the keyboard is
						// gone.
						scrollView(0, 0);
					}
				}
			}
		);
	}

	/**
	 * Scroll to a particular coordinate on the viewport.
	 *
	 * @param x The x scroll coordinate.
	 * @param y The y scroll coordinate.
	 */
	public void scrollView(
		final int x,
		final int y
	) {
		getActivityRootView().scrollTo(x, y);
	}

	/**
	 * Sets the activity root view value.
	 *
	 * @param view The new value to set.
	 */
	protected void setActivityRootView(final View view) {
		activityRootView = view;
	}

	/**
	 * Show the keyboard.
	 */
	public void showKeyBoard() {
		// Show the soft keyboard.
		final InputMethodManager inputMgr = getInputMethodManager();
		// Requested twice, first with SHOW_IMPLICIT and then with no flags.
		inputMgr.showSoftInput(getCordovaWebview().getView(), InputMethodManager.SHOW_IMPLICIT);
		inputMgr.showSoftInput(getCordovaWebview().getView(), 0);
	}
}
