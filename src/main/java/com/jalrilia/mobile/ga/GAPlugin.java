/*
 * Routes analytics commands from the web layer to the Google Analytics tracking library.
 * executeInternal first checks the action against SUPPORTED_ACTIONS: known actions are handled
 * here and anything else goes to the parent plugin. initGA must run before the tracking actions so
 * that a default tracker exists. It sets the dispatch period and debug mode and stores a new
 * tracker as the library's default, which later calls read back through getDefaultTracker. Any
 * exception while reading options or calling the library is logged and reported through
 * callback.error.
 */
package com.jalrilia.mobile.ga;

import com.jalrilia.mobile.DdcThreadedCordovaPlugin;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Analytics plugin for Android.
 */
public class GAPlugin extends DdcThreadedCordovaPlugin
{
	protected static final String ACTION_EXIT = "exitGA";
	protected static final String ACTION_GET_OPT_OUT = "getOptOut";
	protected static final String ACTION_INIT = "initGA";
	protected static final String ACTION_SEND_EXCEPTION = "sendException";
	protected static final String ACTION_SET_DIMENSION = "setDimension";
	protected static final String ACTION_SET_METRIC = "setMetric";
	protected static final String ACTION_SET_OPT_OUT = "setOptOut";
	protected static final String ACTION_SET_VARIABLE = "setVariable";
	protected static final String ACTION_START_SESSION = "startNewSession";
	protected static final String ACTION_TRACK_EVENT = "trackEvent";
	protected static final String ACTION_TRACK_PAGE = "trackPage";
	protected static final String ACTION_TRACK_TIME = "trackTime";
	/**
	 * Membership here decides whether executeInternal handles an action itself or hands it to the
	 * parent class, so a new action constant must also be added to this list or its branch is
	 * never reached.
	 */
	protected static final List<String> SUPPORTED_ACTIONS = Arrays.asList(ACTION_INIT, ACTION_EXIT,
			ACTION_START_SESSION, ACTION_SEND_EXCEPTION, ACTION_TRACK_EVENT,
			ACTION_TRACK_TIME, ACTION_TRACK_PAGE, ACTION_SET_VARIABLE,
			ACTION_SET_DIMENSION, ACTION_SET_METRIC, ACTION_GET_OPT_OUT,
			ACTION_SET_OPT_OUT);
	/**
	 * Fallback for a missing "value" in trackEvent, so the tracker receives -1 and the success
	 * message shows value = -1.
	 */
	protected static final long NONE = -1;

