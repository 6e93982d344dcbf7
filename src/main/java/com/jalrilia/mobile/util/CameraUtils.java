package com.jalrilia.mobile.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Pair;
import android.view.OrientationEventListener;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CameraUtils class is a utility class with static methods reflected in the Android Camera API
 */
public class CameraUtils {

    /**
     * Sentinel for an unspecified width or height in getSupportedSize. If either dimension is -1,
     * the camera's current size is kept.
     */
    public static final int DEFAULT_LENGTH = -1;

    /**
     * Counts retries after the first attempt, so the defaults give 5 attempts to open the camera.
     */
    public static final int DEFAULT_RETRIES = 4;

    /**
     * Pause between open attempts, in DEFAULT_RETRY_DELAY_TIME_UNIT; with the defaults that is 1
     * second.
     */
    public static final int DEFAULT_RETRY_DELAY = 1;

    public static final TimeUnit DEFAULT_RETRY_DELAY_TIME_UNIT = TimeUnit.SECONDS;

    private static final Log log = LogFactory.getLog(CameraUtils.class);

    /**
     * Calculates the areas (number of pixels) or 'w x h' represented by the specified width and height
     * values.
     *
     * @param width the number of horizontal pixels, or 'w', of the area.
     * @param height the number of vertical pixels, or 'h', of the area.
     * @return an integer value representing the number of pixels within the area of
     * the specified width and height values.
     * @throws NullPointerException if either the width or height are null.
     * @see #area(android.hardware.Camera.Size)
     * @see #area(android.util.Pair)
     * @see java.lang.Number
     */
    protected static int area(Number width, Number height) {
        // intValue() truncates any fraction before multiplying; 640 x 480 = 307200.
        return (width.intValue() * height.intValue());
    }

    /**
     * Calculates the areas (number of pixels) or 'w x h' represented by the specified width and height
     * values in the form of a pair.
     *
     * @param dimensions a pair of width and height values represented in pixels describing an area.
     * @return an integer value representing the number of pixels within the area of
     * the specified width and height values.
     * @see #area(Number, Number)
     * @see #area(android.hardware.Camera.Size)
     * @see android.util.Pair
     */
    protected static int area(Pair<Integer, Integer> dimensions) {
        return area(dimensions.first, dimensions.second);
    }

    /**
     * Calculates the areas (number of pixels) or 'w x h' represented by the specified Camera.Size object.
     *
     * @param size a Camera.Size object describing width and height of an area.
     * @return an integer value representing the number of pixels within the area of specified
     * Camera.Size object.
     * @see #area(Number, Number)
     * @see #area(android.util.Pair)
     * @see android.hardware.Camera.Size
     */
    protected static int area(Camera.Size size) {
        return area(size.width, size.height);
    }

    /**
     * Calculates the delta, or difference, in the area (number of pixels) of the specified Camera.Size
     * and the specified area measurement (value representing the number of pixels).
     *
     * @param size the Camera.Size object compared to the specified area in pixels to calculate the
     * delta of the number of pixels.
     * @param area the number of pixels to compare in the calculation of the delta in pixels with
     * the specified Camera.Size object.  Note, positive values indicate size is larger than the area,
     * negative values indicate that size is smaller than the area.
     * @return the delta of the number of pixels of the area specified by the Camera.Size object compared
     * and the number of pixels represented by the area value.
     * @see Math#abs(int)
     */
    protected static int areaDelta(Camera.Size size, Number area) {
        // 1280x720 against 640x480's 307200 pixels gives 921600 - 307200 = 614400. Swapping the
        // two gives -614400.
        return (area(size) - area.intValue());
    }

    /**
     * Calculates the aspect ratio of an area specified by a width and height.
     *
     * @param width the number of horizontal pixels in the area.
     * @param height the number of vertical pixels in the area.
     * @return the aspect ratio 'w:h' of the area resulting from the measure of its width and height.
     */
    protected static double aspectRatio(Number width, Number height) {
        // This is floating-point division: 1920 / 1080 = 1.777.... A zero height yields Infinity,
        // or NaN when the width is zero too, without throwing.
        return (width.doubleValue() / height.doubleValue());
    }

    /**
     * Calculates the aspect ratio of the area defined by the Camera.Size.
     *
     * @param size the Camera.Size object defining the width and height of the area to calculate
     * the aspect ratio.
     * @return the aspect ration, w:h, of the area defined by the Camera.Size.
     */
    protected static double aspectRatio(Camera.Size size) {
        return aspectRatio(size.width, size.height);
    }

