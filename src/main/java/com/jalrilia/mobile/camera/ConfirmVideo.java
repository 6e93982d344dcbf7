package com.jalrilia.mobile.camera;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalrilia.mobile.util.ScaleUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VideoView that starts from a given position and reports its position before detach and before
 * start. Once the video size is known, it measures to the video's aspect ratio.
 */
public class ConfirmVideo extends VideoView implements FrameLayoutEventListener {

	/**
	 * A video position listener that is fired for any change in video position
	 */
	public static interface PositionListener {

		/**
		 * Fired for any change in video position
		 * @param position Current playback position
		 */
		public void onCurrentPosition(int position);
	}
	
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(ConfirmVideo.class);
	
	/**
	 * The playback start position
	 */
	private int startPosition = 0;
	
	/**
	 * The media playback controller that enables a controller bar to pause, play/resume.
	 */
	private MediaController controller;
	
	/**
	 * Whether auto play is enabled
	 */
	private boolean autoplay = false;
	
	/**
	 * Video size reported by the underlying playback engine
	 */
	private Pair<Integer, Integer> videoSize;

	/**
	 * Position listener used to keep track of the current playback position.
	 */
	private PositionListener positionListener;
	
	/**
	 * Initialize the video with no specified video resource
	 */
	public ConfirmVideo(Context context) {
		super(context);
	}

	/**
	 * Initialize the video with a video URI, a start position and a playback position listener
	 * @param context Context
	 * @param videoUri URI of the video to confirm
	 * @param startPosition Video playback start position
	 * @param positionListener Position listener to receive callbacks when the playback position changes
	 */
	public ConfirmVideo(Context context, Uri videoUri, int startPosition, PositionListener positionListener) {
		super(context);
		
		// Going through the overridden setter also stores the controller, which the show and hide
		// methods use. The one-argument constructor sets no controller, so a caller must set one
		// before showing or hiding controls.
		setMediaController(new MediaController(context));
		setSoundEffectsEnabled(true);
		setOnPreparedListener(getOnPreparedListener());
		setOnCompletionListener(getOnCompletionListener());
		setPositionListener(positionListener);
		// Read later in onPrepared, so changes made after preparation have no effect on the
		// initial seek.
		setStartPosition(startPosition);
		if (videoUri != null) {
			setVideoURI(videoUri);
		} else {
			log.warn("No video uri was specified for playback");
		}
	}

	/**
	 * Initialize the video with a file path and no position listener
	 * @param context Context
	 * @param videoFile File of the video to confirm
	 */
	public ConfirmVideo(Context context, File videoFile) {
		// The null selects the PositionListener overload, because an int parameter cannot take
		// null.
		this(context, videoFile, null);
	}

	/**
	 * Initialize the video with a file path, start position and no position listener
	 * @param context Context
	 * @param videoFile File of the video to confirm
	 * @param startPosition Video playback start position
	 */
	public ConfirmVideo(Context context, File videoFile, int startPosition) {
		this(context, videoFile, startPosition, null);
	}

	/**
	 * Initialize the video with a file path, start position and playback position listener
	 * @param context Context
	 * @param videoFile File of the video to confirm
	 * @param startPosition Video playback start position
	 * @param positionListener Position listener to receive callbacks when the playback position changes
	 */
	public ConfirmVideo(Context context, File videoFile, int startPosition, PositionListener positionListener) {
		this(context, Uri.fromFile(videoFile), startPosition, positionListener);
	}
	
	/**
	 * Initialize the video with a file path, a start position of 0 and a playback position listener
	 * @param context Context
	 * @param videoFile File of the video to confirm
	 * @param positionListener Position listener to receive callbacks when the playback position changes
	 */
	public ConfirmVideo(Context context, File videoFile, PositionListener positionListener) {
		this(context, videoFile, 0, positionListener);
	}

	/**
	 * Initialize the video with a URI and no position listener
	 * @param context Context
	 * @param videoUri URI of the video to confirm
	 */
	public ConfirmVideo(Context context, Uri videoUri) {
		// The null selects the PositionListener overload, because an int parameter cannot take
		// null.
		this(context, videoUri, null);
	}

	/**
	 * Initialize the video with a URI, start position and no position listener
	 * @param context Context
	 * @param videoUri URI of the video to confirm
	 * @param startPosition Video playback start position
	 */
	public ConfirmVideo(Context context, Uri videoUri, int startPosition) {
		this(context, videoUri, startPosition, null);
	}

	/**
	 * Initialize the video with a URI, a start position of 0 and a position listener to receive callbacks when the
	 * playback position changes
	 * @param context Context
	 * @param videoUri URI of the video to confirm
	 * @param positionListener Position listener to receive callbacks when the playback position changes
	 */
	public ConfirmVideo(Context context, Uri videoUri, PositionListener positionListener) {
		this(context, videoUri, 0, positionListener);
	}
	
	/**
	 * Get the media playback controller used by this video
	 * @return The media playback controller used by this video
	 */
	public MediaController getMediaController() {
		return controller;
	}
	
