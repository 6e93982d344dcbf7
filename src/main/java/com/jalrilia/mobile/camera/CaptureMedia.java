/*
 * Runs a camera screen that captures one picture or video into the File supplied by the caller's
 * intent, lets the user confirm it, and returns it as the activity result. onCreate reads the
 * mode, any saved state and camera id, picks a layout and camera and wires the buttons. Each
 * onResume starts the orientation monitor and then captures, confirms or accepts according to the
 * saved State. Pictures go takePicture, savePicture, postProcess, confirm; videos go
 * startRecording, stopRecording, confirm. Confirmation either launches ConfirmMedia for a result
 * or shows ConfirmImage inline, and accept can copy the file into a public album.
 */
package com.jalrilia.mobile.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.mobile.DdcActivity;
import com.jalrilia.mobile.util.ActivityHelper;
import com.jalrilia.mobile.util.CameraUtils;
import com.jalrilia.mobile.util.DeviceOrientationMonitor;
import com.jalrilia.mobile.util.FileInfo;
import com.jalrilia.mobile.util.ImageUtils;
import com.jalrilia.mobile.util.Messages;
import com.jalrilia.mobile.util.ScaleUtils;

import ford.direct.mobile.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registered with the orientation monitor for three kinds of events; only the camera rotation and
 * rotation delta callbacks do any work, and orientation changes are ignored.
 */
