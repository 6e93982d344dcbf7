/*
 * Stand-in for Aviary's com.aviary.android.feather.sdk.FeatherActivity: the image editor screen
 * that Aviary starts when the editor's native libraries load. It has no editing tools; it shows
 * the image of the intent's data with Done and Cancel. Done with "save-on-no-changes" writes the
 * image to the EXTRA_OUTPUT Uri in "output-format" at "output-quality" and answers RESULT_OK with
 * that Uri; Done without it answers RESULT_CANCELED with the source Uri (nothing changed); Cancel
 * or Back answers RESULT_CANCELED with no data.
 */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeatherActivity extends Activity {
	private static final Log log = LogFactory.getLog(FeatherActivity.class);

	private Uri source;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		source = getIntent().getData();
		// The tools-list extra is only logged in this stub, while Aviary's editor shows just the
		// tools that the extra names.
		log.info(String.format("Editing image: %s with tools: %s", source, Arrays.toString(getIntent().getStringArrayExtra("tools-list"))));

		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		final ImageView image = new ImageView(this);
		image.setImageBitmap(source != null ? BitmapFactory.decodeFile(source.getPath()) : null);
		layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		final Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				done();
			}
		});
		layout.addView(done);

		final Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				cancel();
			}
		});
		layout.addView(cancel);

		setContentView(layout);
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	protected void cancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	protected void done() {
		final Intent intent = getIntent();

		if (intent.getBooleanExtra("save-on-no-changes", false)) {
			final Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

			try {
				save(output, Bitmap.CompressFormat.valueOf(intent.getStringExtra("output-format")),
						intent.getIntExtra("output-quality", 95));
				setResult(RESULT_OK, new Intent().setData(output));
			}
			catch (final IOException | RuntimeException e) {
				log.error(String.format("Unable to save image to: %s", output), e);
				setResult(RESULT_CANCELED);
			}
		}
		else {
			setResult(RESULT_CANCELED, new Intent().setData(source));
		}

		finish();
	}

	private void save(final Uri output, final Bitmap.CompressFormat format, final int quality) throws IOException {
		final Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());

		if (bitmap == null) {
			throw new IOException(String.format("Unable to decode image: %s", source));
		}

		final OutputStream out = new FileOutputStream(output.getPath());

		try {
			bitmap.compress(format, quality, out);
		}
		finally {
			IOUtils.closeQuietly(out);
		}
	}
}
