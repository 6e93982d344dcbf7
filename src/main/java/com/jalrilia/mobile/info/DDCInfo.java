/*
 * Answers diagnostic requests from the web layer: application version and device facts, camera
 * capabilities, a filtered dump of the system log, keep-screen-on toggling, crash-reporter user
 * details and a deliberate crash. execute matches the action name and then takes one of three
 * paths. It answers some actions right away, posts window changes to the web view's UI thread, and
 * runs the camera and log queries on Cordova's thread pool before calling back. Camera parameters
 * are read through a static per-index cache that lasts across calls, so an index is queried again
 * only while its lookup keeps returning null.
 */
package com.jalrilia.mobile.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.jalrilia.mobile.DdcCordovaPlugin;
import com.jalrilia.mobile.util.CameraUtils;
import com.jalrilia.mobile.util.NativeProcessInformation;
import com.jalrilia.mobile.util.Shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects helpful information for debugging and end-user consumption.
 */
public class DDCInfo extends DdcCordovaPlugin {
	protected static final String ACTION_APPLICATION_INFORMATION = "getAppInfo";
	protected static final String ACTION_APPLICATION_VERSION = "appVersion";
	protected static final String ACTION_DISABLE_IDLE_TIMER = "disableIdleTimer";
	protected static final String ACTION_ENABLE_IDLE_TIMER = "enableIdleTimer";
    protected static final String ACTION_FORCE_CRASH = "forceCrash";
	protected static final String ACTION_GET_CAMERA_INFORMATION = "getCameraInfo";
	protected static final String ACTION_GET_CONSOLE_LOG = "getConsoleLog";
	protected static final String ACTION_SET_USER_ID = "setUserId";
	protected static final String ACTION_SET_USER_NAME = "setUserName";
	protected static final String FIELD_USER_ID = "userId";
	protected static final String FIELD_USER_NAME = "userName";
	/**
	 * Matches a "-v time" logcat header and captures the padded PID; for example "01-02
	 * 03:04:05.678 D/Tag(  123): text" gives group 1 "  123", which getConsoleLog trims to 123.
	 */
	protected static final String LOG_MESSAGE_REGEX = "^\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} [DVIWEF]/.+\\((\\s*\\d+)\\): .*";
	/**
	 * Name that getConsoleLog looks up to find the PID whose log lines are kept.
	 */
	protected static final String PROCESS_NAME = "ford.direct.mobile";
    /**
     * Shared by every instance and filled lazily by the synchronized getCameraParameters;
     * iteration follows the order in which camera indexes were first stored.
     */
    private static Map<Integer, Camera.Parameters> cameraParameters = new LinkedHashMap<Integer, Camera.Parameters>();

    /**
     * Returns the cache map itself, so changes made through it affect every later lookup.
     */
    protected static Map<Integer, Camera.Parameters> getCameraParameters() {
        return cameraParameters;
    }

    /**
     * Convenience form that always asks for camera index 0.
     */
    public static Camera.Parameters getCameraParameters(final Context context) {
        return getCameraParameters(context, 0);
    }

    /**
     * Synchronized on the class so the check and put on the shared map happen as one step. Returns
     * null when isCameraFeatureEnabled is false or CameraUtils yields no parameters. A null result
     * is not cached, so the next call tries again, while a stored entry is returned on every later
     * call for that index.
     */
    public static synchronized Camera.Parameters getCameraParameters(final Context context, final int cameraIndex) {
        Camera.Parameters parameters = null;

        if (CameraUtils.isCameraFeatureEnabled(context)) {
            final Map<Integer, Camera.Parameters> map = getCameraParameters();

            if (map.containsKey(cameraIndex)) {
                parameters = map.get(cameraIndex);
            }
            else {
                parameters = CameraUtils.getParameters(context, cameraIndex);

                if (parameters != null) {
                    map.put(cameraIndex, parameters);
                }
            }
        }

        return parameters;
    }

    /**
     * Builds a width and height pair, for example 640 and 480 give {"width":640,"height":480};
     * used for both camera sizes and camcorder frame sizes.
     */
    protected static JSONObject getSize(int width, int height) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("width", width);
        object.put("height", height);

