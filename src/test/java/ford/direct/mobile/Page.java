/*
 * Test helper used by the tests and by Start: it wraps a running MainActivity together with the
 * CordovaWebView that the activity creates, and offers two ways to reach plugins. exec calls a
 * plugin's execute directly with a recording Call, while openBridge and nativeApi go through the
 * JavaScript interface the page itself would use. Plugins may post work to the main looper, so
 * callers run idle or Call.await before checking what was answered.
 */
package ford.direct.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * Plays the web page in tests: starts MainActivity as Android does and calls the plugins that
 * config.xml names, as cordova.exec does, keeping what they answer.
 */
public class Page {
	/** Polling: cordova.js's mode in which the page fetches the queued messages itself. */
	private static final int BRIDGE_MODE_POLLING = 0;

	public final MainActivity activity;
	public final CordovaWebView webView;

	public Page(final MainActivity activity) throws IllegalAccessException {
		this.activity = activity;
		// The WebView is private to MainActivity, so it is read by reflection from its appView
		// field; the activity must already be set up when it is passed in.
		this.webView = (CordovaWebView) FieldUtils.readField(activity, "appView", true);
	}

	/**
	 * Starts MainActivity and plays its WebView finishing the start page, which Robolectric's
	 * WebView never loads, so Cordova's load timeout and its error dialog stay away.
	 */
	public static Page open() throws IllegalAccessException {
		final Page page = new Page(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
		final WebView start = (WebView) page.webView.getView();
		final String url = shadowOf(start).getLastLoadedUrl();

		// Started comes before finished, as a real load reports them, and the URL is the one the
		// activity last asked to load.
		shadowOf(start).getWebViewClient().onPageStarted(start, url, null);
		shadowOf(start).getWebViewClient().onPageFinished(start, url);
		return page;
	}

	/**
	 * Opens Cordova's bridge as cordova.js does: the engine's CordovaBridge answers the gap_init
	 * prompt with the secret that calls through {@link #nativeApi()} need.
	 */
	public int openBridge() throws IllegalAccessException {
		final CordovaBridge bridge = (CordovaBridge) FieldUtils.readField(webView.getEngine(), "bridge", true);
		// The prompt answers with the secret as decimal text, which is parsed here.
		return Integer.parseInt(bridge.promptOnJsPrompt(webView.getUrl(), "", "gap_init:" + BRIDGE_MODE_POLLING));
	}

	/**
	 * The _cordovaNative interface that the page's script calls.
	 */
	public ExposedJsApi nativeApi() {
		return (ExposedJsApi) shadowOf((WebView) webView.getView()).getJavascriptInterface("_cordovaNative");
	}

	public CordovaPlugin plugin(final String service) {
		return webView.getPluginManager().getPlugin(service);
	}

	/**
	 * Calls service.action with the JSON arguments the page would pass, answering as Cordova's
	 * PluginManager.exec does when the plugin throws or does not know the action.
	 */
	public Call exec(final String service, final String action, final String argsJson) {
		final Call call = new Call(webView);
		try {
			// A false return means the plugin does not know the action.
			if (!plugin(service).execute(action, argsJson, call)) {
				call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
		} catch (final JSONException e) {
			call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		} catch (final Exception e) {
			call.error(e.getMessage());
		}
		return call;
	}

	public static void idle() {
		// Answers posted to the main thread are seen only after this runs the tasks queued there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The callback the page would hold for one call: keeps each result the plugin sends.
	 */
	public static class Call extends CallbackContext {
		/**
		 * A copy-on-write list, since plugins may add results from a background thread while await
		 * reads them on the test thread.
		 */
		public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();

		public Call(final CordovaWebView webView) {
			// The nano-time suffix gives each call its own callback id.
			super("Page" + System.nanoTime(), webView);
		}

		@Override
		public void sendPluginResult(final PluginResult pluginResult) {
			// Recorded before Cordova handles it, so every result a plugin sends is kept, in
			// order.
			results.add(pluginResult);
			super.sendPluginResult(pluginResult);
		}

		/**
		 * Idles the main looper until the first result arrives (plugins may answer from a
		 * background thread), for ten seconds at most.
		 */
		public PluginResult await() throws InterruptedException {
			final long end = System.currentTimeMillis() + 10000;
			while (results.isEmpty() && (System.currentTimeMillis() < end)) {
				idle();
				Thread.sleep(10);
			}
			// One more idle runs whatever the result itself posted; with no result after ten
			// seconds the answer is null.
			idle();
			return results.isEmpty() ? null : results.get(0);
		}
	}
}
