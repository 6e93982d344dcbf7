package com.jalrilia.mobile.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ford.direct.mobile.R;

/**
 * UI component used to show a chronometer and an indicator image
 */
public class RecordingStatus extends LinearLayout {
	
	/**
	 * Font color to use for chronometer display (currently white)
	 */
	public static final String COLOR_TEXT = "#FFFFFF";
	
	/**
	 * Chronometer used by this component
	 */
	private Chronometer chronometer;
	
	/**
	 * An image view used to show an image beside the chronometer
	 */
	private ImageView indicator;

	public RecordingStatus(Context context) {
		this(context, null);
	}

	public RecordingStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The one-argument constructor delegates here, so every instance inflates its layout.
		initialize();
	}
	
	/**
	 * Get the chronometer
	 */
	public Chronometer getChronometer() {
		return chronometer;
	}
	
	/**
	 * Get the image view used to show an image beside the chronometer
	 */
	public ImageView getIndicator() {
		return indicator;
	}
	
	/**
	 * Get layout inflator used to inflate the content view
	 * @return Layout inflator used to inflate the content view
	 */
	protected LayoutInflater getLayoutInflator() {
		return LayoutInflater.class.cast(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}
	
	/**
	 * Initialize content view and components
	 */
	protected void initialize() {
		// inflate content
		getLayoutInflator().inflate(R.layout.recording_status, this);
		
		// get components
		ImageView indicator = ImageView.class.cast(getChildAt(0));
		// Children are found by index. The layout must put the ImageView at 0 and the Chronometer
		// at 1, or the casts throw ClassCastException.
		Chronometer chronometer = Chronometer.class.cast(getChildAt(1));
		chronometer.setTextColor(Color.parseColor(COLOR_TEXT));
		setIndicator(indicator);
		setChronometer(chronometer);
	}
	
	/**
	 * Set the chronometer that can be started/stopped 
	 */
	public void setChronometer(Chronometer chronometer) {
		this.chronometer = chronometer;
	}
	
	/**
	 * Set the image view used to show an image beside the chronometer
	 */
	public void setIndicator(ImageView indicator) {
		this.indicator = indicator;
	}
	
	/**
	 * Start the chronometer
	 */
	public void start() {
		startStopChronometer(true);
	}
	
	/**
	 * Start or stop the chronometer based on the user provided start flag
	 */
	private void startStopChronometer(boolean start) {
		Chronometer chronometer = getChronometer();
		ImageView indicator = getIndicator();
		// INVISIBLE rather than GONE keeps the space reserved, so surrounding layout does not
		// shift when recording toggles.
		int visibility = start ? View.VISIBLE : View.INVISIBLE;
		
		// try to stop
		if (!start) {
			// Starting an already running chronometer only resets its base.
			chronometer.stop();
		}
		
		// reset and show
		chronometer.setBase(SystemClock.elapsedRealtime());
		if (start) {
			chronometer.start();
		}
		indicator.setVisibility(visibility);
		chronometer.setVisibility(visibility);
	}
	
	/**
	 * Stop the chronometer
	 */
	public void stop() {
		startStopChronometer(false);
	}
}
