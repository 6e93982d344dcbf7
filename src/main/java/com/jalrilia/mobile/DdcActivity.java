/*
 * Base activity that, on creation, builds a Messages object from the launching intent, the
 * subclass's default messages and a strict-mode flag, then keeps it for subclasses. getMessages
 * returns null until onCreate has run, so subclasses must call super.onCreate before using it. The
 * class also holds an ActivityHelper bound to this activity and a log helper that reports labelled
 * saved-state values.
 */
package com.jalrilia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrilia.mobile.util.ActivityHelper;
import com.jalrilia.mobile.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DdcActivity extends Activity {
	/**
	 * Intent extra read in onCreate; when the launching intent does not carry it, strict mode
	 * defaults to true.
	 */
	public static final String EXTRA_I18N_STRICT_MODE = "i18n.strictMode";
	// utilities
	private ActivityHelper activityHelper = new ActivityHelper(this);
	protected final Log log = LogFactory.getLog(getClass());
	private Messages messages;

	protected ActivityHelper getActivityHelper() {
		return activityHelper;
	}

	public String getApplicationName() {
		final Context context = getApplicationContext();
		// labelRes is the resource id of the manifest's application label, which getString
		// resolves to text.
		final int stringId = context.getApplicationInfo().labelRes;

		return context.getString(stringId);
	}

	/**
	 * Subclasses override this to supply fallback messages; the base returns an immutable empty
	 * map.
	 */
	protected Map<String, String> getDefaultMessages() {
		return Collections.<String, String> emptyMap();
	}

	public Log getLog() {
		return log;
	}

	protected Messages getMessages() {
		return messages;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// The Messages object is rebuilt each time onCreate runs, including when the activity is
		// recreated.
		setMessages(new Messages(intent, getDefaultMessages(), intent.getBooleanExtra(EXTRA_I18N_STRICT_MODE, true)));
	}

	/**
	 * Logs saved values whose keys appear in settings, which maps a bundle key to a display label;
	 * for example settings {"zoom": "Zoom level"} with zoom=3 in the bundle logs "Saved Zoom
	 * level: 3". Keys missing from the bundle are skipped, and nothing is logged when the bundle
	 * is empty, settings is null or empty, or no key matches; savedInstanceState itself must not
	 * be null.
	 */
	protected void onSavedInstanceState(final Bundle savedInstanceState, final Map<String, String> settings) {
		if (!savedInstanceState.isEmpty() && (settings != null) && !settings.isEmpty()) {
			final List<String> values = new ArrayList<String>();

			for (final String key : settings.keySet()) {
				if (savedInstanceState.containsKey(key)) {
					values.add(String.format("%s: %s", settings.get(key), savedInstanceState.get(key)));
				}
			}

			if (!values.isEmpty()) {
				log.info(String.format("Saved %s", StringUtils.join(values, ", ")));
			}
		}
	}

	protected void setActivityHelper(final ActivityHelper activityHelper) {
		this.activityHelper = activityHelper;
	}

	protected void setMessages(final Messages messages) {
		this.messages = messages;
	}
}
