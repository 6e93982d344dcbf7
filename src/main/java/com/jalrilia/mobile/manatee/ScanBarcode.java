package com.jalrilia.mobile.manatee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrilia.mobile.util.ActivityHelper;
import com.manateeworks.ScannerActivity;

import ford.direct.mobile.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Scanner screen whose texts, reticle image and reticle size come from intent extras set by
 * BarcodeScanner.
 */
public class ScanBarcode extends ScannerActivity {

	public static final String EXTRA_HELP_TEXT = "helpText";
	public static final String EXTRA_LABEL = "label";
	public static final String EXTRA_OVERLAY_TEXT = "overlayText";
	public static final String EXTRA_RETICLE = "reticle";
	public static final String EXTRA_RETICLE_STYLE = "reticleStyle";
	public static final String EXTRA_TITLE = "title";

	protected static final int ID_HELP_TEXT = R.id.help_text;
	protected static final int ID_OVERLAY_TEXT = R.id.overlay_text;
	protected static final int ID_RETICLE = R.id.scanner_reticle;
	protected static final int ID_RETICLE_GREEN = R.drawable.reticle_green;
	protected static final int ID_RETICLE_RED = R.drawable.reticle_red;
	protected static final int ID_RETICLE_WHITE = R.drawable.reticle_white;
	protected static final int ID_SCANNER_LABEL = R.id.scanner_label;
	protected static final int ID_SCANNER_TITLE = R.id.scanner_title;
	protected static final int ID_VIEWFINDER = R.id.preview_view;
	protected static final String RETICLE_STYLE_RED_BOX = "redBox";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the view.
		setupView();
	}

	/**
	 * Set up the view, initializing texts and such.
	 */
	protected void setupView() {
		// Get a reference to each UI element.
		final ActivityHelper helper = new ActivityHelper(this);
		final TextView scannerTitle = helper.findView(ID_SCANNER_TITLE);
		final TextView scannerLabel = helper.findView(ID_SCANNER_LABEL);
		final TextView helpText = helper.findView(ID_HELP_TEXT);
		final TextView overlayText = helper.findView(ID_OVERLAY_TEXT);

		// Initialize them.
		final Intent intent = getIntent();
		scannerTitle.setText(intent.getStringExtra(EXTRA_TITLE));
		scannerLabel.setText(intent.getStringExtra(EXTRA_LABEL));
		helpText.setText(intent.getStringExtra(EXTRA_HELP_TEXT));
		overlayText.setText(intent.getStringExtra(EXTRA_OVERLAY_TEXT));

		// First check for a custom reticle style passed in.
		String reticleStyle = intent.getStringExtra(EXTRA_RETICLE_STYLE);
		// White is the default. Only the "redBox" style selects the red image.
		int imageId = ID_RETICLE_WHITE;
		if (StringUtils.equals(reticleStyle, RETICLE_STYLE_RED_BOX)) {
			imageId = ID_RETICLE_RED;
		}

		// Get the reticle view.
		final View reticle = findViewById(ID_RETICLE);

		// If custom sizes were passed along, resize the reticle here.
		final int[] reticleGeogrpahy = getIntent().getIntArrayExtra(EXTRA_RETICLE);
		// Resizing happens only when an array was passed. Otherwise the reticle keeps its layout
		// size.
		if (reticleGeogrpahy != null) {
			// Get a reference to the preview view for scanning.
			final View viewFinder = findViewById(ID_VIEWFINDER);

			// Resize the reticle whenever the preview's layout changes.
			viewFinder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				// Runs on every layout change of the preview, so the reticle follows size changes
				// such as rotation.
				@Override
				public void onLayoutChange(
						View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom
				) {
					// Get the width and height of the layer on the screen.
					final int vfWidth = v.getWidth();
					final int vfHeight = v.getHeight();

					// Set these to sizes provided by custom params.
					final RelativeLayout.LayoutParams lp = RelativeLayout.LayoutParams.class.cast(reticle.getLayoutParams());
					// Entries 2 and 3 are the width and height percentages, e.g. a 1080 px wide
					// preview at 80 gives 864. Entries 0 and 1 are not read here.
					lp.width = percent(vfWidth, reticleGeogrpahy[2]).intValue();
					lp.height = percent(vfHeight, reticleGeogrpahy[3]).intValue();
					reticle.setLayoutParams(lp);
				}
			});
		}

		// Update the background resource.
		reticle.setBackgroundResource(imageId);
	}

	private static Number percent(final int base, final int modifier) {
		// Returns a double, and intValue truncates it, e.g. base 333 with modifier 50 gives 166.5,
		// then 166.
		return (modifier * base) * 0.01;
	}
}
