package com.jalrilia.mobile.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.jalrilia.mobile.DdcActivity;
import com.jalrilia.mobile.camera.CaptureMedia.Mode;
import com.jalrilia.mobile.camera.ConfirmVideo.PositionListener;
import com.jalrilia.mobile.util.ActivityHelper;
import com.jalrilia.mobile.util.Messages;

import ford.direct.mobile.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows captured media for accept or retake, in picture or video mode, and returns the outcome to
 * the activity that started it.
 */
public class ConfirmMedia extends DdcActivity {
	
	/**
	 * Extra used to specify the mode of media (image/video) that should be confirmed
	 */
	public static final String EXTRA_MODE = "mode";
	
	/**
	 * Bundle position identifier for the video playback position 
	 */
	protected static final String BUNDLE_VIDEO_PLAYBACK_POSITION = "videoPlaybackPosition";
	
	/**
	 * This activity's content view layout resource identifier
	 */
	protected static final int ID_LAYOUT = R.layout.confirm_media;
	
	/**
	 * This activity's preview frame layout resource identifier
	 */
	protected static final int ID_PREVIEW_FRAME = R.id.preview_frame;
	
	/**
	 * Accept button resource id
	 */
	protected static final int ID_ACCEPT = R.id.accept;
	
	/**
	 * Cancel button resource id
	 */
	protected static final int ID_CANCEL = R.id.cancel;

	/**
	 * Capture mode used for this activity
	 */
	private Mode mode = Mode.PICTURE;

	/**
	 * The video playback position
	 */
	private int videoPlaybackPosition = 0;

	/**
	 * Signal acceptance of the confirmation; return to the parent activity
	 */
	protected void accept() {
		Intent resultData = new Intent();
		// The accepted result carries the same data URI this activity was started with.
		resultData.setData(getIntent().getData());
		setResult(Activity.RESULT_OK, resultData);
		finish();
	}

	/**
	 * Signal cancellation of the confirmation; return to the parent activity
	 */
	protected void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Stop preview and then finish
	 */
	@Override
	public void finish() {
		// Stopping first empties the preview frame, so a video preview reports its playback
		// position through onBeforeDetatch before the activity goes away.
		stop();
		super.finish();
	}

	/**
	 * Invoked when the accept button is clicked
	 * @return Click listener
	 */
	protected View.OnClickListener getAcceptOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		};
	}

	/**
	 * Invoked when the cancel button is clicked
	 * @return Click listener
	 */
	protected View.OnClickListener getCancelOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		};
	}

	/**
	 * Get the capture mode used for this activity
	 * @return Capture mode used for this activity
	 */
	protected Mode getMode() {
		return mode;
	}

	/**
	 * Get the preview frame layout
	 * @return Preview frame layout
	 */
	protected FrameLayout getPreviewFrame() {
		return getActivityHelper().findView(ID_PREVIEW_FRAME);
	}

	/**
	 * Get the current video playback position
	 */
	protected int getVideoPlaybackPosition() {
		return videoPlaybackPosition;
	}
	
	/**
	 * Get the video position listener used to keep track of the current playback position
	 * @return The video position listener used to keep track of the current playback position
	 */
	protected PositionListener getVideoPositionListener() {
		// A new listener is made on each call. Each one writes into this activity's field, so the
		// position reported on detach is the one saved and reused on the next preview.
		return new PositionListener() {
			@Override
			public void onCurrentPosition(int currentPosition) {
				setVideoPlaybackPosition(currentPosition);
			}
		};
	}
	
	/**
	 * Determine if capture mode is set for video
	 * @return True if configured for video capture mode
	 */
	protected boolean isVideoMode() {
		return getMode() == Mode.VIDEO;
	}

	/**
	 * Initialize the content view
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// capture any video playback info
		if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_VIDEO_PLAYBACK_POSITION)) {
			setVideoPlaybackPosition(savedInstanceState.getInt(BUNDLE_VIDEO_PLAYBACK_POSITION));
		}
		
		// configure media mode
		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_MODE)) {
			// A missing extra keeps the default PICTURE mode. An extra that is not a Mode makes
			// the cast throw ClassCastException.
			setMode(Mode.class.cast(intent.getSerializableExtra(EXTRA_MODE)));
		}
		
		// set layout and wire up action handlers
		setContentView(ID_LAYOUT);
		setupActionHandlers();
	}

	/**
	 * Handle key events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = true;
		
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Only the first event of a held camera key accepts. Repeat events are still consumed
			// but do nothing.
			if (event.getRepeatCount() == 0) {
				// accept at the end of the event queue
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						accept();
					}
				});
			}
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	/**
	 * Stop preview when pausing 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The frame is emptied on every pause and rebuilt in onResume, so each resume creates a
		// fresh preview view from the last reported video position.
		stop();
	}

	/**
	 * Start previewing media by the provided uri
	 */
	@Override
	protected void onResume() {
		super.onResume();
		preview();
	}

	/**
	 * Retain the video playback position if needed
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// build descriptor labels
		Map<String, String> descriptorLabels = new LinkedHashMap<String, String>() {
			{
				put(BUNDLE_VIDEO_PLAYBACK_POSITION, "video playback position");
			}
		};

		// save video playback position by demand
		if (isVideoMode()) {
			savedInstanceState.putInt(BUNDLE_VIDEO_PLAYBACK_POSITION, getVideoPlaybackPosition());
		}

		onSavedInstanceState(savedInstanceState, descriptorLabels);
	}
	
	/**
	 * Displays the media provided by the intent
	 */
	protected void preview() {
		// With no data URI the preview stays null, and setPreviewContent just empties the frame.
		View preview = null;
		
		Uri mediaUri = getIntent().getData();
		if (mediaUri != null) {
			if (isVideoMode()) {
				preview = new ConfirmVideo(this, mediaUri, getVideoPlaybackPosition(), getVideoPositionListener());
			} else {
				preview = new ConfirmImage(this, mediaUri);
			}
		} else {
			log.warn("No captured media is ready for confirmation");
		}
		
		setPreviewContent(preview);
	}

	/**
	 * Set the capture mode used for this activity
	 * @param mode Capture mode to use for this activity
	 */
	protected void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Set preview content
	 * @param content Preview content
	 */
	protected void setPreviewContent(View content) {
		FrameLayoutHelper.setContent(getPreviewFrame(), content);
	}

	/**
	 * Set-up action handlers
	 */
	protected void setupActionHandlers() {
		ActivityHelper helper = getActivityHelper();
		Messages messages = getMessages();
		
		ImageButton acceptButton = helper.findView(ID_ACCEPT);
		acceptButton.setContentDescription(messages.getMessage("i18n.picture.accept"));
		acceptButton.setOnClickListener(getAcceptOnClickListener());

		ImageButton cancelButton = helper.findView(ID_CANCEL);
		cancelButton.setContentDescription(messages.getMessage("i18n.picture.retake"));
		cancelButton.setOnClickListener(getCancelOnClickListener());
	}

	/**
	 * Set the video playback position
	 * @param videoPlaybackPosition Video playback position
	 */
	protected void setVideoPlaybackPosition(int videoPlaybackPosition) {
		this.videoPlaybackPosition = videoPlaybackPosition;
	}
	
	/**
	 * Stop previewing
	 */
	protected void stop() {
		// Passing null removes every child after notifying the listeners among them.
		setPreviewContent(null);
	}
}
