/*
 * Starts the Cordova web app: it loads the configured launch URL, enables remote WebView debugging
 * only for debuggable builds, then starts Crashlytics crash reporting through Fabric.
 */
package ford.direct.mobile;

import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.jalrilia.mobile.util.ActivityHelper;

import io.fabric.sdk.android.Fabric;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set by <content src> in config.xml
		loadUrl(launchUrl);

		if (ActivityHelper.isFlagSet(getApplicationInfo().flags, ApplicationInfo.FLAG_DEBUGGABLE)) {
			// setWebContentsDebuggingEnabled exists only from API 19, so older devices skip the
			// call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		Fabric.with(this, new Crashlytics());
	}
}
