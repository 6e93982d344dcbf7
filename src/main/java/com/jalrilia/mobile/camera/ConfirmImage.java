/*
 * Shows a bitmap decoded from a content Uri and measures itself to the available space while
 * keeping the image's aspect ratio. The setImageBitmap override records each bitmap set, so
 * onMeasure can read its pixel size. The Uri constructors decode and set the image at
 * construction. The other constructors leave it null, so measuring falls back to ImageView's
 * default.
 */
package com.jalrilia.mobile.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.jalrilia.mobile.util.ScaleUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfirmImage extends ImageView {
	
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(ConfirmImage.class);

	/**
	 * Image bitmap
	 */
	private Bitmap imageBitmap;

	public ConfirmImage(Context context) {
		super(context);
	}

	public ConfirmImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConfirmImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ConfirmImage(Context context, AttributeSet attrs, Uri imageUri) {
		super(context, attrs);
		
		// get the image bitmap from the uri
		InputStream imageStream = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// If the Uri cannot be opened, the error is logged and the view stays empty. The
			// stream is closed in every case, including when it is still null.
			imageStream = resolver.openInputStream(imageUri);
			// decodeStream returns null for undecodable data, which leaves onMeasure on its
			// default path.
			Bitmap imageBitmap = BitmapFactory.decodeStream(imageStream);
			setImageBitmap(imageBitmap);
		} catch (FileNotFoundException fnfe) {
			log.error(String.format("Unable to open image: %s", imageUri), fnfe);
		} finally {
			IOUtils.closeQuietly(imageStream);
		}		
	}

	public ConfirmImage(Context context, Uri imageUri) {
		this(context, null, imageUri);
	}
	
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap image = getImageBitmap();
		if (image != null) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Only the spec sizes are used, whatever the spec mode.
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			
			// preserve aspect ratio
			Pair<Integer, Integer> size = ScaleUtils.rescaleAndPreserveAspectRatio(image.getWidth(), image.getHeight(), width, height);
			setMeasuredDimension(size.first, size.second);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Recorded after the super call so getImageBitmap matches what is displayed.
		imageBitmap = bm;
	}

}