    /**
     * Finds the first camera on the device with the specified camera ID (see Camera.CameraInfo.CAMERA_FACING_BACK
     * or Camera.CameraInfo.CAMERA_FACING_FRONT).
     *
     * @param facing a integer value identifying and specifying the type of camera to find.
     * @return an integer identifying the first camera on the device matching the specified,
     * requested camera ID.
     * @see android.hardware.Camera#getCameraInfo(int, android.hardware.Camera.CameraInfo)
     * @see android.hardware.Camera#getNumberOfCameras()
     * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK
     * @see android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT
     */
    public static int findCamera(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The result is an index usable with Camera.open.
        int numberOfCameras = Camera.getNumberOfCameras();
        // The result falls back to index 0 when no camera has the requested facing, and also when
        // the device reports no cameras. Callers can't tell "not found" from "found at 0".
        int foundCameraId = 0;
        for (int i = 0; i < numberOfCameras; i++) {
            // A single CameraInfo is refilled for each index.
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                foundCameraId = i;
                break;
            }
        }
        return foundCameraId;
    }

    /**
     * Gets the best supported sized from a List of Camera.Size objects that is closest in area (#pixels)
     * or 'w x h' to the width and height specified.
     *
     * @param supportedSizes a List of Camera.Size objects supported by the camera specifying the available
     * image and video size configurations.
     * @param width the desired width of the image or video size.
     * @param height the desired height of the image or video size.
     * @return a Camera.Size object from the List of supported of sizes that is closest in area to
     * the area represented by the width and height specified.
     * @see android.hardware.Camera.Size
     */
    protected static Camera.Size getBestMatchByArea(List<Camera.Size> supportedSizes, int width, int height) {
        return getBestMatchByArea(supportedSizes, width, height, null);
    }

    /**
     * Gets the best 'minimum' sized supported from a List of Camera.Size objects that is closest in area (#pixels)
     * or 'w x h' to the width and height specified.
     *
     * @param supportedSizes a List of Camera.Size objects supported by the camera specifying the available
     * image and video size configurations.
     * @param width the desired width of the image or video size.
     * @param height the desired height of the image or video size.
     * @param minimum an optional Pair consisting of a width and height that specify the 'minimum' threshold
     * for Camera.Size objects into the comparison of getting the best match.  Camera.Size object whereby either
     * the width or the height, or both, are smaller than the minimum width and height are not considered
     * in the comparison.
     * @return a Camera.Size object from the List of supported of sizes that is closest in area to
     * the area represented by the width and height specified.
     * @see java.util.Collection
     * @see android.hardware.Camera.Size
     * @see #getBestMatchByArea(java.util.List, int, int)
     */
    protected static Camera.Size getBestMatchByArea(List<Camera.Size> supportedSizes, int width,
            int height, Pair<Integer, Integer> minimum) {
        // bestSize stays null for a null or empty list, or when every size is below the minimum.
        // Callers read null as a signal to try a looser search.
        Camera.Size bestSize = null;

        if (supportedSizes != null) {
            int delta;
            // e.g. 1280 x 720 = 921600 pixels.
            int requestedArea = area(width, height);

            for (Camera.Size supportedSize : supportedSizes) {
                //ok if minimum is null so the width and height expression evaluates to false causing the code path
                //to take us to calculating the delta for the supported size against the requested size,
                //otherwise, if the supported size is 'less than' the minimum specified, then
                //we ignore it and consider the next supported size in the List
                if (minimum != null && (supportedSize.width < minimum.first
                        || supportedSize.height < minimum.second)) {
                    // The minimum applies to width and height separately. Under a 1280x720
                    // minimum, 1920x600 is skipped even though its area of 1152000 exceeds 921600.
                    continue;
                }

                delta = areaDelta(supportedSize, requestedArea);
                // The smaller absolute delta wins, and a tie keeps the earlier size, so list order
                // breaks ties. For a request of 921600 pixels, 1024x768 (delta -135168) beats
                // 1280x960 (delta +307200).
                bestSize = (bestSize == null ? supportedSize
                        : (Math.abs(delta) < Math.abs(areaDelta(bestSize, requestedArea)) ? supportedSize : bestSize));
            }
        }

        return bestSize;
    }

    /**
     * Determines the correct orientation and rotation for the Camera display set using
     * Camera.setDisplayOrientation.
     *
     * @param cameraId the integer ID of the camera on the device.
     * @param activity the Activity to which the Camera is assigned, or to which the Camera is aligned.
     * @return the display orientation for the camera set using Camera.setDisplayOrientation.
     * @see android.hardware.Camera
     * @see android.app.Activity
     * @see OrientationUtils#getOrientation(android.app.Activity)
     * @see #getRotation(int, android.app.Activity)
     * @see android.hardware.Camera#getCameraInfo(int, android.hardware.Camera.CameraInfo)
     * @see android.hardware.Camera.CameraInfo
     * @see android.hardware.Camera.setDisplayOrientation(int)
     */
    public static int getDisplayOrientation(int cameraId, Activity activity) {
        int rotation = OrientationUtils.getOrientation(activity);
        int degrees;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Here cameraId is a camera index, as returned by findCamera, not a facing value.
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera, the sum is normalized and then subtracted from 360 to undo the
            // mirroring of the front preview.
            degrees = rotation + info.orientation;
            degrees = OrientationUtils.getNormalizedDegrees(degrees);
            degrees = (360 - degrees);
            // 360 - degrees gives 360 when degrees is 0, which is why the result is normalized a
            // second time.
            degrees = OrientationUtils.getNormalizedDegrees(degrees);
        } else {
            // The added 360 keeps the value non-negative for any rotation up to 360. For example,
            // a back sensor at 90 with rotation 0 gives 450 before normalization.
            degrees = OrientationUtils.getNormalizedDegrees(360 - rotation + info.orientation);
        }
        return degrees;
    }

    /**
     * Gets the most maximized size whose aspect ratio is preserved and is contained within
     * the provided dimensions specified in the measure specs.
     *
     * @param size the measured Camera.Size from which to find the most maximized size.
     * @param widthMeasureSpec a measure spec containing the width measurement for the search.
     * @param heightMeasureSpec a measure spec containing the height measurement for the search.
     * @return a Pair of width and height (as integer values) for the most maximized size of
     * the cameras size without distorting the aspect ratio.  The size can then be set through
     * the Camera API using Camera.Parameters.setPreviewSize or the size can be used to size
     * any other View to display camera content such as SurfaceView.
     * @see #getMaximizedSizeForPreviewAspectRatio(android.hardware.Camera, int, int)
     * @see #getMaximizedSizeForPreviewAspectRatio(android.hardware.Camera.Parameters, int, int)
     * @see android.util.Pair
     */
    public static Pair<Integer, Integer> getMaximizedSize(Camera.Size size, int widthMeasureSpec, int heightMeasureSpec) {
        Pair<Integer, Integer> dimensions = null;
        // A null size yields null rather than a default; this includes a null camera or null
        // parameters passed to the overloads.
        if (size != null) {
            // getSize drops the mode bits, so EXACTLY, AT_MOST and UNSPECIFIED specs are all
            // treated as plain bounds.
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            dimensions = ScaleUtils.rescaleAndPreserveAspectRatio(size.width, size.height, width, height);
        }
        return dimensions;
    }

    /**
     * Gets the most maximized size whose aspect ratio is preserved for the preview size of the specified camera.
     *
     * @param camera the Camera object.
     * @param widthMeasureSpec a measure spec containing the width measurement for the search.
     * @param heightMeasureSpec a measure spec containing the height measurement for the search.
     * @return a Pair of width and height (as integer values) for the most maximized size of the cameras preview size.
     * @see #getMaximizedSizeForPreviewAspectRatio(android.hardware.Camera, int, int)
     * @see #getMaximizedSize(android.hardware.Camera.Size, int, int)
     * @see android.hardware.Camera
     */
    public static Pair<Integer, Integer> getMaximizedSizeForPreviewAspectRatio(Camera camera, int widthMeasureSpec, int heightMeasureSpec) {
        // Parameters are fetched from the camera on every call, and a null camera leads to a null
        // result.
        Camera.Parameters cameraParameters = (camera != null ? camera.getParameters() : null);
        return getMaximizedSizeForPreviewAspectRatio(cameraParameters, widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gets the most maximized size whose aspect ratio is preserved for the preview size.
     *
     * @param cameraParameters the Camera.Parameters object of the camera.
     * @param widthMeasureSpec a measure spec containing the width measurement for the search.
     * @param heightMeasureSpec a measure spec containing the height measurement for the search.
     * @return a Pair of width and height (as integer values) for the most maximized size of the cameras preview size.
     * @see #getMaximizedSizeForPreviewAspectRatio(android.hardware.Camera, int, int)
     * @see #getMaximizedSize(android.hardware.Camera.Size, int, int)
     * @see android.hardware.Camera.Parameters#getPreviewSize()
     */
    public static Pair<Integer, Integer> getMaximizedSizeForPreviewAspectRatio(Camera.Parameters cameraParameters,
            int widthMeasureSpec,
            int heightMeasureSpec) {
        Camera.Size size = (cameraParameters != null ? cameraParameters.getPreviewSize() : null);
        return getMaximizedSize(size, widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Gets the Camera.Parameters for the back-facing camera of this device.
     *
     * @param context the current Context of the running Application prompting the need to obtain
     * parameters of the current camera.
     * @return the camera's Camera.Parameters object, or null if either the device does not have
     * a back-facing camera or access to the camera is not available.
     * @see android.content.Context
     */
    public static Camera.Parameters getParameters(Context context) {
        return getParameters(context, DEFAULT_RETRIES, DEFAULT_RETRY_DELAY, DEFAULT_RETRY_DELAY_TIME_UNIT);
    }

    /**
     * Gets the Camera.Parameters for the camera specified on this device.
     *
     * @param context the current Context of the running Application prompting the need to obtain
     * parameters of the camera.
     * @param cameraId an integer ID specifying the camera for which the Camera.Parameters will
     * be obtained.
     * @return the camera's Camera.Parameters object, or null if either the device does not have
     * the camera specified or access to the camera is not available.
     * @see android.content.Context
     */
    public static Camera.Parameters getParameters(Context context, int cameraId) {
        return getParameters(context, cameraId, DEFAULT_RETRIES, DEFAULT_RETRY_DELAY, DEFAULT_RETRY_DELAY_TIME_UNIT);
    }

    /**
     * Gets the Camera.Parameters for the back-facing camera of this device.
     *
     * @param context the current Context of the running Application prompting the need to obtain
     * parameters of the current camera.
     * @param retryCount the number of camera access retry attempts to make before giving up.
     * @param retryDelay the delay between each attempt.
     * @param retryDelayUnit the time unit measuring the duration of the delay.
     * @return the camera's Camera.Parameters object, or null if either the device does not have
     * a back-facing camera or access to the camera is not available.
     * @see android.content.Context
     */
    public static Camera.Parameters getParameters(Context context, int retryCount, int retryDelay, TimeUnit retryDelayUnit) {
        // findCamera falls back to index 0, so a device with no back-facing camera gets the
        // parameters of camera 0.
        return getParameters(context, findCamera(Camera.CameraInfo.CAMERA_FACING_BACK), retryCount, retryDelay, retryDelayUnit);
    }

    /**
     * Gets the Camera.Parameters for the camera specified on this device.
     *
     * @param context the current Context of the running Application prompting the need to obtain
     * parameters of the camera.
     * @param cameraId an integer ID specifying the camera for which the Camera.Parameters will
     * be obtained.
     * @param retryCount the number of camera access retry attempts to make before giving up.
     * @param retryDelay the delay between each attempt.
     * @param retryDelayUnit the time unit measuring the duration of the delay.
     * @return the camera's Camera.Parameters object, or null if either the device does not have
     * the camera specified or access to the camera is not available.
     * @see android.content.Context
     */
    public static Camera.Parameters getParameters(Context context, int cameraId, int retryCount, int retryDelay, TimeUnit retryDelayUnit) {
        android.hardware.Camera.Parameters cameraParameters = null;
        Camera camera = null;
        // If the camera feature check fails, null is returned without any open attempt.
        if (isCameraFeatureEnabled(context)) {
            try {
                // Open failures are retried and logged inside getCamera. This catch covers a
                // RuntimeException thrown by getParameters or one escaping getCamera; either way
                // the result is null.
                camera = getCamera(context, cameraId, retryCount, retryDelay, retryDelayUnit);
                if (camera != null) {
                    cameraParameters = camera.getParameters();
                }
            } catch (RuntimeException e) {
                log.warn(String.format("The camera is not currently available: %s", e.getMessage()));
            } finally {
                if (camera != null) {
                    // The camera is released on both success and failure whenever it was opened,
                    // so this method never leaves it held. Only the Parameters object is handed
                    // back.
                    camera.release();
                }
            }
        }

        return cameraParameters;
    }

    /**
     * Gets the orientation of the device necessary for Camera.Parameters.setRotation used to calculate
     * the JPEG orientation when capturing the image using the camera hardware.  This rotation can be
     * different from the display orientation, depending on the actual orientation of the device
     * (i.e. portrait, landscape, etc.) at the time the picture is taken.
     *
     * @param cameraId the ID of the camera.
     * @param activity the current Activity to which the camera is assigned and should be aligned.
     * @return an integer value indicating the rotation in O-360 degrees to rotate the
     * camera sensor to display a picture in the correct orientation, or null if the cameraId
     * is invalid or the activity is null.
     * @see android.hardware.Camera.getCameraInfo(int, android.hardware.Camera.CameraInfo)
     * @see android.hardware.Camera.CameraInfo
     * @see android.app.Activity
     * @see Camera.Parameters.setRotation(int)
     * @see #getRotation(int, int)
     * @see #getRotation(int, android.app.Activity, int)
     */
    public static Integer getRotation(int cameraId, Activity activity) {
        return getRotation(cameraId, activity, OrientationEventListener.ORIENTATION_UNKNOWN);
    }

    /**
     * Gets the orientation of the device necessary for Camera.Parameters.setRotation used to calculate
     * the JPEG orientation when capturing the image using the camera hardware.  This rotation can be
     * different from the display orientation, depending on the actual orientation of the device
     * (i.e. portrait, landscape, etc.) at the time the picture is taken.
     *
     * @param cameraId the ID of the camera.
     * @param activity the current Activity to which the camera is assigned and should be aligned.
     * @param orientation an integer value indicating the actual orientation of the device.
     * @return an integer value indicating the rotation in 0-360 degrees to rotate the
     * camera sensor to display a picture in the correct orientation, or null if the cameraId
     * is invalid or the orientation and activity are unknown.
     * @see android.hardware.Camera.getCameraInfo(int, android.hardware.Camera.CameraInfo)
     * @see android.hardware.Camera.CameraInfo
     * @see android.app.Activity
     * @see Camera.Parameters.setRotation(int)
     * @see #getRotation(int, int)
     * @see #getRotation(int, android.app.Activity)
     */
    public static Integer getRotation(int cameraId, Activity activity, int orientation) {
        Integer rotation = null;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // Any value other than ORIENTATION_UNKNOWN is taken as a known device orientation and
        // overrides the activity.
        boolean hasOrientation = (orientation != OrientationEventListener.ORIENTATION_UNKNOWN);

        // With neither a known orientation nor an activity, the result is null. Callers that unbox
        // it into an int must supply one of the two.
        if (hasOrientation || activity != null) {
            // Without a device orientation, 360 minus the activity's orientation stands in for it;
            // an activity orientation of 90 becomes 270.
            int degrees = hasOrientation ? orientation
                    : OrientationUtils.getNormalizedDegrees(360
                            - OrientationUtils.getOrientation(activity));
            degrees = OrientationUtils.getNormalizedOrientation(degrees);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front camera subtracts the device orientation from the sensor orientation,
                // while the back camera adds it. The back branch adds 360 before normalizing, so a
                // sensor at 90 with a device at 90 gives 540.
                rotation = OrientationUtils.getNormalizedDegrees(info.orientation - degrees);
            } else {
                rotation = OrientationUtils.getNormalizedDegrees(info.orientation + degrees + 360);
            }
        }

        return rotation;
    }

    /**
     * Gets the orientation of the device necessary for Camera.Parameters.setRotation used to calculate
     * the JPEG orientation when capturing the image using the camera hardware.  This rotation can be
     * different from the display orientation, depending on the actual orientation of the device
     * (i.e. portrait, landscape, etc.) at the time the picture is taken.  The rotation can be translated
     * directly from the devices OrientationListener.
     *
     * @param cameraId the ID of the camera.
     * @param orientation an integer value indicating the actual orientation of the device.
     * @return an integer value indicating the rotation in 0-360 degrees to rotate the
     * camera sensor to display a picture in the correct orientation, or null if the cameraId
     * is invalid or the orientation and activity are unknown.
     * @see android.view.OrientationListener
     * @see Camera.Parameters.setRotation(int)
     * @see #getRotation(int, int)
     * @see #getRotation(int, android.app.Activity)
     */
    public static Integer getRotation(int cameraId, int orientation) {
        return getRotation(cameraId, null, orientation);
    }

    /**
     * Gets the desired flash mode from a list of supported flash modes on this device with its camera.
     *
     * @param camera the Camera object.
     * @param desiredFlashModes a list of desired flash modes in the order of preference.
     * @return a String value specifying the desired flash mode if it is supported
     * by the device with its camera, or the flash mode currently configured with the camera.
     * @see Camera#getParameters()
     * @see Camera.Parameters#getFlashMode()
     * @see Camera.Parameters#setFlashMode(String)
     * @see #isFlashModeSupported(Camera, String)
     */
    public static String getSupportedFlashMode(Camera camera, String... desiredFlashModes) {
        // The supported modes and the current mode come from one Parameters snapshot. The camera
        // must be non-null here, unlike in isFlashModeSupported(Camera, String).
        Camera.Parameters parameters = camera.getParameters();
        String currentFlashMode = parameters.getFlashMode();
        if (desiredFlashModes != null) {
            // The first desired mode the camera supports wins, so argument order is the preference
            // order.
            for (String desiredFlashMode : desiredFlashModes) {
                if (isFlashModeSupported(parameters, desiredFlashMode)) {
                    return desiredFlashMode;
                }
            }
        }
        // This is reached with a null array, an empty array, or no supported match. The current
        // mode is returned even if it is null.
        return currentFlashMode;
    }

    /**
     * Gets the desired focus mode from a list of supported focus modes on this device with its camera.
     *
     * @param camera the Camera object.
     * @param desiredFocusModes a list of desired focus modes in the order of preference.
     * @return a String value specifying the desired focus mode if it is supported
     * by the device with its camera, or the focus mode currently configured with the camera.
     * @see Camera#getParameters()
     * @see Camera.Parameters#getFocusMode()
     * @see Camera.Parameters#setFocusMode(String)
     * @see #isFocusModeSupported(Camera, String)
     */
    public static String getSupportedFocusMode(Camera camera, String... desiredFocusModes) {
        // Same rules as the flash lookup: the camera must be non-null, and the first supported
        // desired mode wins.
        Camera.Parameters parameters = camera.getParameters();
        String currentFocusMode = parameters.getFocusMode();
        if (desiredFocusModes != null) {
            for (String desiredFocusMode : desiredFocusModes) {
                if (isFocusModeSupported(parameters, desiredFocusMode)) {
                    return desiredFocusMode;
                }
            }
        }
        return currentFocusMode;
    }

    /**
     * Gets the desired picture format if it is supported by the device with its camera.
     *
     * @param camera the Camera object.
     * @param desiredPictureFormat the desired picture format for the image taken with the camera.
     * @return an integer value specifying the desired picture format if it is supported
     * by the device with its camera, or the picture format currently configured with the camera.
     * @see Camera#getParameters()
     * @see Camera.Parameters#getPictureFormat()
     * @see Camera.Parameters#setPictureFormat(int)
     * @see #isSupportedPictureFormat(Camera, int)
     */
    public static int getSupportedPictureFormat(Camera camera, int desiredPictureFormat) {
        Camera.Parameters parameters = camera.getParameters();
        int currentPictureFormat = parameters.getPictureFormat();
        // The int format is boxed, so the check compares Integer values by equals against the
        // supported list.
        return (isSupportedPictureFormat(parameters, desiredPictureFormat) ? desiredPictureFormat
                : currentPictureFormat);
    }

    /**
     * Gets the desired picture size if it is supported by the device with its camera.  If the desired
     * picture size is not supported, then a new size is determined by the proximity of the desired
     * picture size to one of the supported sizes.  The old adage to always shoot for a higher resolution
     * image which can always be scaled down, as necessary, still applies in the context of this method.
     *
     * @param camera the Camera object.
     * @param width an integer value specifying the desired number of horizontal pixels in the image.
     * @param height an integer value specifying the desired number of vertical pixels in the image.
     * @return a Camera.Size object specifying the width and height pixel counts of the image that
     * will be taken using the camera.  If the camera does not supported the desired picture size, then
     * the camera size is selected to be the closest supported size to the desired size.
     * @see android.hardware.Camera.getParameters()
     * @see android.hardware.Camera.Parameters#getPictureSize()
     * @see android.hardware.Camera.Parameters#getSupportedPictureSizes()
     * @see android.hardware.Camera.Size
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int)
     */
    public static Camera.Size getSupportedPictureSize(Camera camera, int width, int height) {
        // The requested size doubles as the minimum. Supported sizes at least as wide and as tall
        // as requested are therefore preferred over closer, smaller ones.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size currentPictureSize = parameters.getPictureSize();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        return getSupportedSize("image", currentPictureSize, supportedPictureSizes, width, height,
                Pair.create(width, height));
    }

    /**
     * Gets the desired preview size if it is supported by the device with its camera.  If the desired
     * preview size is not supported, then a new size is determined by the proximity of the desired
     * preview size to one of the supported sizes.
     *
     * @param camera the Camera object.
     * @param width an integer value specifying the desired number of horizontal pixels in the preview image.
     * @param height an integer value specifying the desired number of vertical pixels in the preview image.
     * @return a Camera.Size object specifying the width and height pixel counts of the preview image.
     * If the camera does not supported the desired preview size, then the camera size is selected to be
     * the closest supported size to the desired size.
     * @see android.hardware.Camera.getParameters()
     * @see android.hardware.Camera.Parameters#getPreviewSize()
     * @see android.hardware.Camera.Parameters#getSupportedPreviewSizes()
     * @see android.hardware.Camera.Size
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int)
     */
    public static Camera.Size getSupportedPreviewSize(Camera camera, int width, int height, Camera.Size pictureSize) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size currentPreviewSize = parameters.getPreviewSize();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // pictureSize acts as the minimum, so the preview prefers sizes no smaller than the
        // capture size in either dimension. A null pictureSize means no minimum.
        return getSupportedSize("preview", currentPreviewSize, supportedPreviewSizes, width, height, pictureSize);
    }

    /**
     * Gets a supported size matching the desired image or video width and height.
     *
     * @param sizeType the type of size to find.
     * @param currentSize the current Camera.Size currently configured for the camera.
     * @param supportedSizes the List of Camera.Size objects supported by the camera hardware.
     * @param width the desired width in pixels of the supported size.
     * @param height the desired height in pixels of the supported size.
     * @return a supported Camera.Size object matching the desired width and height or Camera.Size object
     * most closely matching the desired width and height, or the current Camera.Size configured for the camera.
     * @see android.hardware.Camera.Size
     * @see java.util.List
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int, android.hardware.Camera.Size)
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int, android.util.Pair)
     */
    protected static Camera.Size getSupportedSize(String sizeType, Camera.Size currentSize, List<Camera.Size> supportedSizes,
            int width, int height) {
        // toPair(null) is null, which means no minimum applies.
        return getSupportedSize(sizeType, currentSize, supportedSizes, width, height, toPair(null));
    }

    /**
     * Gets a supported size matching the desired image or video width and height.
     *
     * @param sizeType the type of size to find.
     * @param currentSize the current Camera.Size currently configured for the camera.
     * @param supportedSizes the List of Camera.Size objects supported by the camera hardware.
     * @param width the desired width in pixels of the supported size.
     * @param height the desired height in pixels of the supported size.
     * @param minimumSize the minimum permissible size (as acceptable) when locating the supported size.
     * @return a supported Camera.Size object matching the desired width and height or Camera.Size object
     * most closely matching the desired width and height, or the current Camera.Size configured for the camera.
     * @see android.hardware.Camera.Size
     * @see java.util.List
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int, android.hardware.Camera.Size)
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int, android.util.Pair)
     */
    @SuppressLint("DefaultLocale")
    protected static Camera.Size getSupportedSize(String sizeType, Camera.Size currentSize, List<Camera.Size> supportedSizes,
            int width, int height, Pair<Integer, Integer> minimumSize) {
        Camera.Size actualSize = currentSize;
        Camera.Size requestedSize = null;
        String message;

        // If either length is DEFAULT_LENGTH (-1), the search is skipped and the current size is
        // kept. Width and height are overwritten with that size, so the check below compares the
        // current size with itself and its ratio test passes.
        if (width == DEFAULT_LENGTH || height == DEFAULT_LENGTH) {
            //@todo: try to do something smart like set the width and height to the device's woth and height, or the preferred image size in the user's settings?
            width = currentSize.width;
            height = currentSize.height;
            requestedSize = actualSize;
        } else {
            // The ratios are compared as doubles with ==. Division of whole numbers is correctly
            // rounded, so sizes with the same reduced ratio compare equal: 1280x720 and 1920x1080
            // both give 1.777... for 16:9. A 1280x768 size (1.666...) does not match.
            double requestAspectRatio = aspectRatio(width, height);
            List<Camera.Size> filteredSizes = new ArrayList<Camera.Size>();
            // supportedSizes must be non-null on this path. An exact width and height match ends
            // the scan at once and wins outright, even if it is below minimumSize.
            for (Camera.Size size : supportedSizes) {
                if (size.width == width && size.height == height) {
                    requestedSize = size;
                    break;
                } else if (aspectRatio(size) == requestAspectRatio) {
                    filteredSizes.add(size);
                }
            }

            if (requestedSize == null) {
                // First choice is the closest area among sizes with exactly the requested ratio.
                // Among those, sizes narrower or shorter than minimumSize are skipped.
                Camera.Size nearestSize = getBestMatchByArea(filteredSizes, width, height, minimumSize);

                //conditionally, tries to find a 'matching size' of any aspect ratio if the initially request/find size is not found
                if (nearestSize == null) {
                    //if a min size was explicitly specified but was unable to obtain a 'matching size'
                    //with a min size, then try again without a min size
                    if (minimumSize != null) {
                        // If the minimum rules out every same-ratio size, a same-ratio size below
                        // the minimum is still preferred over switching to another ratio.
                        nearestSize = getBestMatchByArea(filteredSizes, width, height, null);
                    }

                    // filteredSizes is always empty at this point. A non-empty list searched
                    // without a minimum always yields a size, so reaching here means no supported
                    // size has exactly the requested aspect ratio.
                    if (nearestSize == null) {
                        //try to find any size matching either the desired width or the desired height
                        for (Camera.Size size : supportedSizes) {
                            // Only sizes of a different ratio that share the requested width or
                            // height are added. For a 1280x720 request that takes 1280x960 or
                            // 960x720.
                            double aspectRatio = aspectRatio(size);
                            if (aspectRatio != requestAspectRatio && (size.width == width || size.height == height)) {
                                filteredSizes.add(size);
                            }
                        }

                        //as a last resort, fallback to sizing matching on area by comparing the any area'ed
                        //sizes against the desired size
                        if (filteredSizes.isEmpty()) {
                            // This runs only when no size shares the ratio, the width or the
                            // height. Every supported size then competes on area alone.
                            filteredSizes.addAll(supportedSizes);
                        }

                        nearestSize = getBestMatchByArea(filteredSizes, width, height, minimumSize);

                        //if no size meets the minimum size requirement, then try again without it
                        if (nearestSize == null && minimumSize != null) {
                            // Without a minimum, a non-empty list always yields a size.
                            // nearestSize therefore stays null here only when supportedSizes is
                            // empty, and currentSize is used.
                            nearestSize = getBestMatchByArea(filteredSizes, width, height);
                        }
                    }
                }

                //if all else fails, revert to the current size configured on the supported sized
                requestedSize = (nearestSize == null ? currentSize : nearestSize);
            }
        }

        actualSize = requestedSize;

        // This check runs after selection and only decides the log level; the returned size is the
        // same either way. Unlike the search, the minimum here compares area rather than each
        // dimension. For example, 1600x600 passes an 800x800 minimum because 960000 >= 640000.
        double requestedAspectRatio = aspectRatio(width, height);
        double actualAspectRatio = aspectRatio(actualSize);
        boolean supported = ((actualAspectRatio == requestedAspectRatio) && (minimumSize == null || area(actualSize) >= area(minimumSize)));
        // %1.2f formats with the default locale, hence the DefaultLocale lint suppression on this
        // method. 1.777 prints as 1.78 or 1,78 depending on locale.
        message = String.format("Selected supported %s size: %s x %s with aspect ratio: %1.2f for requested %s size: %s x %s with aspect ratio: %1.2f",
                sizeType,
                actualSize.width,
                actualSize.height,
                actualAspectRatio,
                sizeType,
                width, height,
                requestedAspectRatio);

        if (supported) {
            log.info(message);
        } else {
            log.warn(message);
        }

        return actualSize;
    }

    /**
     * Gets a supported size matching the desired image or video width and height.
     *
     * @param sizeType the type of size to find.
     * @param currentSize the current Camera.Size currently configured for the camera.
     * @param supportedSizes the List of Camera.Size objects supported by the camera hardware.
     * @param width the desired width in pixels of the supported size.
     * @param height the desired height in pixels of the supported size.
     * @param minimumSize the minimum permissible size (as acceptable) when locating the
     * supported size.
     * @return a supported Camera.Size object matching the desired width and height or Camera.Size object
     * most closely matching the desired width and height, or the current Camera.Size configured for the
     * camera.
     * @see android.hardware.Camera.Size
     * @see android.util.Pair
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int)
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int, android.hardware.Camera.Size)
     */
    protected static Camera.Size getSupportedSize(String sizeType, Camera.Size currentSize, List<Camera.Size> supportedSizes,
            int width, int height, Camera.Size minimumSize) {
        return getSupportedSize(sizeType, currentSize, supportedSizes, width, height, toPair(minimumSize));
    }

    /**
     * Gets the desired video size if it is supported by the device with its camera.  If the desired
     * video size is not supported, then a new size is determined by the proximity of the desired
     * video size to one of the supported sizes.  The old adage to always shoot for a higher resolution
     * video which can always be scaled down, as necessary, still applies in the context of this method.
     *
     * @param camera the Camera object.
     * @param width an integer value specifying the desired number of horizontal pixels in the video image.
     * @param height an integer value specifying the desired number of vertical pixels in the video image.
     * @return a Camera.Size object specifying the width and height pixel counts of the video that
     * will be taken using the camera.  If the camera does not supported the desired video size, then
     * the camera size is selected to be the closest supported size to the desired size.
     * @see android.hardware.Camera.getParameters()
     * @see android.hardware.Camera.Parameters#getPreviewSize()
     * @see android.hardware.Camera.Parameters#getSupportedPreviewSizes()
     * @see android.hardware.Camera.Parameters#getSupportedVideoSizes()
     * @see android.hardware.Camera.Size
     * @see #getSupportedSize(String, android.hardware.Camera.Size, java.util.List, int, int)
     */
    public static Camera.Size getSupportedVideoSize(Camera camera, int width, int height) {
        Camera.Parameters parameters = camera.getParameters();
        // The current preview size stands in as the current video size.
        Camera.Size currentVideoSize = parameters.getPreviewSize();
        List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        // A null list means the camera reports no separate video sizes, so the preview sizes are
        // used instead. No minimum applies to video.
        if (supportedVideoSizes == null) {
            supportedVideoSizes = parameters.getSupportedPreviewSizes();
        }
        return getSupportedSize("video", currentVideoSize, supportedVideoSizes, width, height);
    }

    /**
     * Determines whether the area whose number of pixels is represented by the specified Camera.Size object
     * lies within the specified range around the desired area's number of pixels.
     *
     * @param requested the Camera.Size defining the requested area and number of pixels within that area
     * being tested.
     * @param width the width (number of horizontal pixels) of the actual area being evaluated.
     * @param height the height (number of vertical pixels) of the actual area being evaluated.
     * @param tolerance the percent difference or range under which the requested area is acceptable
     * for evaluation.
     * @return a boolean value indicating if the difference in areas falls within the specified range.
     * @see #areaDelta(android.hardware.Camera.Size, Number)
     * @see android.hardware.Camera.Size
     */
    protected static boolean isAreaDeltaWithinTolerance(Camera.Size requested, int width, int height, double tolerance) {
        int area = area(width, height);
        // The delta is divided by the width x height area, so tolerance is a fraction rather than
        // a percent. 1280x960 against 1280x720 gives 307200 / 921600 = 0.33, which is outside
        // 0.25. A zero area makes the division Infinity or NaN, and the check returns false.
        double difference = ((double) areaDelta(requested, area) / area);
        return (Math.abs(difference) <= tolerance);
    }

    /**
     * Determines whether the device's auto-focus capabilities or whether the device's camera is set to
     * focus on either autofocus, autofocus continuous picture or autofocus continuous video.
     *
     * @param camera the camera of the device.
     * @return a boolean value determining whether either autofocus is enabled or whether the camera is set
     * to 'auto', 'continuous picture' or 'continuous video' modes.
     * @see android.hardware.Camera
     * @see #isAutoFocusContinuousPictureOrVideo(android.hardware.Camera)
     * @see #isFocusMode(android.hardware.Camera, String)
     */
    public static boolean isAutoFocus(Camera camera) {
        // This reads the focus mode currently set, not what the hardware supports. Each
        // isFocusMode call fetches the parameters again.
        return (isFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO)
                || isAutoFocusContinuousPictureOrVideo(camera));
    }

    /**
     * Determines whether either the device's auto-focus capabilities continuous picture or auto-focus
     * continuous video or whether the device's camera is set to focus on either autofocus continuous
     * pictures or on autofocus continuous video.
     *
     * @param camera the camera of the device.
     * @return a boolean value determining whether either autofocus is enabled or whether the camera is set
     * to 'continuous picture' or 'continuous video' modes.
     * @see android.hardware.Camera
     * @see #isFocusMode(android.hardware.Camera, String)
     */
    public static boolean isAutoFocusContinuousPictureOrVideo(Camera camera) {
        return (isFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                || isFocusMode(camera, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
    }

    /**
     * Determines whether a device has any camera hardware feature,
     *
     * @param context the current Context of the running Application.
     * @return a boolean value indicating whether the device has a 'camera' hardware feature.  Note,
     * this does not necessarily mean that the device has a camera, but rather the Android Runtime
     * is reporting whether the camera hardware on the device is enabled at all!
     * @see android.content.Context
     * @see android.content.pm.PackageManager#hasSystemFeature(String)
     * @see android.content.pm.PackageManager#FEATURE_CAMERA_ANY
     */
    public static boolean isCameraFeatureEnabled(Context context) {
        // FEATURE_CAMERA_ANY covers a camera facing either way, so a device with only a front
        // camera reports true here too.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Determines whether the specified flash mode is currently supported by the camera.
     *
     * @param camera the open Camera device object.
     * @param flashMode the desired flash mode.
     * @return a boolean value indicating whether the desired flash mode is supported
     * by the camera or not.
     * @see android.hardware.Camera
     * @see android.hardware.Camera.Parameters
     * @see #isFlashModeSupported(Camera.Parameters, String)
     * @see #isSupported(java.util.Collection, Object)
     */
    public static boolean isFlashModeSupported(Camera camera, String flashMode) {
        return (camera != null && isFlashModeSupported(camera.getParameters(), flashMode));
    }

    /**
     * Determines whether the specified flash mode is supported by the device's camera.
     *
     * @param cameraParameters the Camera.Parameters specifying various camer settings.
     * @param flashMode the desired flash mode.
     * @return a boolean value indicating whether the desired flash mode is supported
     * by the device's camera or not.
     * @see android.hardware.Camera.Parameters
     * @see #isFlashModeSupported(android.hardware.Camera, String)
     * @see #isSupported(java.util.Collection, Object)
     */
    public static boolean isFlashModeSupported(Camera.Parameters cameraParameters, String flashMode) {
        return (cameraParameters != null && isSupported(cameraParameters.getSupportedFlashModes(), flashMode));
    }

    /**
     * Determines whether the specified camera is in a particular focus mode.
     *
     * @param camera the Camera to test its focus mode.
     * @param focusMode a String value specifying the focus mode of the device's camera.
     * @return a boolean value determining whether the specified camera is set to the specified focus mode.
     * @see android.hardware.Camera#getParameters()
     * @see android.hardware.Camera.Parameters#getFocusMode()
     * @see org.apache.commons.lang3.StringUtils#equals(CharSequence, CharSequence)
     */
    public static boolean isFocusMode(Camera camera, String focusMode) {
        // StringUtils.equals is null-safe: a null current mode matches a null focusMode and
        // nothing else.
        return (camera != null && StringUtils.equals(camera.getParameters().getFocusMode(), focusMode));
    }

    /**
     * Determines whether the specified focus mode is supported by the camera.
     *
     * @param camera the open Camera device object.
     * @param focusMode a String specifying the desired focus mode.
     * @return a boolean value indicating whether the focus mode is supported by the current camera.
     * @see #isFocusModeSupported(android.hardware.Camera.Parameters, String)
     * @see #isSupported(java.util.Collection, Object)
     */
    public static boolean isFocusModeSupported(Camera camera, String focusMode) {
        return (camera != null && isFocusModeSupported(camera.getParameters(), focusMode));
    }

    /**
     * Determines whether the specified focus mode is supported by the device's camera.
     *
     * @param cameraParameters the Camera.Parameters of the device's camera.
     * @param focusMode the desired focus mode.
     * @return a boolean value indicating whether the desired focus mode is supported
     * by the device's camera or not.
     * @see android.hardware.Camera.Parameters
     * @see #isFocusModeSupported(android.hardware.Camera, String)
     * @see #isSupported(java.util.Collection, Object)
     */
    public static boolean isFocusModeSupported(Camera.Parameters cameraParameters, String focusMode) {
        return (cameraParameters != null && isSupported(cameraParameters.getSupportedFocusModes(), focusMode));
    }

    /**
     * Determines whether the given value or object is supported as an element of the Collection.
     *
     * @param <T> the object type of the elements in the Collection.
     * @param collection the Collection of objects for which the value is to tested.
     * @param value the object/value to test for inclusion in the Collection.
     * @return a boolean value indicating whether the object is in the Collection.
     * @see java.util.Collection#contains(Object)
     */
    protected static <T> boolean isSupported(Collection<T> collection, T value) {
        // contains uses equals, so String modes and boxed Integer formats match by value. A null
        // collection counts as unsupported.
        return (collection != null && collection.contains(value));
    }

    /**
     * Determines whether the desired picture format is supported by the camera for capturing still images.
     *
     * @param camera the current open Camera device object.
     * @param pictureFormat the desired picture format for still image capture.
     * @return a boolean value specifying if the picture format is supported by the camera.
     * @see #isSupportedPictureFormat(android.hardware.Camera.Parameters, int)
     */
    public static boolean isSupportedPictureFormat(Camera camera, int pictureFormat) {
        return (camera != null && isSupportedPictureFormat(camera.getParameters(), pictureFormat));
    }

    /**
     * Determines whether the desired picture format is supported by the camera for capturing still images.
     *
     * @param cameraParameters the current Camera.Parameters of the camera.
     * @param pictureFormat the desired picture format for still image capture.
     * @return a boolean value specifying if the picture format is supported by the camera.
     * @see #isSupportedPictureFormat(android.hardware.Camera, int)
     */
    public static boolean isSupportedPictureFormat(Camera.Parameters cameraParameters, int pictureFormat) {
        return (cameraParameters != null && isSupported(cameraParameters.getSupportedPictureFormats(), pictureFormat));
    }

    /**
     * Determines whether the desired picture size the width and height pixel dimensions for captured still
     * images is supported by the camera taking the image.
     *
     * @param camera the device's current open Camera object.
     * @param width an integer value specifying the desired number of horizontal pixels in the image.
     * @param height an integer value specifying the desired number of vertical pixels in the image.
     * @return a boolean value specifying if the picture size is supported by the camera.
     * @see #isSupportedPictureSize(android.hardware.Camera.Parameters, int, int)
     */
    public static boolean isSupportedPictureSize(Camera camera, int width, int height) {
        return (camera != null && isSupportedPictureSize(camera.getParameters(), width, height));
    }

    /**
     * Determines whether the desired picture size the width and height pixel dimensions for captured still
     * images is supported by the camera taking the image.
     *
     * @param cameraParameters the current Camera.Parameters of the camera.
     * @param width an integer value specifying the desired number of horizontal pixels in the image.
     * @param height an integer value specifying the desired number of vertical pixels in the image.
     * @return a boolean value specifying if the picture size is supported by the camera.
     * @see android.hardware.Camera.Size
     * @see #isSupportedPictureSize(android.hardware.Camera, int, int)
     */
    public static boolean isSupportedPictureSize(Camera.Parameters cameraParameters, int width, int height) {
        boolean supported = false;

        if (cameraParameters != null) {
            for (Camera.Size size : cameraParameters.getSupportedPictureSizes()) {
                // Only an exact width and height match counts; 720x1280 does not match 1280x720.
                if (size.width == width && size.height == height) {
                    supported = true;
                    break;
                }
            }
        }

        return supported;
    }

    /**
     * A convenience method used to obtain the next available camera on the device for the specified
     * camera configuration.
     *
     * @param activity the android.app.Activity to which the Camera will be assigned.
     * @param cameraId the integer ID value specifying whether to get the front or back camera.
     * @param width an integer value specifying the width of the surface the camera will be viewed on.
     * @param height an integer value specifying the height of the surface the camera will be viewed on.
     * @param quality the JPEG quality of pictures taken with the camera.  1 is low quality,
     * 100 is the highest quality.
     * @param record a boolean flag indicating whether the Camera is being used for video recording or
     * not (is used for image capturing).
     * @param focusMode is the desired camera focus mode.
     * @param flashMode is the desired camera flash mode.
     * @return a configured Camera with the specifications of the camera initialized correctly for display
     * on the surface.  If the camera cannot be obtained or acquired, then null is returned.
     * @see android.hardware.Camera
     * @see android.app.Activity
     * @see #getCamera(android.app.Activity, int, int, int, boolean, String, String, int)
     */
    public static Camera getCamera(Activity activity, int cameraId, int width, int height, int quality, boolean record,
            String focusMode, String flashMode) {
        return getCamera(activity, cameraId, width, height, quality, record, focusMode, flashMode,
                OrientationEventListener.ORIENTATION_UNKNOWN);
    }

    /**
     * A convenience method used to obtain the next available camera on the device for the specified
     * camera configuration.
     *
     * @param activity the android.app.Activity to which the Camera will be assigned.
     * @param cameraId the integer ID value specifying whether to get the front or back camera.
     * @param width an integer value specifying the width of the surface the camera will be viewed on.
     * @param height an integer value specifying the height of the surface the camera will be viewed on.
     * @param quality the JPEG quality of pictures taken with the camera.  1 is low quality,
     * 100 is the highest quality.
     * @param record a boolean flag indicating whether the Camera is being used for video recording or
     * not (is used for image capturing).
     * @param focusMode is the desired camera focus mode.
     * @param flashMode is the desired camera flash mode.
     * @param orientation an integer value specifying the orientation of the device.
     * @return a configured Camera with the specifications of the camera initialized correctly for display
     * on the surface.  If the camera cannot be obtained or acquired, then null is returned.
     * @see android.hardware.Camera
     * @see android.app.Activity
     * @see #getCamera(android.app.Activity, int, int, int, boolean, String, String, Integer, int, int, java.util.concurrent.TimeUnit)
     */
    public static Camera getCamera(Activity activity, int cameraId, int width, int height, int quality, boolean record,
            String focusMode, String flashMode, int orientation) {
        return getCamera(activity,
                cameraId,
                width,
                height,
                quality,
                record,
                focusMode,
                flashMode,
                orientation,
                DEFAULT_RETRIES,
                DEFAULT_RETRY_DELAY,
                DEFAULT_RETRY_DELAY_TIME_UNIT);
    }

    /**
     * A convenience method used to obtain the next available camera on the device for the specified
     * camera configuration.
     *
     * @param activity the android.app.Activity to which the Camera will be assigned.
     * @param cameraId the integer ID value specifying whether to get the front or back camera.
     * @param width an integer value specifying the width of the surface the camera will be viewed on.
     * @param height an integer value specifying the height of the surface the camera will be viewed on.
     * @param quality the JPEG quality of pictures taken with the camera.  1 is low quality,
     * 100 is the highest quality.
     * @param record a boolean flag indicating whether the Camera is being used for video recording or
     * not (is used for image capturing).
     * @param focusMode is the desired camera focus mode.
     * @param flashMode is the desired camera flash mode.
     * @param orientation an integer value specifying the orientation of the device.
     * @return a configured Camera with the specifications of the camera initialized correctly for display
     * on the surface.  If the camera cannot be obtained or acquired, then null is returned.
     * @see android.hardware.Camera
     * @see android.app.Activity
     * @see android.app.Activity
     */
    public static Camera getCamera(Activity activity, int cameraId, int width, int height, int quality, boolean record,
            String focusMode, String flashMode, Integer orientation, int retryCount, int retryDelay, TimeUnit retryDelayUnit) {
        // The open follows the given retry count and delay. If it fails, none of the configuration
        // below runs and null is returned.
        Camera camera = getCamera(activity, cameraId, retryCount, retryDelay, retryDelayUnit);
        if (camera != null) {
            try {
                // set camera to continuous focus if supported, otherwise fall back to auto or infinity
                Camera.Parameters cameraParameters = camera.getParameters();
                // type is used only in the log message.
                String type = (record ? "videos" : "pictures");
                // NOTE: no point using video focus mode if recording a picture
                String desiredFocusMode = StringUtils.defaultString(focusMode,
                        (record ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                                : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));

                // defaultString replaces only null, so an empty focusMode stays empty and just fails
                // the support check. The preference order is the desired mode, continuous picture,
                // auto, then infinity. If none is supported, the current mode is kept.
                focusMode = CameraUtils.getSupportedFocusMode(camera, desiredFocusMode,
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        Camera.Parameters.FOCUS_MODE_AUTO,
                        Camera.Parameters.FOCUS_MODE_INFINITY);

                // set camera flash to automatically fire
                String desiredFlashMode = StringUtils.defaultString(flashMode,
                        Camera.Parameters.FLASH_MODE_AUTO);
                // Flash defaults to auto when null. An unsupported choice falls back to the current
                // mode, which may be null; in that case it is left unset below.
                flashMode = CameraUtils.getSupportedFlashMode(camera, desiredFlashMode);

                // The picture size uses the requested width and height as its own minimum.
                Camera.Size defaultPictureSize = getSupportedPictureSize(camera, width, height);

                // A video size is chosen only when recording. Otherwise the picture size sets the
                // preview minimum.
                Camera.Size defaultVideoSize = (record ? CameraUtils.getSupportedVideoSize(camera, width, height) : null);

                // The preview prefers sizes at least as large as the capture size in both dimensions:
                // the video size when recording, the picture size otherwise.
                Camera.Size defaultPreviewSize = getSupportedPreviewSize(camera, width, height,
                        (defaultVideoSize != null ? defaultVideoSize : defaultPictureSize));

                // Display orientation follows the activity only. The rotation below prefers the passed
                // device orientation and falls back to the activity.
                int displayOrientation = getDisplayOrientation(cameraId, activity);
                int rotation = getRotation(cameraId, activity, orientation);

                // The helpers above only read parameters. Every change collects in cameraParameters
                // and reaches the camera in the single setParameters call below.
                if (focusMode != null) {
                    cameraParameters.setFocusMode(focusMode);
                }

                if (flashMode != null) {
                    cameraParameters.setFlashMode(flashMode);
                }

                cameraParameters.setPictureFormat(PixelFormat.JPEG);
                // quality is passed through without a range check; the JPEG quality scale runs from 1
                // to 100.
                cameraParameters.setJpegQuality(quality);

                // configure the preview and picture sizes
                cameraParameters.setPreviewSize(defaultPreviewSize.width, defaultPreviewSize.height);
                cameraParameters.setPictureSize(defaultPictureSize.width, defaultPictureSize.height);

                // picture orientation
                cameraParameters.setRotation(rotation);

                log.info(String.format("Configuring camera to capture %s x %s %s with preview %s x %s, rotation: %s, quality: %s, focus mode: %s, and flash mode: %s",
                        defaultPictureSize.width, defaultPictureSize.height, type,
                        defaultPreviewSize.width, defaultPreviewSize.height,
                        rotation, quality, focusMode, flashMode));

                // apply all the camera configuration changes
                camera.setParameters(cameraParameters);

                // configure display for correct size (preview)
                camera.setDisplayOrientation(displayOrientation);
            } catch (RuntimeException e) {
                // A camera that fails to configure is released, so the device camera is not left
                // locked.
                camera.release();
                throw e;
            }
        }

        return camera;
    }

    /**
     * Acquires the camera on the device.
     *
     * @param context the application Context.
     * @param cameraId the camera ID of the camera to acquire.
     * @param retryCount the number of retries to try to get the camera if initially unavailable.
     * @param retryDelay the delay between attempts to grab the camera.
     * @param retryDelayUnit the time unit for the delay between camera grab attempts.
     * @return the camera for the given ID, if available.
     * @see android.hardware.Camera#open(int)
     */
    public static Camera getCamera(Context context, int cameraId, int retryCount, int retryDelay, TimeUnit retryDelayUnit) {
        Camera camera = null;
        if (isCameraFeatureEnabled(context)) {
            // A negative retryCount counts as zero, so there is always at least one attempt. The
            // default of 4 retries gives 5 attempts.
            int retries = Math.max(0, retryCount);
            int attempts = retries + 1;
            RuntimeException re = null;

            // The loop ends on the first successful open, so later attempts and their delays never
            // happen.
            for (int attempt = 1; camera == null && attempt <= attempts; ++attempt) {
                try {
                    log.info(String.format("Attempt %s of %s to acquire camera", attempt, attempts));
                    // Camera.open throws a RuntimeException when the camera is in use or can't be
                    // connected; that exception is what leads to a retry.
                    camera = Camera.open(cameraId);
                    log.info(String.format("Successfully acquired camera on attempt %s of %s", attempt, attempts));
                } catch (RuntimeException e) {
                    re = e;
                    log.warn(String.format("The camera was not available on aquisition attempt %s of %s: %s", attempt, attempts, re.getMessage()));

                    // No sleep follows the last attempt. With the defaults, the worst case is 4
                    // sleeps of 1000 ms plus the time spent in the opens.
                    if (attempt < attempts) {
                        // TimeUnit conversion truncates. 1 SECONDS becomes 1000 ms, and a delay
                        // finer than one millisecond becomes 0.
                        long delayInMillis = TimeUnit.MILLISECONDS.convert(retryDelay, retryDelayUnit);
                        log.info(String.format("Waiting %s milliseconds before next attempt to acquire camera", delayInMillis));
                        try {
                            Thread.sleep(delayInMillis);
                        } catch (InterruptedException ie) {
                            log.warn("Interrupted while attempting to acquire camera: The camera has not been acquired");
                            // The interrupt flag is restored and null is returned at once, since
                            // camera is still null here. The failure log below is skipped.
                            Thread.currentThread().interrupt();
                            return camera;
                        }
                    }
                }
            }

            if (camera == null) {
                String message = String.format("The camera is not currently available: %s attempts to acquire the camera were made", attempts);
                // re holds the last open failure and is logged with its stack trace.
                if (re != null) {
                    log.error(message, re);
                } else {
                    log.warn(message);
                }
            }
        } else {
            log.warn("This device does not have a camera feature enabled");
        }

        return camera;
    }

    /**
     * Converts the specified Camera.Size into a Pair of Integer width and height.
     *
     * @param size the Camera.Size to convert into a Pair or Integer width and height values.
     * @return a Pair of Integer width and height values.
     * @see android.util.Pair
     * @see android.hardware.Camera.Size
     */
    protected static Pair<Integer, Integer> toPair(Camera.Size size) {
        // A null size maps to null, which getSupportedSize reads as no minimum.
        return (size != null ? Pair.create(size.width, size.height) : null);
    }

}