	/**
	 * Return on completion listener that when the video finishes playback, the playback controls are shown
	 * @return On completion listener that when the video finishes playback, the playback controls are shown
	 */
	protected MediaPlayer.OnCompletionListener getOnCompletionListener() {
		return new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				showControls();
			}
		};
	}

	/**
	 * Return on information listener that ignores all information reported by the underlying playback engine
	 * @return On information listener that ignores all information reported by the underlying playback engine
	 */
	protected MediaPlayer.OnInfoListener getOnInfoListener() {
		return new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// ignore all
				return true;
			}
		};
	}
	
	/**
	 * Return an on prepared listener used to position the video and either start playback or
	 * show the playback controls
	 * @return On prepared listener used to position the video and either start playback or
	 * show the playback controls
	 */
	protected MediaPlayer.OnPreparedListener getOnPreparedListener() {
		return new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// allow any info callbacks to be received
				mp.setOnInfoListener(getOnInfoListener());
				
				// report video size changes
				mp.setOnVideoSizeChangedListener(getOnVideoSizeChangedListener());
				// Stored before requestLayout below, so that pass measures against the real video
				// size. Before preparation, onMeasure falls back to VideoView's own sizing.
				setVideoSize(Pair.create(mp.getVideoWidth(), mp.getVideoHeight()));

				// position the video
				int startingPosition = getStartPosition();
				// Example: a start position of 4500 resumes at 4.5 s. Zero and negative values
				// both take the first-frame branch.
				if (startingPosition > 0) {
					// pick up at the last spot
					seekTo(startingPosition);
				} else {
					// starting; show first frame
					seekTo(1);
				}		
				
				// request re-layout
				requestLayout();
				invalidate();
				
				// schedule actions to be executed on the UI thread
				post(new Runnable() {
					@Override
					public void run() {
						if (isAutoplay()) {
							start();
						} else {
							// A timeout of 0 keeps the controller visible until it is hidden.
							// Without autoplay, the user must press play.
							showControls();
						}
					}
				});
			}
		};
	}
	
	/**
	 * Return an on video size changed listener that forwards the reported video size to this video
	 * @return On video size changed listener that forwards the reported video size to this video
	 */
	protected MediaPlayer.OnVideoSizeChangedListener getOnVideoSizeChangedListener() {
		return new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				log.info(String.format("Video size changed to %sx%s", width, height));
				// Stores the size and, as VideoView's own listener that this one replaces, sizes the
				// surface and requests a layout with it.
				setVideoSize(Pair.create(width, height));
				getHolder().setFixedSize(width, height);
				requestLayout();
			}
		};
	}
	
	/**
	 * Get the user registered position listener
	 * @return The user registered position listener
	 */
	protected PositionListener getPositionListener() {
		return positionListener;
	}
	
	/**
	 * Get the video playback start position
	 * @return The video playback start position
	 */
	protected int getStartPosition() {
		return startPosition;
	}
	
	/**
	 * Get the video size
	 * @return The video size
	 */
	public Pair<Integer, Integer> getVideoSize() {
		return videoSize;
	}

	/**
	 * Hide the playback controls; do nothing if already hidden
	 */
	public void hideControls() {
		getMediaController().hide();
	}
	
	/**
	 * Determine if auto play is enabled
	 * @return True if auto play is enabled
	 */
	public boolean isAutoplay() {
		return autoplay;
	}

	/**
	 * Do nothing 
	 */
	@Override
	public void onBeforeAttach() {}
	
	/**
	 * Report the current playback position immediately before this video view is detached
	 */
	@Override
	public void onBeforeDetatch() {
		// Must run while still attached. Removal leads to onDetachedFromWindow, which stops
		// playback.
		reportOnCurrentPosition();
	}
	
	/**
	 * Stop playback when being detached from the window
	 */
	@Override
	protected void onDetachedFromWindow() {
		// Stops playback before the view leaves the window, so no player keeps running for a
		// removed view.
		stopPlayback();
		super.onDetachedFromWindow();
	}
	
	/**
	 * Calculate the dimensions of the media content using the aspect ratio and maximize the view
	 * dimensions
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Pair<Integer, Integer> size = getVideoSize();
		if (size != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			
			// preserve aspect ratio
			size = ScaleUtils.rescaleAndPreserveAspectRatio(size.first, size.second, width, height);
			setMeasuredDimension(size.first, size.second);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * If user specified, fire position listener callbacks with the current playback position
	 */
	protected void reportOnCurrentPosition() {
		PositionListener positionListener = getPositionListener();
		if (positionListener != null) {
			// getCurrentPosition is in milliseconds, the same unit used as the start position.
			positionListener.onCurrentPosition(getCurrentPosition());
		}
	}
	
	/**
	 * Set if auto play is enabled
	 * @param autoplay True to enable auto play
	 */
	public void setAutoplay(boolean autoplay) {
		this.autoplay = autoplay;
	}
	
	/**
	 * Set the media controller used by this video
	 */
	@Override
	public void setMediaController(MediaController controller) {
		super.setMediaController(controller);
		this.controller = controller;
	}
	
	/**
	 * Set the position listener
	 * @param positionListener Position listener
	 */
	protected void setPositionListener(PositionListener positionListener) {
		this.positionListener = positionListener;
	}
	
	/**
	 * Set the playback start position
	 * @param startPosition Playback start position
	 */
	protected void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}
	
	/**
	 * Set the video size
	 * @param videoSize Video size
	 */
	public void setVideoSize(Pair<Integer, Integer> videoSize) {
		this.videoSize = videoSize;
	}
	
	/**
	 * Show playback controls
	 */
	public void showControls() {
		// A timeout of 0 means the controls stay shown until hideControls is called.
		getMediaController().show(0);
	}
	
	/**
	 * Show playback controls for a specified duration
	 */
	public void showControls(int timeout) {
		getMediaController().show(timeout);
	}
	
	/**
	 * Show playback controls for the default duration
	 */
	public void showControlsWithDefaultTimeout() {
		getMediaController().show();
	}
	
	/**
	 * Fire position listener callbacks before starting playback
	 */
	@Override
	public void start() {
		// Reports before starting, so the listener receives the position playback resumes from.
		reportOnCurrentPosition();
		super.start();
	}
}
