/*
 * Sets a user id and user name through the DDCInfo plugin, then lets an uncaught exception end a
 * thread. It checks that exactly one crash report lands under the activity's files directory,
 * holding both values and the exception message. The default handler is cleared before the page
 * opens, so a handler left by an earlier test cannot take the crash.
 */
package com.jalrilia.mobile.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;

import ford.direct.mobile.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DDCInfoCrashReportingTest {
	@Test
	public void userIdAndUserNameAreCarriedByTheNextCrashReport() throws Exception {
		// A new app process starts without a default handler; Robolectric's sandboxes share the JVM's.
		Thread.setDefaultUncaughtExceptionHandler(null);
		final Page page = Page.open();

		page.exec("DDCInfo", "setUserId", "[{\"userId\":\"u-42\"}]");
		page.exec("DDCInfo", "setUserName", "[{\"userName\":\"Pat Doe\"}]");

		final Thread crashing = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("crash for the report");
			}
		}, "crashing");
		crashing.start();
		// The uncaught-exception handler runs on the dying thread before it ends, so after join
		// the report is already on disk.
		crashing.join();

		// listFiles answers null when the directory does not exist, so a crash that wrote nothing
		// fails here with NullPointerException rather than at the count check.
		final File[] reports = new File(page.activity.getFilesDir(), Crashlytics.REPORTS_DIRECTORY).listFiles();
		assertEquals(1, reports.length);
		final String report = FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8);
		assertTrue(report, report.contains("User identifier: u-42"));
		assertTrue(report, report.contains("User name: Pat Doe"));
		assertTrue(report, report.contains("crash for the report"));
	}
}
