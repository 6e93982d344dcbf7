/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics: the crash reporting kit. Once
 * started by Fabric.with it catches uncaught exceptions and writes each crash report, carrying the
 * user set through setUserIdentifier and setUserName, to the log and to a file under the app's
 * files directory ("crashlytics"), then hands the crash on to the handler that was there before.
 */
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Crashlytics extends Kit {
	public static final String REPORTS_DIRECTORY = "crashlytics";

	private static final Log log = LogFactory.getLog(Crashlytics.class);
	/**
	 * Reports a crash through the started kit, then hands it to the handler found at start.
	 */
	private static final Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(final Thread thread, final Throwable throwable) {
			final Crashlytics kit = Fabric.getKit(Crashlytics.class);

			if (kit != null) {
				kit.report(thread, throwable);
			}

			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			}
			else {
				throwable.printStackTrace();
			}
		}
	};
	private static Thread.UncaughtExceptionHandler previousHandler;

	private Context context;
	private volatile String userIdentifier;
	private volatile String userName;

	@Override
	protected void onStart(final Context context) {
		this.context = context;

		synchronized (Crashlytics.class) {
			final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();

			if (current != handler) {
				previousHandler = current;
				Thread.setDefaultUncaughtExceptionHandler(handler);
			}
		}
	}

	/**
	 * Keeps the user identifier that later crash reports carry.
	 */
	public static void setUserIdentifier(final String identifier) {
		// In this stub, when no started kit is found the value is dropped after a warning, while
		// Crashlytics throws an IllegalStateException if it is called before Fabric.with.
		final Crashlytics kit = getStartedKit("setUserIdentifier");

		if (kit != null) {
			kit.userIdentifier = identifier;
		}
	}

	/**
	 * Keeps the user name that later crash reports carry.
	 */
	public static void setUserName(final String name) {
		final Crashlytics kit = getStartedKit("setUserName");

		if (kit != null) {
			kit.userName = name;
		}
	}

	private static Crashlytics getStartedKit(final String method) {
		final Crashlytics kit = Fabric.getKit(Crashlytics.class);

		if (kit == null) {
			log.warn(String.format("Crashlytics must be started with Fabric.with before calling %s", method));
		}

		return kit;
	}

	/**
	 * Writes the report of one crash and returns its file, or null when it could not be written.
	 */
	protected File report(final Thread thread, final Throwable throwable) {
		final StringWriter buffer = new StringWriter();
		final PrintWriter writer = new PrintWriter(buffer);
		writer.println(String.format("Time: %s", new Date()));
		writer.println(String.format("Thread: %s", thread.getName()));
		writer.println(String.format("User identifier: %s", userIdentifier));
		writer.println(String.format("User name: %s", userName));
		throwable.printStackTrace(writer);
		writer.flush();

		final String text = buffer.toString();
		log.error(String.format("Crash report:%n%s", text));

		final File file = new File(new File(context.getFilesDir(), REPORTS_DIRECTORY),
				String.format("crash-%s.txt", System.currentTimeMillis()));

		try {
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		}
		catch (final IOException ioe) {
			log.error(String.format("Unable to write crash report: %s", file), ioe);
			return null;
		}

		return file;
	}
}