	@Override
	protected boolean executeInternal(String action, CordovaArgs options, final CallbackContext callback)
	{
		final GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(getActivity());
		// Read fresh on every call; it may be null until a default tracker has been set, for
		// example by initGA, and only the tracking branches further down depend on it.
		Tracker tracker = googleAnalytics.getDefaultTracker();

		// Stays true for every supported action, including ones that fail with an exception or are
		// skipped for lack of a tracker; only the parent's result can change it.
		boolean handled = true;

		try
		{
			final JSONObject data = getOptions(options);

			log.debug(String.format("Processing action: %s with options: %s", action, data));

			if (isSupportedAction(action))
			{
				if (StringUtils.equals(action, ACTION_INIT))
				{
					String prodKey = getKey(data);
					// getInt and getBoolean throw JSONException when "period" or "debug" is
					// missing, so nothing below runs and the caller receives the error message
					// instead.
					int dispatchPeriod = data.getInt("period");
					boolean debug = data.getBoolean("debug");

					GAServiceManager.getInstance().setDispatchPeriod(dispatchPeriod);

					// Example: options {"prodKey": K, "period": 30, "debug": false} set a 30
					// second dispatch period and create a tracker for K that uses secure
					// connections. The caller is answered with "initGA - id = K; interval = 30
					// seconds".
					tracker = googleAnalytics.getTracker(prodKey);
					tracker.setUseSecure(true);
					googleAnalytics.setDebug(debug);
					googleAnalytics.setDefaultTracker(tracker);

					callback.success(String.format("%s - id = %s; interval = %s seconds", action, prodKey, dispatchPeriod));
				}
				else if (StringUtils.equals(action, ACTION_SET_OPT_OUT))
				{
					boolean optout = data.getBoolean("option");

					googleAnalytics.setAppOptOut(optout);

					callback.success(String.format("%s", optout));
				}
				else if (StringUtils.equals(action, ACTION_GET_OPT_OUT))
				{
					// The opt-out state is delivered through this callback object, so the success
					// result is sent from reportAppOptOut rather than directly from this branch.
					googleAnalytics.requestAppOptOut(new GoogleAnalytics.AppOptOutCallback()
					{
						@Override
						public void reportAppOptOut(boolean optout)
						{
							JSONObject response = new JSONObject();

							try
							{
								response.put("optOut", optout);
							}
							catch (JSONException jsone)
							{
								log.warn("Unable to generate opt-out JSON response", jsone);
							}

							// Sent even when the put failed, in which case the caller receives an
							// empty object instead of {"optOut": true} or {"optOut": false}.
							callback.success(response);
						}

					});
				}
				else if (StringUtils.equals(action, ACTION_EXIT))
				{
					// Dispatch all jobs
					GAServiceManager.getInstance().dispatch();

					callback.success(action);
				}
				else
				{
					// Only the actions below need a tracker; without one a warning is logged and
					// the callback is given neither success nor error.
					if (tracker != null)
					{
						if (StringUtils.equals(action, ACTION_START_SESSION))
						{
							tracker.setStartSession(true);

							callback.success(action);
						}
						else if (StringUtils.equals(action, ACTION_SEND_EXCEPTION))
						{
							String description = data.getString("description");
							boolean fatal = data.getBoolean("fatal");

							tracker.sendException(description, fatal);

							callback.success(String.format("%s - description = %s; fatal = %s", action, description, fatal));
						}
						else if (StringUtils.equals(action, ACTION_TRACK_EVENT))
						{
							String category = data.getString("category");
							String eventAction = data.getString("action");
							String label = data.getString("label");
							// optLong returns NONE when "value" is absent, so an event without a
							// value is still sent; category, action and label are required and
							// throw when missing.
							long value = data.optLong("value", NONE);

							tracker.sendEvent(category, eventAction, label, value);

							callback.success(String.format("%s - category = %s; action = %s; label = %s; value = %s", action, category, eventAction, label, value));
						}
						else if (StringUtils.equals(action, ACTION_TRACK_TIME))
						{
							String category = data.getString("category");
							// getLong requires "time"; for example 1500 is passed to sendTiming as
							// a 1500 millisecond interval.
							long intervalInMilliseconds = data.getLong("time");
							String name = data.getString("name");
							String label = data.getString("label");

							tracker.sendTiming(category, intervalInMilliseconds, name, label);

							callback.success(String.format("%s - category = %s; time = %s; name = %s; label = %s", action, category, intervalInMilliseconds, name, label));
						}
						else if (StringUtils.equals(action, ACTION_TRACK_PAGE))
						{
							String url = data.getString("url");
							tracker.sendView(url);

							callback.success(String.format("%s - url = %s", action, url));
						}
						else if (StringUtils.equals(action, ACTION_SET_VARIABLE))
						{
							int index = data.getInt("index");
							String value = data.getString("value");

							// Makes the same call as the setDimension branch: both actions write
							// the string value into the custom dimension slot at index.
							tracker.setCustomDimension(index, value);

							callback.success(String.format("%s passed - index = %s; value = %s", action, index, value));
						}
						else if (StringUtils.equals(action, ACTION_SET_DIMENSION))
						{
							int index = data.getInt("index");
							String value = data.getString("value");

							tracker.setCustomDimension(index, value);

							callback.success(String.format("%s passed - index = %s; value = %s", action, index, value));
						}
						else if (StringUtils.equals(action, ACTION_SET_METRIC))
						{
							// The key is read only for the success message, yet a missing
							// "prodKey" still makes this action fail with a JSONException.
							String prodKey = getKey(data);
							int index = data.getInt("index");
							Long value = data.getLong("value");

							tracker.setCustomMetric(index, value);

							callback.success(String.format("%s passed - index = %s; key = %s; value = %s", action, index, prodKey, value));

						}
					}
					else
					{
						log.warn(String.format("Unable to process action: %s because the default tracker not initialized yet", action));
					}
				}
			}
			else
			{
				// Unsupported actions fall through to the parent, and its result becomes this
				// method's return value.
				handled = super.executeInternal(action, options, callback);
			}
		}
		catch (Exception e)
		{
			log.error("Unable to process action", e);

			// The caller sees only the exception message, for example the missing-key text of a
			// JSONException, while handled stays true.
			callback.error(e.getMessage());
		}

		return handled;
	}

	/**
	 * Reads the required "prodKey" option shared by initGA and setMetric; throws JSONException
	 * when it is absent.
	 */
	protected String getKey(final JSONObject options) throws JSONException
	{
		return options.getString("prodKey");
	}

	/**
	 * Exact, case-sensitive match against SUPPORTED_ACTIONS; a null action gives false and is
	 * passed to the parent.
	 */
	protected boolean isSupportedAction(final String action)
	{
		return SUPPORTED_ACTIONS.contains(action);
	}
}
