/*
 * Runs as a command-line program. main passes its arguments to the JUnit test inside through a
 * system property, runs that test with JUnitCore, prints the stack trace of any failure, and exits
 * with 0 on success or 1 otherwise. The property is the channel because JUnit creates the test
 * object itself. The test reads the arguments back as triples of service, action and JSON. For
 * each call it polls the main looper, the bridge's message queue and the activity's shadow, and
 * prints only what is new.
 */
package ford.direct.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs MainActivity under Robolectric, the Android host here. Given one or more calls,
 * each a service, an action and JSON arguments, it then plays the page and no more: it opens
 * Cordova's bridge once as cordova.js does, makes the calls in order through the _cordovaNative
 * interface and prints, for a few seconds after each, every message the app sends to the page and
 * every activity it starts. A crash on the main thread goes to the default uncaught-exception
 * handler, as on Android, and ends the run. With no call given it prints the URL that the app loaded.
 */
public class Start {
	/**
	 * How long each call is watched for answers before the next call is made.
	 */
	private static final long LISTEN_MILLIS = 3000;

	public static void main(final String[] args) {
		if (args.length > 0) {
			// Joined with NUL, which a command-line argument cannot contain, so the test can split
			// them back exactly.
			System.setProperty("start.calls", String.join("\0", args));
		}
		final Result result = new JUnitCore().run(Example.class);
		result.getFailures().forEach(failure -> failure.getException().printStackTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Plays a device whose image editor libraries load: Robolectric serves System.loadLibrary as
	 * loaded for the classes of the instrumented Aviary package.
	 */
	@RunWith(RobolectricTestRunner.class)
	@Config(instrumentedPackages = "com.jalrilia.mobile.aviary")
	public static class Example {
		@Test
		public void run() throws Exception {
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
					.setup().get();
			final Page page = new Page(activity);
			final ShadowWebView webView = shadowOf((WebView) page.webView.getView());
			final String calls = System.getProperty("start.calls");

			// With no arguments the property is unset, so only the loaded URL is printed.
			if (calls == null) {
				System.out.println("loaded: " + webView.getLastLoadedUrl());
				return;
			}

			final int secret = page.openBridge();
			final ExposedJsApi js = page.nativeApi();
			final ShadowActivity shadowActivity = shadowOf(activity);
			// Remembered so that only later changes get printed.
			String loaded = webView.getLastLoadedUrl();
			String evaluated = webView.getLastEvaluatedJavascript();

			// The -1 limit keeps trailing empty strings, so an empty last argument stays in its
			// place instead of falling back to the default.
			final String[] call = calls.split("\0", -1);
			for (int i = 0; i < call.length; i += 3) {
				// A missing action becomes empty and missing arguments become an empty JSON array.
				// The callback id is the service plus the call's ordinal, so i = 3 for a service
				// Camera gives Camera2.
				print("message", js.exec(secret, call[i], (i + 1 < call.length) ? call[i + 1] : "", call[i] + (i / 3 + 1),
						(i + 2 < call.length) ? call[i + 2] : "[]"));
				final long end = System.currentTimeMillis() + LISTEN_MILLIS;
				while (System.currentTimeMillis() < end) {
					try {
						// A RuntimeException thrown by a queued task stops the run after the
						// default handler has seen it.
						shadowOf(activity.getMainLooper()).idle();
					} catch (final RuntimeException e) {
						Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
						print("crashed", e.toString());
						System.exit(1);
					}
					// In polling mode the messages the app queued for the page are fetched here;
					// an empty fetch prints nothing.
					print("message", js.retrieveJsMessages(secret, false));
					if (!StringUtils.equals(loaded, webView.getLastLoadedUrl())) {
						loaded = webView.getLastLoadedUrl();
						print("loaded", loaded);
					}
					if (!StringUtils.equals(evaluated, webView.getLastEvaluatedJavascript())) {
						evaluated = webView.getLastEvaluatedJavascript();
						print("evaluated", evaluated);
					}
					// Drains every start recorded since the last poll; a negative request code is
					// printed as a plain start rather than one for a result.
					for (ShadowActivity.IntentForResult started; (started = shadowActivity.getNextStartedActivityForResult()) != null;) {
						print((started.requestCode >= 0) ? "started for result" : "started", describe(started.intent));
					}
					while (shadowActivity.getNextStartedActivity() != null) {
						// the same intents, already printed
					}
					// A short pause between polls, which also gives background plugin threads time
					// to run.
					Thread.sleep(20);
				}
			}
		}

		private static String describe(final Intent intent) {
			// Names the target class when the intent has a component, else its action.
			final StringBuilder text = new StringBuilder((intent.getComponent() != null) ? intent.getComponent().getClassName() : intent.getAction());
			if (intent.getData() != null) {
				text.append(' ').append(intent.getDataString());
			}
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				for (final String key : extras.keySet()) {
					// Each extra goes on its own indented line; %n is the platform's line
					// separator.
					text.append(String.format("%n  %s = %s", key, extras.get(key)));
				}
			}
			return text.toString();
		}

		private static void print(final String kind, final String text) {
			// Skips null and empty text, so empty message fetches stay silent.
			if (StringUtils.isNotEmpty(text)) {
				System.out.println(kind + ": " + text);
			}
		}
	}
}
