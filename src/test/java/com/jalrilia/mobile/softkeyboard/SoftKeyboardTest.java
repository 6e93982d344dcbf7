/*
 * Checks the SoftKeyboard plugin: show and hide act on the input method, scrollView scrolls the
 * root view on the UI thread, and a change of the visible display height reaches the page as a
 * visibilityChanged call. ShadowKeyboardDisplay takes keyboardHeight off the display's height.
 * Setting that static field and forcing a layout makes the plugin see a keyboard.
 */
package com.jalrilia.mobile.softkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;

import ford.direct.mobile.Page;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
	@Test
	public void showHideAndScrollActOnTheInputMethodAndTheRootView() throws Exception {
		final Page page = Page.open();
		final InputMethodManager inputMethod = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		assertEquals("done", page.exec("SoftKeyboard", "show", "[]").await().getStrMessage());
		assertTrue(shadowOf(inputMethod).isSoftInputVisible());
		page.exec("SoftKeyboard", "hide", "[]").await();
		assertFalse(shadowOf(inputMethod).isSoftInputVisible());

		// Cordova calls the plugin on the bridge's thread; the view is scrolled on the UI thread
		final Page.Call[] scroll = new Page.Call[1];
		// exec runs on another thread, as the bridge's would; the scroll only happens once await
		// lets the main looper run, hence 0 before it and 120 after.
		final Thread bridge = new Thread(() -> scroll[0] = page.exec("SoftKeyboard", "scrollView", "[{\"x\":0,\"y\":120}]"));
		bridge.start();
		bridge.join();
		assertEquals(0, page.webView.getView().getRootView().getScrollY());
		assertEquals(PluginResult.Status.OK.ordinal(), scroll[0].await().getStatus());
		assertEquals(120, page.webView.getView().getRootView().getScrollY());
	}

	/**
	 * Plays the device's input method: a shown keyboard takes its height off the display frame
	 * that the window can see.
	 */
	@Implements(Display.class)
	public static class ShadowKeyboardDisplay extends ShadowDisplay {
		/**
		 * Static so the test can set it without reaching the shadow instance; it stays set for
		 * later tests in the same JVM.
		 */
		static int keyboardHeight;
		@RealObject
		private Display display;

		@Implementation
		protected void getRectSize(final Rect rect) {
			final DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// E.g. a 1920-pixel-high display with keyboardHeight 300 leaves a visible frame 1620
			// high.
			rect.set(0, 0, metrics.widthPixels, metrics.heightPixels - keyboardHeight);
		}
	}

	@Test
	@Config(shadows = ShadowKeyboardDisplay.class)
	public void aKeyboardHeightChangeReachesThePage() throws Exception {
		final Page page = Page.open();
		page.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Opens the JS bridge and returns the secret needed to read the messages queued for the
		// page.
		final int secret = page.openBridge();
		// Looks up the plugin, so it exists before the keyboard height changes.
		page.plugin("SoftKeyboard");

		ShadowKeyboardDisplay.keyboardHeight = 300;
		page.webView.getView().getRootView().requestLayout();
		// Advances the main looper by a second so the layout and any delayed work run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The queued messages must include the call with true and the 300-pixel height.
		assertTrue(page.nativeApi().retrieveJsMessages(secret, false).contains("window.plugins.SoftKeyboard.visibilityChanged(true, 300)"));
	}
}