public class CaptureMedia extends DdcActivity implements DeviceOrientationMonitor.OrientationChangedListener,
    DeviceOrientationMonitor.CameraRotationChangedListener, DeviceOrientationMonitor.RotationDeltaChangedListener
{
    /**
     * These values are used as the camera facing passed to CameraUtils.findCamera.
     */
    public static enum CameraDirection
    {
        // @formatter:off
            FACING_FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT), 
            FACING_BACK(Camera.CameraInfo.CAMERA_FACING_BACK);
            // @formatter:on

        private int direction;

        private CameraDirection(final int direction)
        {
            setDirection(direction);
        }

        protected int getDirection()
        {
            return direction;
        }

        protected void setDirection(final int direction)
        {
            this.direction = direction;
        }
    }

    /**
     * Read from EXTRA_MODE in onCreate, with PICTURE as the default; it sets the camera open
     * parameters, the continuous focus mode, the album folder, the file prefix and which buttons
     * are shown.
     */
    public static enum Mode
    {
        // @formatter:off
        PICTURE, 
        VIDEO;
        // @formatter:on
    }

    /**
     * Prefixes of the album file names built in getMediaStoreTarget; each is followed by an
     * underscore and the capture file's last-modified time in yyyyMMdd_HHmmss form.
     */
    protected static final String ALBUM_FILE_GENERIC_PREFIX = "FILE";

    protected static final String ALBUM_FILE_IMAGE_PREFIX = "IMG";

    protected static final String ALBUM_FILE_VIDEO_PREFIX = "VID";

    public static final int AUDIO_CHANNELS = 1;

    /**
     * getAudioEncodingBitrate multiplies this by the channel count, so one channel gives 56000 bps
     * and two give 112000 bps unless EXTRA_AUDIO_ENCODING_BITRATE overrides it.
     */
    public static final int AUDIO_ENCODING_BITRATE_PER_CHANNEL = 56000;

    public static final int AUDIO_SAMPLING_RATE = 44100;

    /**
     * Keys under which onSaveInstanceState stores the camera id and the State; onCreate reads both
     * back so a recreated activity keeps its camera and its place in the flow.
     */
    protected static final String BUNDLE_CAMERA_ID = "cameraId";

    protected static final String BUNDLE_STATE = "state";

    /**
     * Side in view pixels of the square focus area in calculateTapArea; the metering square uses
     * 1.5 times this, which truncates to 187 pixels.
     */
    public static final int DEFAULT_FOCUS_AREA_DISTANCE = 125;

    // @formatter:off
    public static final int DEFAULT_LENGTH = -1;

    public static final int DEFAULT_OVERLAY_OPACITY = 0x80;

    /**
     * Used when EXTRA_QUALITY is absent, both when opening the camera and as the compression
     * quality when postProcess rewrites the picture.
     */
    public static final int DEFAULT_QUALITY = 100;

    public static final String EXTRA_ALBUM                          = "mediaStore.album";

    public static final String EXTRA_AUDIO_CHANNELS                 = "audioChannels";

    public static final String EXTRA_AUDIO_ENCODING_BITRATE         = "audioEncodingBitrate";

    public static final String EXTRA_AUDIO_SAMPLING_RATE            = "audioSamplingRate";

    public static final String EXTRA_CAMERA_DIRECTION               = "cameraDirection";

    /**
     * Holds the output File; getFile casts this extra, and savePicture, the media recorder,
     * cleanup and accept all use it, so the caller has to supply it. accept also returns it under
     * this key.
     */
    public static final String EXTRA_FILE                           = "file";

    public static final String EXTRA_FLASH_MODE                     = "flashMode";

    /**
     * A Bitmap.CompressFormat; when it is absent JPEG is used, and any other value makes
     * postProcess re-encode and rewrite the picture.
     */
    public static final String EXTRA_FORMAT                         = "format";

    /**
     * With EXTRA_WIDTH, a requested size; DEFAULT_LENGTH (-1) is passed to CameraUtils unchanged,
     * and postProcess resizes only when both width and height differ from -1.
     */
    public static final String EXTRA_HEIGHT                         = "height";

    public static final String EXTRA_I18N_ACCEPT_PICTURE            = "i18n.picture.accept";

    public static final String EXTRA_I18N_CANCEL                    = "i18n.cancel";

    public static final String EXTRA_I18N_LABEL                     = "i18n.label";

    public static final String EXTRA_I18N_MESSAGE_CAMERA_ERROR      = "i18n.message.camera.error";

    public static final String EXTRA_I18N_MESSAGE_VIDEO_MAX_DURATION = "i18n.message.video.maxDuration";

    public static final String EXTRA_I18N_MESSAGE_VIDEO_MAX_FILESIZE = "i18n.message.video.maxFilesize";

    public static final String EXTRA_I18N_OVERLAY_TEXT              = "i18n.overlay";

    public static final String EXTRA_I18N_RETAKE_PICTURE            = "i18n.picture.retake";

    public static final String EXTRA_I18N_TITLE                     = "i18n.title";

    public static final String EXTRA_I18N_VIDEO_RECORD              = "i18n.video.record";

    public static final String EXTRA_I18N_VIDEO_STOP                = "i18n.video.stop";

    /**
     * When true, the legacy layout is used, ConfirmImage confirms pictures inline,
     * ORIENTATION_UNKNOWN is passed when opening the camera, and media store saving defaults to
     * off; video mode ignores it for confirmation and for the controls.
     */
    public static final String EXTRA_LEGACY_CAMERA_MODE             = "legacyCameraMode";

    /**
     * Defaults to the opposite of the legacy flag, so only the media capture flow saves to the
     * album unless the caller says otherwise.
     */
    public static final String EXTRA_MEDIA_STORE_ENABLED            = "mediaStore.enabled";

    /**
     * Defaults to true, which puts both pictures and videos under DCIM/<album> instead of Pictures
     * or Movies.
     */
    public static final String EXTRA_MEDIA_STORE_GROUP_PICTURES_AND_VIDEOS = "mediaStore.groupPicturesAndVideos";

    public static final String EXTRA_MODE                           = "mode";

    public static final String EXTRA_OVERLAY_OPACITY                = "overlayOpacity";

    public static final String EXTRA_QUALITY                        = "quality";

    public static final String EXTRA_VIDEO_ENCODING_BITRATE         = "videoEncodingBitrate";
    // @formatter:on

    public static final String EXTRA_VIDEO_MAX_DURATION = "videoMaxDuration";

    /**
     * Read as a long; the value -1 (UNLIMITED) leaves the recorder without a file size limit.
     */
    public static final String EXTRA_VIDEO_MAX_SIZE = "videoMaxSize";

    public static final String EXTRA_WIDTH = "width";

    // @formatter:off
    private static final int ID_ACCEPT_PICTURE       = R.id.accept_picture;

    private static final int ID_CAPTURE_PICTURE      = R.id.capture_picture;

    private static final int ID_LABEL                = R.id.label;

    /**
     * getLayoutId chooses between these two layouts on the legacy flag; the views looked up for
     * each mode later are found in the chosen layout.
     */
    private static final int ID_LAYOUT_CAMERA        = R.layout.camera;

    private static final int ID_LAYOUT_CAPTURE_MEDIA = R.layout.capture_media;

    private static final int ID_MESSAGE_CAMERA_ERROR = R.string.camera_message_error;

    private static final int ID_MESSAGE_MAX_DURATION = R.string.camera_message_max_duration_reached;

    private static final int ID_MESSAGE_MAX_SIZE     = R.string.camera_message_max_size_reached;

    private static final int ID_OVERLAY_TEXT         = R.id.overlay_text;

    private static final int ID_PREVIEW_FRAME        = R.id.camera_preview_frame;

    private static final int ID_RECORD               = R.id.record;

    private static final int ID_RECORDING_STATUS     = R.id.recording_status;

    private static final int ID_RETAKE_PICTURE       = R.id.retake_picture;

    private static final int ID_STOP                 = R.id.stop;

    private static final int ID_TAKE_PICTURE         = R.id.take_picture;

    private static final int ID_TITLE                = R.id.title;

    /**
     * Request code for the ConfirmMedia activity started by confirm and matched in
     * onActivityResult.
     */
    protected static final int REQUEST_CODE_CONFIRM_MEDIA = 1;

    public static final int REQUEST_CODE_TAKE_PICTURE = 1;

    /**
     * Token value to indicate that the length is unlimited (used for duration and size related values)
     */
    public static final int UNLIMITED = -1;

    /**
     * getVideoEncodingBitrate multiplies the pixel count by this and caps the result at
     * VIDEO_ENCODING_MAX_BITRATE: 320x240 gives 153600 bps, while 640x480 would give 614400 and is
     * capped to 384000.
     */
    public static final int VIDEO_ENCODING_BITRATE_PER_PIXEL = 2;

    public static final int VIDEO_ENCODING_MAX_BITRATE = 384000;

    public static final int VIDEO_FRAME_PER_SECOND = 24;

    /**
     * These defaults equal UNLIMITED, so getMediaRecorder applies a duration or size limit only
     * when the caller's extra differs from -1.
     */
    public static final int VIDEO_MAX_DURATION = UNLIMITED;

    public static final int VIDEO_MAX_SIZE = UNLIMITED;
    // @formatter:on

    protected static int visibleWhen(final boolean condition)
    {
        // Hidden controls default to INVISIBLE, keeping their space in the layout; callers pass
        // GONE to collapse a view instead.
        return visibleWhen(condition, View.INVISIBLE);
    }

    protected static int visibleWhen(final boolean condition, final int visibilityWhenNotVisible)
    {
        // @formatter:off
        return (condition
                ? View.VISIBLE
                : visibilityWhenNotVisible);
        // @formatter:on
    }

    /**
     * Rotation of the camera in degrees
     */
    private int cameraRotation = 0;

    /**
     * Capture mode (picture or video)
     */
    private Mode mode = Mode.PICTURE;

    // @formatter:off
    // Device components
    private Camera              camera;

    /**
     * Null until selectCamera or a restored bundle sets it; isCameraSelected tests this, so a
     * restored id stops selectCamera from choosing a camera again.
     */
    private Integer             cameraId;

    /**
     * Created on the first resume by getDeviceOrientationMonitor(true);
     * stopDeviceOrientationMonitor only disables it, so the same monitor and listeners are enabled
     * again on later resumes.
     */
    private DeviceOrientationMonitor deviceOrientationMonitor;

    /**
     * Non-null only between getMediaRecorder(true) and releaseMediaRecorder; while it is set the
     * camera is unlocked for the recorder.
     */
    private MediaRecorder       mediaRecorder;

    /**
     * True between a successful recorder start and stopRecording; it picks the stop button over
     * the record button, suppresses focus feedback and keeps the controls from rotating.
     */
    private boolean             recording = false;

    /**
     * Null until the first resume; it survives recreation through the bundle, and onResume reads
     * it to decide whether to capture, confirm or accept.
     */
    private State               state;
    // @formatter:on

    // @formatter:off
    protected void accept()
    {
        // Returns RESULT_OK with the capture file's URI, or with the album copy's URI when media
        // store saving is on and succeeds; a failed copy is only logged and the original file URI
        // is still returned.
        File file = getFile();
        Uri uri = Uri.fromFile(file);
        
        if (isSaveToMediaStoreEnabled())
        {
            try
            {
                uri = saveToMediaStore();
            }
            catch (IOException ioe)
            {
                log.error(String.format("Unable to save file: %s to media store", file), ioe);
            }
        }
        
        Intent result = new Intent();
        result.setData(uri);
        // The File extra always names the original capture file, even when the data URI points at
        // the album copy.
        result.putExtra(EXTRA_FILE, file);
        
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Used by the focus key: focuses again without a tap point, so no focus or metering area is
     * set and the camera chooses its own.
     */
    protected void autoFocus()
    {
        autoFocus(null, null, null);
    }
    // @formatter:on

    protected synchronized void autoFocus(final View view, final Float x, final Float y)
    {
        // Synchronized on the activity like getCamera and releaseCamera; does nothing when no
        // camera is open, and any failure, such as an unsupported parameter, is only logged.
        Camera camera = getCamera();

        if (camera != null)
        {
            Camera.Parameters parameters = null;

            try
            {
                // The mode is switched to FOCUS_MODE_AUTO because Camera.autoFocus performs a
                // single focus pass in that mode; setFocusMode also clears the areas left by an
                // earlier tap, and the callback later returns to continuous focus.
                if (CameraUtils.isAutoFocus(camera))
                {
                    // Reset the focus mode to auto-focus
                    setFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO);

                    if (view != null && x != null && y != null)
                    {
                        parameters = camera.getParameters();
                        // @formatter:off
                        Rect tapAreaRect = calculateTapArea(view, x, y, 1.0f);
                        // 1000 is the highest Camera.Area weight; with a single area the weight
                        // only marks it as in use.
                        parameters.setFocusAreas(Arrays.asList(new Camera.Area(tapAreaRect, 1000)));
                        // @formatter:on

                        // Set the metering area when the device supports it
                        if (parameters.getMaxNumMeteringAreas() > 0)
                        {
                            // Metering uses a square 1.5 times larger than the focus square,
                            // centred on the same tap.
                            Rect meteringAreaRect = calculateTapArea(view, x, y, 1.5f);
                            parameters.setMeteringAreas(Arrays.asList(new Camera.Area(meteringAreaRect, 1000)));
                        }

                        camera.setParameters(parameters);
                    }

                    // The callback from getAutoFocusCallback restores continuous focus and
                    // restarts the preview once the pass ends.
                    camera.autoFocus(getAutoFocusCallback());
                }
                else
                {
                    log.warn(String.format("Auto-focus not supported when focus mode is: %s", camera.getParameters()
                        .getFocusMode()));
                }
            }
            catch (Throwable t)
            {
                log.error("Auto-focus failed", t);
            }
        }
    }

    // @formatter:off
    /**
     * Maps a tap on the view to a camera area (coordinates from -1000 to 1000)
     */
    private Rect calculateTapArea(final View view, final float x, final float y, final float coefficient)
    {
        // Example on a 1000x2000 view tapped at (10, 500) with coefficient 1: focusSize is 125,
        // left = clamp(10 - 62, 0, 875) = 0 and top = 438, giving the view rectangle (0,
        // 438)-(125, 563).
        int focusSize = Float.valueOf(DEFAULT_FOCUS_AREA_DISTANCE * coefficient).intValue();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int left = clamp(Float.valueOf(x).intValue() - focusSize / 2, 0, viewWidth - focusSize);
        int top = clamp(Float.valueOf(y).intValue() - focusSize / 2, 0, viewHeight - focusSize);
        RectF rectF = new RectF(left, top, left + focusSize, top + focusSize);
        // The matrix maps camera area space (-1000 to 1000, rotated by the degrees
        // CameraUtils.getRotation returns for the selected camera) onto view pixels, and is then
        // inverted to go back. With rotation 0 on the 1000x2000 view, x 0 and 125 become -1000 and
        // -750, and y 438 and 563 become -562 and -437.
        Matrix matrix = new Matrix();

        // Apply the camera rotation
        // @formatter:off
        matrix.postRotate(CameraUtils.getRotation(getCameraId(), this));
        matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
        matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
        matrix.invert(matrix);
        // @formatter:on

        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
            Math.round(rectF.bottom));
    }
    // @formatter:on

    private static int clamp(int x, int min, int max)
    {
        // Bounds the square's left or top edge so the square stays inside the view: a tap 10
        // pixels from the left edge gives 0 instead of -52.
        if (x > max)
        {
            return max;
        }
        if (x < min)
        {
            return min;
        }

        return x;
    }

    // @formatter:off
    protected void cancel()
    {
        // Deletes the capture file before returning RESULT_CANCELED, so the caller gets no partial
        // output; reached from the camera-not-available dialog.
        cleanup();
        
        setResult(RESULT_CANCELED);
        finish();
    }
    // @formatter:on

    protected void setFocusMode(Camera camera, final String focusMode)
    {
        // Any pending focus pass is cancelled before the mode changes; setting null focus and
        // metering areas hands the area choice back to the camera and undoes an earlier tap.
        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(focusMode);
        parameters.setFocusAreas(null);
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
    }

    protected void capture()
    {
        // Opens the camera if needed (with CameraUtils retries), puts a new viewfinder in the
        // preview frame in place of any confirmation view and switches to CAPTURE. A retake reuses
        // the camera that is already open.
        Camera camera = getCamera(true);

        if (camera != null)
        {
            log.info(String.format("Starting the viewfinder to capture a %s", (isVideoMode() ? "video" : "image")));
            // @formatter:off
            View viewfinder = getViewfinder(camera);
            
            setFrameViewContent(viewfinder);
            setVisibility(State.CAPTURE);
            // @formatter:on
        }
        else
        {
            // @formatter:off
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.camera_error)
                .setMessage(R.string.camera_not_available)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // cancel() is posted so the delete and finish run after the dialog's click
                        // handling has returned.
                        new Handler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                cancel();   
                            }
                        });
                    }
                });
            // @formatter:on

            builder.create().show();
        }
    }

    /**
     * Returns true only when the file existed and was deleted; a null or missing file gives false.
     */
    protected boolean cleanup()
    {
        boolean result = false;
        File file = getFile();

        if (file != null && file.exists())
        {
            log.info(String.format("Deleting captured media: %s (size: %s)", file, file.length()));
            result = file.delete();
        }

        return result;
    }

    protected void confirm()
    {
        // Ends the viewfinder, then either launches ConfirmMedia for the captured file or shows
        // ConfirmImage inline in legacy picture mode.
        Intent intent = null;
        View view = null;
        File file = getFile();

        // stop(false) ends any recording and empties the preview frame but keeps the camera and
        // the orientation monitor, so a retake can restart quickly.
        stop(false);

        if (file != null)
        {
            if (file.exists())
            {
                Uri uri = Uri.fromFile(file);
                // @formatter:off
                if (isNotLegacyCameraMode())
                {
                    // Copying the caller's intent passes every extra, the file included, on to
                    // ConfirmMedia, and the mode is added so it knows what to show.
                    intent = new Intent(getIntent())
                        .setClass(this, ConfirmMedia.class)
                        .setData(uri)
                        .putExtra(EXTRA_MODE, getMode());
                }
                else
                {
                    // Legacy picture mode confirms inside this activity; its accept and retake
                    // buttons then decide the outcome.
                    view = new ConfirmImage(this, uri);
                }
                // @formatter:on
            }
            else
            {
                log.error(String.format("Unable to confirm captured media because file: %s was not found", file));
            }
        }
        else
        {
            log.warn("No captured media is ready for confirmation");
        }

        // When ConfirmMedia is launched, or the file is missing, the view is null and the frame is
        // left empty.
        setFrameViewContent(view);

        // When ConfirmMedia is launched the state stays CAPTURE, so a cancelled confirmation
        // resumes into the viewfinder for a new take; otherwise the state becomes CONFIRM and the
        // accept and retake controls appear.
        if (intent != null)
        {
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_MEDIA);
        }
        else
        {
            setVisibility(State.CONFIRM);
        }
    }

    protected View getViewfinder(Camera camera)
    {
        View viewfinder = createViewfinder(camera);
        viewfinder.setFocusable(true);
        viewfinder.setFocusableInTouchMode(true);

        // Touch to auto-focus
        viewfinder.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // Only the first touch of a gesture triggers focusing; returning true consumes
                // every touch event, so the viewfinder's own touch handling never runs.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    autoFocus(v, event.getX(), event.getY());
                }

                return true;
            }
        });

        return viewfinder;
    }

    protected View createViewfinder(final Camera camera)
    {
        return new Viewfinder(this, camera);
    }

    @Override
    public void finish()
    {
        // Ends the viewfinder without releasing anything; onPause, which follows finishing,
        // releases the recorder and the camera.
        stop(false);
        super.finish();
    }

    // @formatter:off
    protected View.OnClickListener getAcceptMediaHandler()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                accept();
            }
        };
    }
    // @formatter:on

    protected String getAlbum()
    {
        // Falls back to the application name when the caller gives no album.
        return StringUtils.defaultString(getIntent().getStringExtra(EXTRA_ALBUM), getApplicationName());
    }

    protected File getAlbumDirectory()
    {
        // Grouped (the default): DCIM/<album>; otherwise Pictures/<album> for pictures or
        // Movies/<album> for videos. A null mode leaves the type unset, and the album then becomes
        // a top-level public directory.
        String type = null;
        String album = getAlbum();

        if (isMediaStoreGroupPicturesAndVideos() && (isVideoMode() || isPictureMode()))
        {
            type = Environment.DIRECTORY_DCIM;
        }
        else if (isPictureMode())
        {
            type = Environment.DIRECTORY_PICTURES;
        }
        else if (isVideoMode())
        {
            type = Environment.DIRECTORY_MOVIES;
        }

        File directory = null;

        if (StringUtils.isNotBlank(type))
        {
            directory = new File(Environment.getExternalStoragePublicDirectory(type), album);
        }
        else
        {
            directory = Environment.getExternalStoragePublicDirectory(album);
        }

        return directory;
    }

    protected int getAudioEncodingBitrate(int audioChannels)
    {
        return AUDIO_ENCODING_BITRATE_PER_CHANNEL * audioChannels;
    }

    protected Camera.AutoFocusCallback getAutoFocusCallback()
    {
        return new Camera.AutoFocusCallback()
        {
            @Override
            public void onAutoFocus(final boolean success, final Camera camera)
            {
                // Sound and vibration only follow a successful focus while not recording, which
                // keeps them out of the recorded video; below API 16 no feedback is given.
                log.info(String.format("Auto-focus complete (focused: %s)", success));

                if (success)
                {
                    if (!isRecording())
                    {
                        // Audible and haptic feedback
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        {
                            MediaActionSound sound = new MediaActionSound();
                            sound.play(MediaActionSound.FOCUS_COMPLETE);
                            // A new MediaActionSound is created and released for each focus
                            // completion.
                            sound.release();

                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }
                    }
                }

                // Runs on failure as well: focus returns to the continuous mode for the current
                // Mode, tap areas are cleared and the preview is restarted.
                setFocusMode(camera, getContinuousFocusMode());
                camera.startPreview();
            }
        };
    }

    protected Camera getCamera()
    {
        return camera;
    }

    protected Camera getCamera(boolean startIfUnavailable)
    {
        Camera camera = null;

        try
        {
            // Opening is tried with the CameraUtils default retries and delay. Any failure becomes
            // null, and capture() then shows the camera-not-available dialog.
            camera = getCamera(startIfUnavailable, CameraUtils.DEFAULT_RETRIES, CameraUtils.DEFAULT_RETRY_DELAY,
                    CameraUtils.DEFAULT_RETRY_DELAY_TIME_UNIT);
        }
        catch (Throwable t)
        {
            log.error("Failed to open camera", t);
        }

        return camera;
    }

    protected synchronized Camera getCamera(final boolean startIfUnavailable, final int retries, final int delay,
        final TimeUnit delayTimeUnit)
    {
        // Returns the camera already open if there is one; only when none is open and starting is
        // requested does it read the size, quality and flash extras and open cameraId through
        // CameraUtils, storing the result even when it is null.
        Camera camera = getCamera();

        if (camera == null && startIfUnavailable)
        {
            Intent intent = getIntent();
            String focusMode = getContinuousFocusMode();
            String flashMode = intent.getStringExtra(EXTRA_FLASH_MODE);
            int width = intent.getIntExtra(EXTRA_WIDTH, DEFAULT_LENGTH);
            int height = intent.getIntExtra(EXTRA_HEIGHT, DEFAULT_LENGTH);
            int quality = intent.getIntExtra(EXTRA_QUALITY, DEFAULT_QUALITY);

            // Default to a device-specific orientation
            int orientation = getOrientation();

            // @formatter:off
            camera = CameraUtils.getCamera(this, getCameraId(), width, height, quality,
                isVideoMode(), focusMode, flashMode, orientation, retries, delay, delayTimeUnit);
            // @formatter:on
            setCamera(camera);
        }

        return camera;
    }

    protected String getContinuousFocusMode()
    {
        // Anything other than PICTURE, a null mode included, gets the continuous video focus mode.
        return (isPictureMode() ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            : Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    protected Integer getCameraId()
    {
        return cameraId;
    }

    // @formatter:on
    protected Camera.PictureCallback getCameraJpegPictureCallback()
    {
        return new Camera.PictureCallback()
        {

            @Override
            public void onPictureTaken(final byte[] data, final Camera camera)
            {
                // savePicture returns the target File even when writing failed; postProcess then
                // works on whatever is on disk, and its errors are only logged so the caller's
                // confirm step still runs.
                File file = savePicture(data);
                
                try
                {
                    postProcess(file);
                }
                catch (Throwable t)
                {
                    log.warn("Unable to post-process picture from camera", t);
                }
            }
        };
    }

    protected int getCameraRotation()
    {
        return cameraRotation;
    }

    protected DeviceOrientationMonitor getDeviceOrientationMonitor()
    {
        return deviceOrientationMonitor;
    }

    protected DeviceOrientationMonitor getDeviceOrientationMonitor(boolean startIfUnavailable)
    {
        DeviceOrientationMonitor monitor = getDeviceOrientationMonitor();

        // On first creation this activity is registered for all three listener kinds; the camera
        // rotation listener gets the cameraId current at that moment, so the camera has to be
        // selected before the first resume, as onCreate does.
        if (monitor == null && startIfUnavailable)
        {
            monitor = new DeviceOrientationMonitor(this);

            // Set listeners
            // @formatter:off
            monitor.addOrientationChangedListener(this);
            monitor.addCameraRotationChangedListener(this, getCameraId(), this);
            monitor.addRotationDeltaChangedListener(this, this, true);
            // @formatter:on

            setDeviceOrientationMonitor(monitor);
        }

        return monitor;
    }

    protected File getFile()
    {
        // Null when the extra is absent; a ClassCastException if the extra holds something other
        // than a File.
        return File.class.cast(getIntent().getSerializableExtra(EXTRA_FILE));
    }

    private int getLayoutId()
    {
        return (isLegacyCameraMode() ? ID_LAYOUT_CAMERA : ID_LAYOUT_CAPTURE_MEDIA);
    }

    protected MediaRecorder getMediaRecorder()
    {
        return mediaRecorder;
    }

    protected MediaRecorder getMediaRecorder(boolean startIfUnavailable) throws IOException, IllegalStateException
    {
        MediaRecorder mediaRecorder = getMediaRecorder();

        if (mediaRecorder == null && startIfUnavailable)
        {
            // Opens the camera if needed; the recorder then records from this activity's camera
            // object.
            Camera camera = getCamera(true);

            if (camera != null)
            {
                Intent intent = getIntent();
                int width = intent.getIntExtra(EXTRA_WIDTH, DEFAULT_LENGTH);
                int height = intent.getIntExtra(EXTRA_HEIGHT, DEFAULT_LENGTH);
                // CameraUtils picks the video size from the camera for the requested width and
                // height, and the default bitrates derive from that size and from the channel
                // count.
                Camera.Size videoSize = CameraUtils.getSupportedVideoSize(camera, width, height);
                int audioChannels = intent.getIntExtra(EXTRA_AUDIO_CHANNELS, AUDIO_CHANNELS);
                int audioSamlingRate = intent.getIntExtra(EXTRA_AUDIO_SAMPLING_RATE, AUDIO_SAMPLING_RATE);
                int audioEncodingBitrate = intent.getIntExtra(EXTRA_AUDIO_ENCODING_BITRATE, getAudioEncodingBitrate(audioChannels));
                int videoEncodingBitrate = intent.getIntExtra(EXTRA_VIDEO_ENCODING_BITRATE, getVideoEncodingBitrate(videoSize));
                int videoMaxDuration = intent.getIntExtra(EXTRA_VIDEO_MAX_DURATION, VIDEO_MAX_DURATION);
                long videoMaxSize = intent.getLongExtra(EXTRA_VIDEO_MAX_SIZE, VIDEO_MAX_SIZE);
                // The rotation is read once here, so a rotation change during the recording does
                // not change the orientation hint of the file.
                int rotation = getCameraRotation();

                mediaRecorder = new MediaRecorder();
                // Stored before configuration so that releaseMediaRecorder in the catch block can
                // release it and lock the camera again.
                setMediaRecorder(mediaRecorder);

                try
                {
                    // Must unlock the camera before setting it on the recorder
                    camera.unlock();

                    mediaRecorder.setCamera(camera);

                    // @formatter:off
                    // Rotation hint in degrees for playback of the recording
                    mediaRecorder.setOrientationHint(rotation);

                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                    // @formatter:on

                    // @formatter:off
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    // Sources must be set before setOutputFormat, and the encoders, sizes,
                    // bitrates and output file after it, all before prepare(); MediaRecorder
                    // throws IllegalStateException when this order is broken.
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    // @formatter:on

                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.setAudioChannels(audioChannels);
                    mediaRecorder.setAudioSamplingRate(audioSamlingRate);
                    mediaRecorder.setAudioEncodingBitRate(audioEncodingBitrate);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
                    mediaRecorder.setVideoEncodingBitRate(videoEncodingBitrate);

                    // The recorder writes straight into the caller's file; a missing EXTRA_FILE
                    // throws here and ends in the catch block.
                    mediaRecorder.setOutputFile(getFile().getAbsolutePath());

                    // A limit is set only when it differs from UNLIMITED; reaching it calls the
                    // info listener, which stops recording and moves to confirmation.
                    if (videoMaxDuration != VIDEO_MAX_DURATION)
                    {
                        mediaRecorder.setMaxDuration(videoMaxDuration);
                    }

                    if (videoMaxSize != VIDEO_MAX_SIZE)
                    {
                        mediaRecorder.setMaxFileSize(videoMaxSize);
                    }

                    // @formatter:off
                    mediaRecorder.setOnErrorListener(getMediaRecorderOnErrorListener());
                    mediaRecorder.setOnInfoListener(getMediaRecorderOnInfoListener());
                    // @formatter:on

                    mediaRecorder.prepare();
                }
                catch (Throwable t)
                {
                    // Any failure releases the half-configured recorder, locks the camera again
                    // and returns null, after which startRecording does nothing.
                    log.error("Unable to prepare media recorder", t);
                    // @formatter:off
                    
                    releaseMediaRecorder();
                    mediaRecorder = null;
                    // @formatter:on
                }
            }
            else
            {
                log.warn("Unable to prepare media recorder: No camera is available");
            }
        }

        return mediaRecorder;
    }

    protected MediaRecorder.OnErrorListener getMediaRecorderOnErrorListener()
    {
        return new MediaRecorder.OnErrorListener()
        {
            @Override
            public void onError(final MediaRecorder recorder, final int what, final int extra)
            {
                // Recording stops without confirmation and the camera error message is shown; the
                // file written so far stays in place.
                log.error(String.format("Media recorder reported error code: %s", what));

                stopRecording(false);

                sendMessage(EXTRA_I18N_MESSAGE_CAMERA_ERROR, ID_MESSAGE_CAMERA_ERROR);
            }
        };
    }

    protected MediaRecorder.OnInfoListener getMediaRecorderOnInfoListener()
    {
        return new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(final MediaRecorder recorder, final int what, final int extra)
            {
                String description = "Unknown";
                Integer messageId = null;
                String messageKey = null;
                // Only the max duration and max file size codes stop recording and show a message;
                // every other code is just logged and recording continues.
                boolean stop = true;

                switch (what)
                {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                        description = "Max duration reached";
                        messageId = ID_MESSAGE_MAX_DURATION;
                        messageKey = EXTRA_I18N_MESSAGE_VIDEO_MAX_DURATION;
                        break;
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                        description = "Max file size reached";
                        messageId = ID_MESSAGE_MAX_SIZE;
                        messageKey = EXTRA_I18N_MESSAGE_VIDEO_MAX_FILESIZE;
                        break;
                    default:
                        stop = false;
                }

                log.info(String.format("Media recorder reported: %s (code: %s) stopping: %s",
                    description, what, stop));

                if (stop)
                {
                    // stopRecording(true) moves on to confirm, so the clip recorded up to the
                    // limit can be reviewed.
                    stopRecording(true);
                }

                if (messageId != null && messageKey != null)
                {
                    // @formatter:on
                    sendMessage(messageKey, messageId);
                }
            }
        };
    }

    protected Uri getMediaStoreTarget()
    {
        // @formatter:off
        File directory = getAlbumDirectory();
        // A null mode gives the generic FILE prefix.
        String prefix = (isPictureMode()
                ? ALBUM_FILE_IMAGE_PREFIX
                : (isVideoMode() 
                        ? ALBUM_FILE_VIDEO_PREFIX
                        : ALBUM_FILE_GENERIC_PREFIX));
        // @formatter:on

        if (!directory.exists())
        {
            // Creates the album directory and any missing parents on first use.
            directory.mkdirs();
        }

        File file = getFile();
        // The name keeps the capture file's extension and uses its last-modified time in the
        // default locale, e.g. a video capture clip.mp4 becomes VID_<yyyyMMdd_HHmmss>.mp4; files
        // modified within the same second get the same name.
        String extension = FilenameUtils.getExtension(getFile().getName());
        String filenameWithoutExtension = String.format("%s_%s", prefix,
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(file.lastModified())));
        String filename = String.format("%s.%s", filenameWithoutExtension, extension);

        return Uri.fromFile(new File(directory, filename));
    }

    protected Mode getMode()
    {
        return mode;
    }

    protected int getOrientation()
    {
        // Legacy mode always passes ORIENTATION_UNKNOWN to CameraUtils; otherwise the monitor's
        // current orientation is used.
        int result = OrientationEventListener.ORIENTATION_UNKNOWN;

        DeviceOrientationMonitor monitor = getDeviceOrientationMonitor();
        if (monitor != null && !isLegacyCameraMode())
        {
            result = monitor.getOrientationAsInt();
        }

        return result;
    }

    protected FrameLayout getPreviewFrame()
    {
        return getActivityHelper().findView(ID_PREVIEW_FRAME);
    }

    protected RecordingStatus getRecordingStatus()
    {
        return getActivityHelper().findView(ID_RECORDING_STATUS);
    }

    protected View.OnClickListener getRecordOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startRecording();
            }
        };
    }

    // @formatter:off
    protected View.OnClickListener getRetakeHandler()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                log.info("Retaking media: previous captured media not accepted");
                capture();
            }
        };
    }
    // @formatter:on

    protected enum State
    {
        /**
         * STARTING is set on a first resume before capture, CAPTURE while the viewfinder is shown,
         * CONFIRM during inline confirmation, and ACCEPT after ConfirmMedia returns OK, which
         * makes the next resume accept.
         */
        STARTING, CAPTURE, CONFIRM, ACCEPT;
    }

    protected State getState()
    {
        return state;
    }

    protected View.OnClickListener getStopOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                stopRecording(true);
            }
        };
    }

    protected View.OnClickListener getTakePictureHandler()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                takePicture();
            }
        };
    }

    protected int getVideoEncodingBitrate(Camera.Size videoSize)
    {
        // @formatter:off
        return Math.min(
            VIDEO_ENCODING_BITRATE_PER_PIXEL * videoSize.width * videoSize.height,
            VIDEO_ENCODING_MAX_BITRATE);
        // @formatter:on
    }

    protected boolean isCameraSelected()
    {
        return (getCameraId() != null);
    }

    /**
     * stop uses this to skip ending the recorder and clearing the frame when nothing is shown,
     * such as a second stop in a row.
     */
    protected boolean isCaptureOrConfirmActive()
    {
        // Active when the preview frame has a child

        // @formatter:off
        return (getPreviewFrame().getChildCount() != 0);
        // @formatter:on
    }

    protected boolean isCapturing()
    {
        return getState() == State.CAPTURE;
    }

    protected boolean isConfirming()
    {
        return getState() == State.CONFIRM;
    }

    protected boolean isLegacyCameraMode()
    {
        return getIntent().getBooleanExtra(EXTRA_LEGACY_CAMERA_MODE, false);
    }

    protected boolean isMediaStoreGroupPicturesAndVideos()
    {
        return getIntent().getBooleanExtra(EXTRA_MEDIA_STORE_GROUP_PICTURES_AND_VIDEOS, true);
    }

    /**
     * confirm and updateVisibility use this to choose the ConfirmMedia activity and the media
     * capture controls.
     */
    protected boolean isNotLegacyCameraMode()
    {
        // Video always uses the media capture mode
        // @formatter:off
        return (isVideoMode() ||
                !isLegacyCameraMode());
        // @formatter:on
    }

    protected boolean isPictureMode()
    {
        return getMode() == Mode.PICTURE;
    }

    protected boolean isRecording()
    {
        return recording;
    }

    protected boolean isSaveToMediaStoreEnabled()
    {
        return getIntent().getBooleanExtra(EXTRA_MEDIA_STORE_ENABLED, !isLegacyCameraMode());
    }

    protected boolean isVideoMode()
    {
        return getMode() == Mode.VIDEO;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        boolean successful = (resultCode == RESULT_OK);

        switch (requestCode)
        {
            case REQUEST_CODE_CONFIRM_MEDIA:
                // A result other than OK leaves the state at CAPTURE, so the following onResume
                // reopens the viewfinder for a new take.
                if (successful)
                {
                    // @formatter:off
                    // Defer acceptance until the activity resumes
                    setState(State.ACCEPT);
                    // @formatter:on
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed finishes the activity with the default RESULT_CANCELED, and the
        // capture file is then deleted.
        super.onBackPressed();
        // @formatter:off
        
        // Clean the file when the camera is cancelled
        cleanup();
        // @formatter:on
    }

    protected void onCameraButtonPressed()
    {
        // In picture mode the hardware button takes a picture while capturing and accepts the
        // current file in any other state; in video mode it toggles recording.
        if (isPictureMode())
        {
            if (isCapturing())
            {
                takePicture();
            }
            else
            {
                // NOTE must be confirming...
                accept();
            }
        }
        else
        {
            if (isRecording())
            {
                stopRecording(true);
            }
            else
            {
                startRecording();
            }
        }
    }

    @Override
    // @formatter:off
    public void onCameraRotationChanged(DeviceOrientationMonitor monitor, Activity activity, int orientation, int cameraId,
        Integer rotation)
    {
        // A null rotation is ignored; otherwise the rotation is stored for the next recorder and
        // written to the open camera's parameters, which sets the rotation recorded for JPEG
        // pictures.
        if (rotation != null)
        {
            log.info(String.format("Updating camera rotation to: %s degrees", rotation));
            setCameraRotation(rotation, true);
        }
    }
    // @formatter:on

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // @formatter:off
        Intent intent = getIntent();
        
        // A null value under EXTRA_MODE is cast to a null Mode, which the mode checks elsewhere
        // treat as neither picture nor video.
        if (intent.hasExtra(EXTRA_MODE))
        {
            setMode(Mode.class.cast(intent.getSerializableExtra(EXTRA_MODE)));
        }

        // Restoring the state and camera id lets onResume continue where the previous instance
        // stopped, and keeps selectCamera from choosing a different camera.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(BUNDLE_STATE))
            {
                setState(State.class.cast(savedInstanceState.getSerializable(BUNDLE_STATE)));
            }
            
            if (savedInstanceState.containsKey(BUNDLE_CAMERA_ID))
            {
                setCameraId(savedInstanceState.getInt(BUNDLE_CAMERA_ID));
            }
        }
        
        setContentView(getLayoutId());
        setupActionHandlersAndLabels();
        // Must follow the restore: selectCamera returns early when an id is already set, and when
        // CameraUtils.isCameraFeatureEnabled is false it leaves cameraId null.
        selectCamera();
        // @formatter:on
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        log.info(String.format("Activity destroyed in state: %s", getState()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;

        // Camera and focus keys are consumed (true) on every event, repeats included, but act only
        // on the first press; any other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            if (event.getRepeatCount() == 0)
            {
                // Handle the camera button after the key event
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onCameraButtonPressed();
                    }
                });
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_FOCUS)
        {
            if (event.getRepeatCount() == 0)
            {
                autoFocus();
            }
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Nothing happens here; the orientation is read from the monitor on demand when the camera is
     * opened.
     */
    @Override
    public void onOrientationChanged(final DeviceOrientationMonitor monitor, final int orientation)
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        log.info(String.format("Activity pausing in state: %s (finishing: %s)", getState(), isFinishing()));
        // stop() ends recording, clears the preview, disables the monitor and releases the
        // recorder and camera, so other apps can use the camera while this one is paused; the
        // state is kept for the next resume.
        stop();
    }

    // @formatter:off
    @Override
    protected void onResume()
    {
        super.onResume();
        
        State state = getState();
        
        log.info(String.format("Activity %s", (state == null
                ? "starting"
                : String.format("resuming in state: %s", state))));

        // The monitor is enabled before capture so getOrientation has a monitor when the camera
        // opens.
        startDeviceOrientationMonitor();
        
        // Capture or confirm the input according to the original state
        if (state == null ||
            state == State.CAPTURE ||
            state == State.CONFIRM ||
            state == State.STARTING)
        {
            // Only the field changes; the local state stays null, so the flow goes to capture(),
            // which then sets CAPTURE.
            if (state == null)
            {
                // Starting in an unknown state: initialize to "starting"
                setState(State.STARTING);
            }
            
            if (state == State.CONFIRM)
            {
                confirm();
            }
            else
            {
                capture();
            }
        }
        else if (state == State.ACCEPT)
        {
            // Update the states
            updateVisibility();
            
            // Post the acceptance to the handler
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // accept() is posted so it runs after onResume returns; the camera is not
                    // opened on this path.
                    accept();
                }
            });
        }
        else
        {
            // Unknown state: this should never happen
            throw new RuntimeException(String.format("Unsupported state: %s", state));
        }
        // @formatter:on
    }

    @Override
    public void onRotationDeltaChanged(final DeviceOrientationMonitor monitor, final Activity activity,
        final int orientation, final Integer degrees, final boolean normalized)
    {
        // @formatter:off
        if (normalized && 
            degrees != null && 
            !isLegacyCameraMode() && 
            !isRecording())
        {
            for (View image : getActivityHelper().findViews(
                ID_CAPTURE_PICTURE, 
                ID_RECORD, 
                ID_STOP))
            {
                image.setRotation(degrees);
            }

            final RecordingStatus recordingStatus = getRecordingStatus();
            recordingStatus.setRotation(degrees);
        }
        // @formatter:on
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // @formatter:off
        Map<String, String> names = 
            new LinkedHashMap<String, String>()
            {
                { 
                    put(BUNDLE_STATE, "state");
                    put(BUNDLE_CAMERA_ID, "camera id");
                } 
            };
            
        // The camera id and the state are written only when they have been set. onCreate reads
        // both back before selectCamera() runs.
        Integer cameraId = getCameraId();

        if (cameraId != null)
        {
            outState.putInt(BUNDLE_CAMERA_ID, cameraId);
        }
        
        State state = getState();

        if (state != null)
        {
            outState.putSerializable(BUNDLE_STATE, state);
        }

        onSavedInstanceState(outState, names);
        // @formatter:on
    }

    /**
     * Fixes the rotation, resizes to the requested size and re-encodes the picture when needed
     */
    @SuppressLint("DefaultLocale")
    // @formatter:off
    protected boolean postProcess(final File file) throws IOException
    {
        // Returns true only when the file was rewritten; a picture with no EXIF rotation, no size
        // request and the JPEG format is left untouched.
        Intent intent = getIntent();
        Uri uri = Uri.fromFile(file);
        String path = file.getAbsolutePath();
        int requestedWidth = intent.getIntExtra(EXTRA_WIDTH, DEFAULT_LENGTH);
        int requestedHeight = intent.getIntExtra(EXTRA_HEIGHT, DEFAULT_LENGTH);
        // @formatter:on
        int quality = intent.getIntExtra(EXTRA_QUALITY, DEFAULT_QUALITY);
        // @formatter:off
        Bitmap.CompressFormat format = ObjectUtils.defaultIfNull(Bitmap.CompressFormat.class.cast(
            intent.getSerializableExtra(EXTRA_FORMAT)), Bitmap.CompressFormat.JPEG);
        Integer width = null;
        Integer height = null;
        // The full picture is decoded into memory, and the EXIF data is read separately from the
        // file so it can be written back after re-encoding.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // @formatter:on

        boolean updated = false;
        ExifInterface exif = ImageUtils.getExif(file);

        // Fix rotated pictures...
        if (ImageUtils.isRotated(exif))
        {
            // The EXIF orientation is applied through ImageUtils, and the file is marked for
            // rewriting.
            bitmap = ImageUtils.rotateToNormalOrientation(bitmap, exif);
            updated = true;
        }

        // Do aspect-fit resizing when the width and height are specified otherwise no re-sizing is needed for these dimensions...
        if (requestedWidth != DEFAULT_LENGTH && requestedHeight != DEFAULT_LENGTH)
        {
            // @formatter:off
            // Adjust the size to conform to the current orientation i.e. rotation flag
            Pair<Integer, Integer> correctedDimensions = ScaleUtils.getSizeCorrectedForRotation(
                requestedWidth, requestedHeight,
                bitmap.getWidth(), bitmap.getHeight());
            
            // Adjust the size to preserve the original picture's aspect ratio
            Pair<Integer, Integer> rescaledDimensions =
                ScaleUtils.rescaleAndPreserveAspectRatio(
                    bitmap.getWidth(), bitmap.getHeight(),
                    correctedDimensions.first, correctedDimensions.second);

            width = rescaledDimensions.first;
            height = rescaledDimensions.second;
            
            // Ensure the dimensions have changed before re-sizing
            if (bitmap.getWidth() != width && 
                bitmap.getHeight() != height)
            {
                double requestedAspectRatio = ScaleUtils.getAspectRatio(
                    correctedDimensions.first, 
                    correctedDimensions.second);
                
                double aspectRatio = ScaleUtils.getAspectRatio(
                    width, 
                    height);
                
                String message = String.format(
                    "Resizing picture from: %sx%s to: %sx%s with aspect ratio: %.2f " +
                            "(requested size: %sx%s / aspect ratio: %.2f)",
                    bitmap.getWidth(), bitmap.getHeight(),
                    width, height,
                    aspectRatio,
                    correctedDimensions.first, correctedDimensions.second, 
                    requestedAspectRatio);
                
                // Exact double comparison: any rounding in the rescaled size logs the resize as a
                // warning instead of info.
                if (aspectRatio == requestedAspectRatio)
                {
                    log.info(message);
                }
                else
                {
                    log.warn(message);
                }

                // @formatter:off
                // Resize the bitmap
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                    bitmap, 
                    width, 
                    height, 
                    false);
                // @formatter:on

                // Clean-up the old bitmap reference
                bitmap.recycle();
                bitmap = resizedBitmap;
                updated = true;
            }
        }

        // Re-encode the picture when the format is not JPEG
        if (format != Bitmap.CompressFormat.JPEG)
        {
            updated = true;
        }

        if (updated)
        {
            log.info(String.format(
                "Saving post-processed %sx%s picture: %s with format: %s and quality: %s",
                bitmap.getWidth(), bitmap.getHeight(), file.getName(), format, quality));

            // Save the final bitmap
            OutputStream stream = getContentResolver().openOutputStream(uri);

            try
            {
                bitmap.compress(format, quality, stream);
            }
            finally
            {
                IOUtils.closeQuietly(stream);
            }

            // EXIF metadata is restored only for formats ImageUtils reports as supporting it.
            if (ImageUtils.isExifSupported(format))
            {
                // Restore the exif metadata
                ImageUtils.updateExif(bitmap, exif);
            }
        }

        return updated;
    }

    // @formatter:on
    protected void release()
    {
        // The recorder goes first because releasing it locks the camera again, which needs the
        // camera still open.
        releaseMediaRecorder();
        releaseCamera();
    }

    protected synchronized void releaseCamera()
    {
        Camera camera = getCamera();

        if (camera != null)
        {
            log.info("Releasing the camera");

            try
            {
                // The field is cleared in finally, so even a failed release lets the next
                // getCamera(true) open a fresh camera.
                camera.release();
            }
            catch (Throwable t)
            {
                log.error("Failed to release camera", t);
            }
            finally
            {
                setCamera(null);
            }
        }
    }

    protected void releaseMediaRecorder()
    {
        MediaRecorder mediaRecorder = getMediaRecorder();
        Camera camera = getCamera();

        if (mediaRecorder != null)
        {
            log.info("Releasing the media recorder");

            try
            {
                mediaRecorder.release();
            }
            catch (Throwable t)
            {
                log.error("Failed to release media recorder", t);
            }
            finally
            {
                setMediaRecorder(null);
            }

            if (camera != null)
            {
                try
                {
                    // Locks again the camera that getMediaRecorder unlocked, so this activity can
                    // use it after recording.
                    camera.lock();
                }
                catch (Throwable t)
                {
                    log.error("Failed to lock camera after releasing media recorder", t);
                }
            }
        }
    }

    protected File savePicture(final byte[] data)
    {
        File file = getFile();

        log.info(String.format("Saving picture to: %s (%s bytes)", file, data.length));

        try
        {
            // Commons IO creates missing parent directories; a write failure is only logged and
            // the file is returned anyway.
            FileUtils.writeByteArrayToFile(file, data);
        }
        catch (IOException ioe)
        {
            String message = String.format("Failed to save picture to file: %s", file);
            log.error(message, ioe);
        }

        return file;
    }

    // @formatter:off
    protected Uri saveToMediaStore() throws IOException
    {
        Uri source = Uri.fromFile(getFile());
        Uri target = null;
        InputStream is = null;
        OutputStream os = null;
        ContentResolver resolver = getContentResolver();
        FileInfo info = FileInfo.getFileInfo(resolver, source);
        
        // A missing or empty capture is refused; accept catches the IOException and returns the
        // original file URI instead.
        if (info == null || info.getLength() <= 0)
        {
            throw new IOException(String.format("The content length is 0 bytes", source));
        }
        
        target = getMediaStoreTarget();
        
        if (target == null)
        {
            throw new IOException(String.format("Unsupported media store content: %s of type: %s", 
                source, 
                info.getMimeType()));
        }
        
        log.info(String.format("Saving %s of type: %s to the media store as: %s", 
            source, 
            info.getMimeType(),
            target));

        try
        {
            is = resolver.openInputStream(source);
            os = resolver.openOutputStream(target);
            
            IOUtils.copy(is, os);
        }
        catch (IOException ioe)
        {
            // Remove the partly written file when the operation has failed
            new File(target.getPath()).delete();
            // Rethrown after the partial file is removed, so accept falls back to the original
            // file URI.
            throw ioe;
        }
        finally
        {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        

        // Dispatch a scanning notification to allow gallery applications to find the picture
        {
            Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, target);
            sendBroadcast(i);
        }
        
        log.info(String.format("Successfully saved: %s to the media store", target.getLastPathSegment()));
        
        // Return the file destination
        return target;
    }
    
    protected void selectCamera()
    {
        // Ensure the camera is available and has not been previously selected
        if (CameraUtils.isCameraFeatureEnabled(this) &&
            !isCameraSelected())
        {
            // The back camera is used unless EXTRA_CAMERA_DIRECTION holds a CameraDirection.
            CameraDirection cameraDirection = CameraDirection.FACING_BACK;
            // @formatter:on
            Intent intent = getIntent();

            if (intent.hasExtra(EXTRA_CAMERA_DIRECTION))
            {
                cameraDirection =
                    CameraDirection.class.cast(intent.getSerializableExtra(
                        EXTRA_CAMERA_DIRECTION));
            }

            // findCamera receives the Camera.CameraInfo facing constant held by the enum.
            int cameraId = CameraUtils.findCamera(cameraDirection.getDirection());

            setCameraId(cameraId);
            // @formatter:off
            setCameraRotation(CameraUtils.getRotation(cameraId, this));
            // @formatter:on
        }
    }

    protected void sendMessage(int messageResourceId, Object... arguments)
    {
        sendMessage(getString(messageResourceId, arguments));
    }

    protected void sendMessage(final String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // @formatter:off
    protected void sendMessage(String messageKey, int messageResourceId, Object... arguments)
    {
        // The text is looked up through Messages with the intent key and the fallback resource id,
        // then shown as a long toast.
        sendMessage(Messages.getMessageWithParameters(this, messageKey, messageResourceId, arguments));
    }
    // @formatter:on

    protected void setCamera(final Camera camera)
    {
        this.camera = camera;
    }

    protected void setCameraId(final Integer cameraId)
    {
        this.cameraId = cameraId;
    }

    protected void setCameraRotation(final int rotation)
    {
        this.cameraRotation = rotation;
    }

    protected synchronized void setCameraRotation(final int rotation, final boolean updateParameters)
    {
        // The field is always updated; the camera parameters only when requested and a camera is
        // open.
        this.setCameraRotation(rotation);

        if (updateParameters)
        {
            Camera camera = getCamera();

            if (camera != null)
            {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setRotation(rotation);

                camera.setParameters(parameters);
            }
        }
    }

    protected void setDeviceOrientationMonitor(DeviceOrientationMonitor deviceOrientationMonitor)
    {
        this.deviceOrientationMonitor = deviceOrientationMonitor;
    }

    protected void setFrameViewContent(final View view)
    {
        // @formatter:off
        FrameLayout previewFrame = getPreviewFrame();
        // The frame's child count is what isCaptureOrConfirmActive tests, so stop and confirm both
        // depend on what is placed here.
        FrameLayoutHelper.setContent(previewFrame, view);
        // @formatter:on
    }

    protected void setMediaRecorder(MediaRecorder mediaRecorder)
    {
        this.mediaRecorder = mediaRecorder;
    }

    protected void setMode(final Mode mode)
    {
        this.mode = mode;
    }

    protected void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    // @formatter:off
    protected void setState(State state)
    // @formatter:on
    {
        this.state = state;
    }

    protected void setupActionHandlersAndLabels()
    {
        // Must run after setContentView because it looks up views from the chosen layout.
        setupCommonActionHandlersAndLabels();

        if (isLegacyCameraMode())
        {
            setupLegacyCameraActionHandlersAndLabels();
        }
        else
        {
            setupMediaCaptureActionHandlersAndLabels();
        }
    }

    protected void setupCommonActionHandlersAndLabels()
    {
        // NO-OP: Placeholder
    }

    protected void setupLegacyCameraActionHandlersAndLabels()
    {
        // @formatter:off
        ActivityHelper helper = getActivityHelper();
        Messages messages = getMessages();
        
        TextView title = helper.findView(ID_TITLE);
        TextView label = helper.findView(ID_LABEL);
        TextView overlay = helper.findView(ID_OVERLAY_TEXT);
        
        messages.setText(title, EXTRA_I18N_TITLE, false);
        messages.setText(label, EXTRA_I18N_LABEL, false);
        messages.setText(overlay, EXTRA_I18N_OVERLAY_TEXT, false);
        
        // Picture capture controls
        ImageButton takePicture = helper.findView(ID_TAKE_PICTURE);
        takePicture.setOnClickListener(getTakePictureHandler());
        
        TextView acceptPicture = helper.findView(ID_ACCEPT_PICTURE);
        TextView retakePicture = helper.findView(ID_RETAKE_PICTURE);
    
        messages.setText(acceptPicture, EXTRA_I18N_ACCEPT_PICTURE);
        acceptPicture.setOnClickListener(getAcceptMediaHandler());
        
        messages.setText(retakePicture, EXTRA_I18N_RETAKE_PICTURE);
        retakePicture.setOnClickListener(getRetakeHandler());
        // @formatter:on
    }

    protected void setupMediaCaptureActionHandlersAndLabels()
    {
        // @formatter:off
        ActivityHelper helper = getActivityHelper();
        Messages messages = getMessages();
    
        // Media capture controls
        ImageButton capture = helper.findView(ID_CAPTURE_PICTURE);
        ImageButton record = helper.findView(ID_RECORD);
        ImageButton stop = helper.findView(ID_STOP);
    
        capture.setOnClickListener(getTakePictureHandler());
    
        record.setContentDescription(messages.getMessage(EXTRA_I18N_VIDEO_RECORD));
        record.setOnClickListener(getRecordOnClickListener());
    
        stop.setContentDescription(messages.getMessage(EXTRA_I18N_VIDEO_STOP));
        stop.setOnClickListener(getStopOnClickListener());
        // @formatter:on
    }

    protected void setVisibility(final State state)
    {
        // Stores the state and redraws the controls for it together; updateVisibility alone
        // redraws for the stored state.
        setState(state);
        updateVisibility(state);
    }

    /**
     * Prefers the localized message, then the plain message, then the exception class name.
     */
    protected void showException(final Throwable t)
    {
        // @formatter:off
        // Display a device's exception message when available
        sendMessage(StringUtils.defaultString(
            StringUtils.defaultString(t.getLocalizedMessage(), t.getMessage()),
            t.getClass().getName()));
        // @formatter:on
    }

    // @formatter:on
    protected void startDeviceOrientationMonitor()
    {
        log.info("Starting the device orientation monitor");
        // Creates and registers the monitor on first use, then enables it on every resume.
        getDeviceOrientationMonitor(true).enable();
    }

    protected void startRecording()
    {
        log.info("Starting the media recorder");

        try
        {
            // Builds and prepares the recorder, opening the camera first if needed.
            MediaRecorder recorder = getMediaRecorder(true);
            RecordingStatus recordingStatus = getRecordingStatus();

            if (recorder != null)
            {
                // The recorder starts before the status indicator and flag are set, so a failing
                // start leaves recording false; the catch then shows the error and stopRecording
                // releases the recorder.
                recorder.start();
                recordingStatus.start();
                setRecording(true);
                // With recording true, setVisibility swaps the record button for the stop button
                // and shows the status indicator.
                setVisibility(State.CAPTURE);
            }
        }
        catch (Throwable t)
        {
            log.error("Unable to start media recorder", t);
            showException(t);
            // @formatter:off
            
            // Stop recording in the case of failure
            stopRecording();
            // @formatter:on
        }
    }

    // @formatter:off
    protected void stop()
    {
        stop(true);
    }

    protected void stop(boolean exit)
    {
        // Clears the viewfinder or preview and ends any recording without confirming.
        if (isCaptureOrConfirmActive())
        {
            log.info(String.format("Stopping %s", (isCapturing()
                    ? "viewfinder"
                    : (isVideoMode()
                            ? "media player"
                            : "image preview"))));

            stopRecording();
            setFrameViewContent(null);
        }

        // exit true (onPause) also disables the monitor and releases the recorder and camera; exit
        // false (confirm, finish) keeps them and only redraws the controls for the current state.
        if (exit)
        {
            stopDeviceOrientationMonitor();
            release();
        }
        else
        {
            updateVisibility();
        }
    }
    // @formatter:on

    protected void stopDeviceOrientationMonitor()
    {
        // @formatter:off
        DeviceOrientationMonitor monitor = getDeviceOrientationMonitor();
        
        if (monitor != null)
        {
            log.info("Stopping the device orientation monitor");

            try
            {
                // Only disables it; the monitor object and its listeners are kept for the next
                // enable.
                monitor.disable();
            }
            catch (Throwable t)
            {
                log.error("Failed to stop the device orientation monitor", t);
            }
        }
    }
    // @formatter:on

    protected void stopDriveOrientationMonitor()
    {
        // Disables the monitor without catching failures.
        DeviceOrientationMonitor monitor = getDeviceOrientationMonitor();
        // @formatter:off
        
        if (monitor != null)
        {
            log.info("Stopping the device orientation monitior");
            monitor.disable();
        }
    }
    // @formatter:on

    protected void stopRecording()
    {
        stopRecording(false);
    }

    protected void stopRecording(final boolean confirm)
    {
        // Does nothing in picture mode, not even the confirm step.
        if (isVideoMode())
        {
            MediaRecorder recorder = getMediaRecorder();
            RecordingStatus recordingStatus = getRecordingStatus();

            if (recorder != null)
            {
                try
                {
                    // stop() is called only while recording; a recorder that was prepared but
                    // never started is just released.
                    if (isRecording())
                    {
                        log.info("Stopping media recorder");
                        recordingStatus.stop();

                        // MediaRecorder.stop throws a RuntimeException when no valid data was
                        // recorded, as when stopping right after starting; the error is then shown
                        // and the recorder is still released.
                        recorder.stop();
                        recorder.reset();
                    }
                }
                catch (Throwable t)
                {
                    log.error("Unable to stop and reset media recorder", t);
                    showException(t);
                }
                finally
                {
                    // Runs whatever happened: indicator off, flag cleared, recorder released and
                    // camera locked again.
                    recordingStatus.stop();
                    setRecording(false);
                    releaseMediaRecorder();
                }
            }
            else
            {
                recordingStatus.stop();
                setRecording(false);
                releaseMediaRecorder();
            }

            // Confirmation follows even a failed stop, showing whatever file exists.
            if (confirm)
            {
                confirm();
            }
        }
    }

    protected void takePicture()
    {
        Camera camera = getCamera();

        if (camera != null)
        {
            try
            {
                // @formatter:off
                camera.takePicture(null, null, null, new Camera.PictureCallback()
                {
                    // @formatter:on
                    @Override
                    public void onPictureTaken(final byte[] data, final Camera camera)
                    {
                        try
                        {
                            try
                            {
                                // Saving and post-processing run first; confirm sits in finally so
                                // confirmation follows even when saving throws.
                                getCameraJpegPictureCallback().onPictureTaken(data, camera);
                            }
                            finally
                            {
                                confirm();
                            }
                        }
                        catch (Throwable t)
                        {
                            log.error("Unable to save and confirm picture", t);
                        }
                    }
                });
                // @formatter:on
            }
            catch (Throwable t)
            {
                // Camera.takePicture throws when the preview is not running, as when a previous
                // picture is still being taken.
                log.error("Unable to take picture: the camera may not be ready", t);
            }
        }
        else
        {
            log.warn("Unable to take picture: No camera is available");
        }
    }

    // @formatter:off
    private void updateLegacyCameraVisibility(final State state)
    {
        ActivityHelper helper = getActivityHelper();
        Mode mode = getMode();
        
        ImageButton takePicture = helper.findView(ID_TAKE_PICTURE);
        TextView retakePicture = helper.findView(ID_RETAKE_PICTURE);
        TextView acceptPicture = helper.findView(ID_ACCEPT_PICTURE);
        
        boolean isConfirming = (state == State.CONFIRM);
        
        // The take button shows only while capturing a picture; accept and retake show only in
        // CONFIRM.
        takePicture.setVisibility(visibleWhen(
            mode == Mode.PICTURE &&
            state == State.CAPTURE));
        
        retakePicture.setVisibility(visibleWhen(isConfirming));
        acceptPicture.setVisibility(visibleWhen(isConfirming));
    }

    private void updateMediaCaptureVisibility(final State state)
    {
        ActivityHelper helper = getActivityHelper();
        Mode mode = getMode();
        
        RecordingStatus recordingStatus = helper.findView(ID_RECORDING_STATUS);
        
        ImageButton captureImage = helper.findView(ID_CAPTURE_PICTURE);
        ImageButton recordVideo = helper.findView(ID_RECORD);
        ImageButton stopVideoRecording = helper.findView(ID_STOP);
    
        // Media capture controls
        boolean showTakePictureButton = 
            mode == Mode.PICTURE &&
            state == State.CAPTURE;
        
        // During video capture exactly one of record and stop is visible, chosen by the recording
        // flag; outside CAPTURE all three buttons are hidden.
        boolean showStopVideoCaptureButton = 
            mode == Mode.VIDEO &&
            state == State.CAPTURE &&
            isRecording();
        
        boolean showRecordVideoButton =
            mode == Mode.VIDEO &&
            state == State.CAPTURE &&
            !isRecording();
        
        captureImage.setVisibility(visibleWhen(showTakePictureButton));
        recordVideo.setVisibility(visibleWhen(showRecordVideoButton));
        stopVideoRecording.setVisibility(visibleWhen(showStopVideoCaptureButton));
        
        // Show the recording status indicator only when recording
        recordingStatus.setVisibility(visibleWhen(showStopVideoCaptureButton, View.GONE));
    }
    
    // @formatter:on
    protected void updateVisibility()
    {
        updateVisibility(getState());
    }

    protected void updateVisibility(final State state)
    {
        log.debug(String.format("Updating view visibilities for mode: %s and state: %s", mode, state));

        // Video always uses the media capture controls, whatever the legacy flag says.
        if (isNotLegacyCameraMode())
        {
            // @formatter:off
            updateMediaCaptureVisibility(state);
        }
        else
        {
            updateLegacyCameraVisibility(state);
            // @formatter:on
        }
    }
}