        return object;
    }

    /**
     * Returns null rather than an empty array for a null list; JSONObject.put with a null value
     * removes the key, so getCameraInformation then leaves that entry out.
     */
    protected static JSONArray getSizes(List<Camera.Size> sizes) throws JSONException {
        JSONArray array = null;

        if (sizes != null) {
            array = new JSONArray();

            for (Camera.Size size : sizes) {
                array.put(getSize(size.width, size.height));
            }
        }

        return array;
    }

    /**
     * Same null handling as getSizes; each element is appended as it is, so a list of mode strings
     * becomes an array of those strings.
     */
    protected <T> JSONArray toJSONArray(List<T> source) {
        JSONArray target = null;

        if (source != null) {
            target = new JSONArray();

            for (T item : source) {
                target.put(item);
            }
        }

        return target;
    }

    /**
     * View.post queues the change on the UI thread that owns the window, so this returns before
     * the flag is applied and execute may report success first.
     */
    protected void disableScreenTimeout() {
        getCordovaWebview().getView().post(new Runnable() {
            @Override
            public void run() {
                log.info("Disabling screen from turning off after periods of inactivity");

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

	/**
	 * Tags later crash reports with this identifier; execute sends no callback result for this
	 * action.
	 */
	protected void setUserId(final String userid) {
		log.info(String.format("Setting userid to: %s", userid));

		Crashlytics.setUserIdentifier(userid);
	}

    /**
     * Works like setUserId but sets the user name attached to crash reports.
     */
    protected void setUserName(final String name) {
        log.info(String.format("Setting user name to: %s", name));

        Crashlytics.setUserName(name);
    }

    /**
     * The exception is thrown on the UI thread outside any handler, so it ends the app; execute
     * still returns true and the callback never gets a result.
     */
    protected void forceCrash() {
        getCordovaWebview().getView().post(new Runnable() {
            @Override
            public void run() {
                log.warn("Attempting to force application crash");

                throw new RuntimeException("Attempting to force application crash");
            }
        });
    }

    /**
     * Undoes disableScreenTimeout by clearing the same flag, also on the UI thread.
     */
    protected void enableScreenTimeout() {
        getCordovaWebview().getView().post(new Runnable() {
            @Override
            public void run() {
                log.info("Enabling screen to turn off after periods of inactivity");

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

	/**
	 * Actions are compared exactly, and unknown ones go to the parent, whose return value is
	 * passed on. Camera and log requests run on Cordova's thread pool, so execute returns before
	 * their callback fires.
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, final CallbackContext callback) throws JSONException {
		boolean handled = true;

		if (StringUtils.equals(action, ACTION_APPLICATION_VERSION)) {
			callback.success(getApplicationVersion());
		}
		else if (StringUtils.equals(action, ACTION_APPLICATION_INFORMATION)) {
			callback.success(getApplicationInformation());
		}
		else if (StringUtils.equals(action, ACTION_GET_CAMERA_INFORMATION)) {
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					// String.valueOf turns the JSONObject into its JSON text, so the caller
					// receives a string rather than an object; only camera 0 is reported.
					callback.success(String.valueOf(getCameraInformation(0)));
				}
			});
		}
        else if (StringUtils.equals(action, ACTION_FORCE_CRASH)) {
            forceCrash();
        }
        else if (StringUtils.equals(action, ACTION_SET_USER_ID)) {
			// getJSONObject throws JSONException when the first argument is missing or not an
			// object, and that exception propagates out of execute.
			setUserId(args.getJSONObject(0).getString(FIELD_USER_ID));
		}
        else if (StringUtils.equals(action, ACTION_SET_USER_NAME)) {
            setUserName(args.optJSONObject(0).getString(FIELD_USER_NAME));
        }
        else if (StringUtils.equals(action, ACTION_DISABLE_IDLE_TIMER)) {
			disableScreenTimeout();

			callback.success();
		}
        else if (StringUtils.equals(action, ACTION_ENABLE_IDLE_TIMER)) {
			enableScreenTimeout();

			callback.success();
		}
		else if (StringUtils.equals(action, ACTION_GET_CONSOLE_LOG)) {
			getCordovaInterface().getThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					callback.success(getConsoleLog());
				}
			});
		}
        else {
			handled = super.execute(action, args, callback);
		}

		return handled;
	}

	/**
	 * Retrieves application information.
	 * <p>
	 * Returns a <code>JSONArray</code> that contains a variety of information about the user's
	 * device. This data includes the following details:
	 * <ul>
	 * <li>Device identifier</li>
	 * <li>Application version name</li>
	 * <li>Telephony feature support</li>
	 * </ul>
	 * </p>
	 * 
	 * @return a <code>JSONArray</code> with the following indexes:
	 *         <ol>
	 *         <li>The device identifier</li>
	 *         <li>The <code>String</code> of the application version</li>
	 *         <li>The <code>boolean</code> value that represents whether the device supports
	 *         telephony</li>
	 *         </ol>
	 */
	protected JSONArray getApplicationInformation() {
		// Callers read by position, and a null version still takes index 1 because JSONArray.put
		// appends null as an element.
		JSONArray information = new JSONArray();

		information.put(getId());
		information.put(getApplicationVersion());
		information.put(getTelephonySupport());

		return information;
	}

	/**
	 * Determines the version of the application.
	 * <p>
	 * Retrieves the version name of the application as specified in the
	 * <code>AndroidManifest.xml</code>
	 * specification. If an error occurs during the retrieval of the version name, then a warning
	 * is written to the log.
	 * </p>
	 * 
	 * @return the version name of the application, or <code>null</code> if it cannot be found.
	 */
	protected String getApplicationVersion() {
		String version = null;

		try {
			version = getPackageInfo().versionName;
		}
		catch (PackageManager.NameNotFoundException nnfe) {
			log.warn("Unable to find package information", nnfe);
		}

		return version;
	}

	/**
	 * Determines whether the device supports telephony.
	 * <p>
	 * Checks to see if the current application is running on a device that actually supports
	 * telephony services.
	 * </p>
	 * 
	 * @return <code>true</code> if the device supports telephony; <code>false</code> otherwise.
	 */
	protected Boolean getTelephonySupport() {
		// hasSystemFeature reports whether the device declares FEATURE_TELEPHONY; the primitive
		// result is boxed to Boolean for the JSON array.
		Context context = getCordovaInterface().getActivity().getApplicationContext();
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Obtains the console log, limited to the lines of the application's process when that
	 * process can be found.
	 * 
	 * @return a <code>String</code> of the console log.
	 */
	protected String getConsoleLog() {
		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);

		try {
			// When this returns null, the PID filter below is skipped and every log line is kept.
			NativeProcessInformation processInfo = Shell.getNativeProcessInformation(PROCESS_NAME);
			// The -d option makes logcat dump the current buffer and exit, so the read loop ends
			// at end of stream instead of waiting. The -v time option gives the header format that
			// LOG_MESSAGE_REGEX expects.
			Process process = Shell.exec("logcat", "-v", "time", "-d");
			BufferedReader reader = Shell.getReader(process, Shell.Stream.INPUT);

			try {
				// Starts false, so when filtering by PID any lines before the first matching
				// header are dropped.
				boolean capture = false;
				Pattern pattern = Pattern.compile(LOG_MESSAGE_REGEX);

				while (true) {
					String line = reader.readLine();

					if (line != null) {
						if (processInfo != null) {
							Matcher matcher = pattern.matcher(line);

							// Lines without a log header keep the capture state of the previous line
							if (matcher.matches()) {
								// Example: with a process PID of 123, a header containing "(
								// 123)" turns capture on, and the lines after it are kept until a
								// header with another PID turns capture off.
								int linePid = Integer.parseInt(matcher.group(1).trim());
								int processPid = processInfo.getPid();

								if (linePid == processPid) {
									capture = true;
								}
								else {
									capture = false;
								}
							}
						}
                        else {
							capture = true;
						}

						if (capture) {
							writer.println(line);
						}
					}
                    else {
						break;
					}
				}
			}
            finally {
				// closeQuietly flushes and closes the writer and ignores errors; the StringWriter
				// buffer can still be read after the close.
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(writer);
			}
		}
        catch (IOException ioe) {
			// Lines gathered before a read failure are still returned, and a failure before
			// reading starts gives an empty string.
			log.error("Unable to read Android logs", ioe);
		}

		return buffer.toString();
	}

    protected JSONObject getCameraInformation(final int cameraIndex) {
        // The index is used both for the cached parameters and as the camera id passed to
        // CamcorderProfile below.
        final Camera.Parameters parameters = getCameraParameters(getActivity(), cameraIndex);

        JSONObject info = new JSONObject();

        // With no parameters the result is an empty object, which execute sends as the text "{}".
        if (parameters != null) {
            try {
                info.put("id", cameraIndex);
                info.put("flash", toJSONArray(parameters.getSupportedFlashModes()));
                info.put("focus", toJSONArray(parameters.getSupportedFocusModes()));
                info.put("pictureSizes", getSizes(parameters.getSupportedPictureSizes()));
                info.put("previewSizes", getSizes(parameters.getSupportedPreviewSizes()));
                // getSupportedVideoSizes can return null, and the key is then left out, as with
                // the other lists.
                info.put("videoSizes", getSizes(parameters.getSupportedVideoSizes()));

                JSONObject camcorder = new JSONObject();

                // A quality the camera lacks gives null, so that key is missing from "camcorder".
                camcorder.put("lowQuality", getCamcorderProfile(cameraIndex, CamcorderProfile.QUALITY_LOW));
                camcorder.put("highQuality", getCamcorderProfile(cameraIndex, CamcorderProfile.QUALITY_HIGH));

                info.put("camcorder", camcorder);
            }
            catch (JSONException jsone) {
                // A JSON failure leaves whatever keys were added before it.
                log.warn("Unable to generate JSON", jsone);
            }
        }

        return info;
    }

    protected JSONObject getCamcorderProfile(final int id, final int quality) throws JSONException {
        JSONObject object = null;

        // hasProfile guards the get call, and when there is no profile this method returns null.
        if (CamcorderProfile.hasProfile(id, quality)) {
            object = new JSONObject();

            JSONObject audio = new JSONObject();
            JSONObject video = new JSONObject();
            CamcorderProfile profile = CamcorderProfile.get(id, quality);

            // Codec values are the platform's numeric encoder constants, copied as integers.
            audio.put("codec", profile.audioCodec);
            audio.put("channels", profile.audioChannels);
            audio.put("sampleRate", profile.audioSampleRate);
            audio.put("bitRate", profile.audioBitRate);
            video.put("codec", profile.videoCodec);
            video.put("frameSize", getSize(profile.videoFrameWidth, profile.videoFrameHeight));
            video.put("frameRate", profile.videoFrameRate);
            video.put("bitRate", profile.videoBitRate);
            object.put("audio", audio);
            object.put("video", video);
        }

        return object;
    }
}
