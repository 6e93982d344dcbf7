/*
 * Drives getConsoleLog through the page bridge and checks which device log lines it returns. Each
 * test writes a log to the file LOGCAT_FILE names, calls the plugin through consoleLog and splits
 * the answer on the platform line separator. When a live process carries the app's name, only that
 * pid's lines and the untagged lines right after them come back. With no such process, every line
 * comes back. startAppProcess keeps the process it starts in a field so tearDown can end it after
 * each test.
 */
package com.jalrilia.mobile.info;

import static org.junit.Assert.assertEquals;

import ford.direct.mobile.Page;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * getConsoleLog as the page calls it, over the ps and logcat stand-ins (stubs/bin): the device log
 * is the file that LOGCAT_FILE names, and the app's process is a real process of this machine
 * whose command line names it ford.direct.mobile.
 */
@RunWith(RobolectricTestRunner.class)
public class DDCInfoConsoleLogTest {
	/**
	 * The test JVM's own pid: a live process that does not carry the app's name, so its lines play
	 * another process's.
	 */
	private static final long OTHER_PID = ProcessHandle.current().pid();

	private Process appProcess;

	@After
	public void tearDown() {
		// Only the first test starts a process; in the other the field stays null.
		if (appProcess != null) {
			appProcess.destroy();
		}
	}

	/**
	 * Starts a process that ps names ford.direct.mobile (its argv[0]) and answers its pid.
	 */
	private long startAppProcess() throws IOException, InterruptedException {
		// exec -a renames the sleep to the app's name, so its argv[0], and so its /proc cmdline,
		// starts with that name; 60 seconds outlasts a test.
		appProcess = new ProcessBuilder("bash", "-c", "exec -a ford.direct.mobile sleep 60").start();
		final File cmdline = new File("/proc/" + appProcess.pid() + "/cmdline");
		// Polls every 10 ms, at most 500 times (about 5 seconds), until exec has replaced bash; if
		// the name never shows, the loop just ends and the pid is returned anyway.
		for (int i = 0; (i < 500) && !FileUtils.readFileToString(cmdline, StandardCharsets.UTF_8)
				.startsWith("ford.direct.mobile"); i++) {
			Thread.sleep(10);
		}
		return appProcess.pid();
	}

	private static String line(final long pid, final String tag, final String text) {
		// Tag is left-justified in 8 columns and pid right-justified in 5, e.g. pid 42 and tag
		// Other give "I/Other   (   42): text".
		return String.format("01-02 03:04:05.678 I/%-8s(%5d): %s", tag, pid, text);
	}

	private static String consoleLog(final List<String> log) throws Exception {
		// Overwrites the whole file, so the plugin sees exactly this log; an unset LOGCAT_FILE
		// makes new File(null) throw NullPointerException.
		FileUtils.writeLines(new File(System.getenv("LOGCAT_FILE")), "UTF-8", log);
		final PluginResult result = Page.open().exec("DDCInfo", "getConsoleLog", "[]").await();
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		return result.getStrMessage();
	}

	@Test
	public void consoleLogHoldsTheAppProcessLinesWithTheLinesThatFollowThem() throws Exception {
		final long appPid = startAppProcess();
		final List<String> log = Arrays.asList(
				"--------- beginning of main",
				line(appPid, "Cordova", "page loaded"),
				"\tat com.example.Page.load(Page.java:12)",
				line(OTHER_PID, "Other", "not the app"),
				"\tat com.example.Other.run(Other.java:3)",
				line(appPid, "DDCInfo", "done"));

		// Expected are the app's first line with its stack-trace continuation, then the app's last
		// line; the header, the other pid's line and its continuation are dropped.
		assertEquals(Arrays.asList(log.get(1), log.get(2), log.get(5)),
				Arrays.asList(StringUtils.split(consoleLog(log), System.lineSeparator())));
	}

	@Test
	public void consoleLogHoldsEveryLineWithoutTheAppProcess() throws Exception {
		final List<String> log = Arrays.asList(
				"--------- beginning of main",
				line(OTHER_PID, "Other", "not the app"),
				"\tat com.example.Other.run(Other.java:3)");

		// With no process of the app's name the whole log, header included, is returned
		// unfiltered.
		assertEquals(log, Arrays.asList(StringUtils.split(consoleLog(log), System.lineSeparator())));
	}
}
