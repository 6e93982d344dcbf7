/*
 * Starts MainActivity through Page.open, then checks that the WebView was sent the bundled asset
 * start page and that a Crashlytics kit is registered with Fabric.
 */
package ford.direct.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startLoadsTheConfiguredPageAndStartsCrashReporting() throws Exception {
		// Kept so the test can tell that starting registered a new kit, not one left behind by an
		// earlier test.
		final Crashlytics before = Fabric.getKit(Crashlytics.class);
		final Page page = Page.open();

		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) page.webView.getView()).getLastLoadedUrl());
		assertNotNull(Fabric.getKit(Crashlytics.class));
		assertNotSame(before, Fabric.getKit(Crashlytics.class));
	}
}
