package com.jalrilia.mobile.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalrilia.mobile.util.CameraUtils;
import com.jalrilia.mobile.util.ScaleUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a live camera image that can be optionally overlaid with semi-transparent content
 */
@SuppressWarnings("deprecation")
public class Viewfinder extends SurfaceView implements
		SurfaceHolder.Callback, FrameLayoutEventListener {
	
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(Viewfinder.class);

	/**
	 * Camera used to preview a live image
	 */
	private Camera camera;

	/**
	 * Image to overlay on top of the live image
	 */
	private Bitmap overlayImage;

	/**
	 * Overlaid image brush
	 */
	private Paint paint;

	/**
	 * Rescaled overlay image (based on the size of the surface)
	 */
	private Bitmap scaledOverlayImage;
	
	/**
	 * An unconfigured view finder. Requires {@link #setCamera(Camera) setCamera} and {@link #setPaint(Paint) setPaint}
	 * to be manually invoked
	 * @param context Context
	 */
	public Viewfinder(Context context) {
		// This constructor registers no surface callback, so preview start, stop and overlay
		// scaling never run unless the holder callback is added elsewhere.
		super(context);
	}
	
	/**
	 * Manually set the camera
	 * @param context Context
	 * @param camera Camera
	 */
	public Viewfinder(Context context, Camera camera) {
		// 128 of 255 draws the overlay at about 50% opacity.
		this(context, camera, 128);
	}
	
	/**
	 * Manually set the camera with an overlay image that can be transparent
	 * @param context Context
	 * @param camera Camera
	 * @param overlayImage Overlay bitmap that can also include transparency
	 * @param overlayOpacity Opacity for the overlay image as a byte value 0-255 with 255 being maximally opaque
	 */
	public Viewfinder(Context context, Camera camera, Bitmap overlayImage, int overlayOpacity) {
		super(context);
		
		setCamera(camera);
		setOverlayImage(overlayImage);
		
		Paint paint = new Paint();
		// The paint's alpha applies when onDraw draws the scaled overlay.
		paint.setAlpha(overlayOpacity);
		setPaint(paint);
		// From here on, the surface lifecycle drives preview start, stop and overlay scaling.
		getHolder().addCallback(this);
	}
	
	/**
	 * Manually set the camera with a particular overlay opacity
	 * @param context Context
	 * @param camera Camera
	 * @param overlayOpacity Opacity for the overlay image as a byte value 0-255 with 255 being maximally opaque
	 */
	public Viewfinder(Context context, Camera camera, int overlayOpacity) {
		this(context, camera, null, overlayOpacity);
	}
	
	/**
	 * Load a bitmap from the named image file bundled with the assets
	 */
	protected Bitmap getBitmap(String assetName) throws FileNotFoundException, IOException {
		Bitmap result = null;
		
		// A blank name returns null without opening any asset.
		if (StringUtils.isNotBlank(assetName)) {
			InputStream assetStream = null;
			try {
				assetStream = getContext().getAssets().open(assetName);
				result = BitmapFactory.decodeStream(assetStream);
			} finally {
				// Closed whether decoding succeeds or throws.
				IOUtils.closeQuietly(assetStream);
			}			
		}
		
		return result;
	}
	
	/**
	 * Get the camera used to generate the live image
	 */
	public Camera getCamera() {
		return camera;
	}
	
	/**
	 * Get the overlay image
	 */
	public Bitmap getOverlayImage() {
		return overlayImage;
	}
	
	/**
	 * Get the overlaid image brush
	 */
	public Paint getPaint() {
		return paint;
	}
	
	/**
	 * Get the rescaled overlay image
	 */
	protected Bitmap getScaledOverlayImage() {
		return scaledOverlayImage;
	}

	/**
	 * Do nothing
	 */
	@Override
	public void onBeforeAttach() {
		// nothing to do
	}

	/**
	 * Stop the camera preview and remove the camera instance from this view 
	 */
	@Override
	public void onBeforeDetatch() {
		stopPreview(true);
	}

	/**
	 * Overlay the specified image on top of the live image looking through the camera
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Bitmap scaledOverlayImage = getScaledOverlayImage();
		if (scaledOverlayImage != null) {
			// figure out offsets so overlay image is centered
			int canvasWidth = canvas.getWidth();
			int canvasHeight = canvas.getHeight();
			int scaledOverlayWidth = scaledOverlayImage.getWidth();
			int scaledOverlayHeight = scaledOverlayImage.getHeight();
			// Centers the overlay. Example: a 1080x1920 canvas with a 1080x810 overlay gives left
			// 0 and top 555.
			int left = (canvasWidth - scaledOverlayWidth) / 2;
			int top = (canvasHeight - scaledOverlayHeight) / 2;
			canvas.drawBitmap(scaledOverlayImage, left, top, getPaint());
		}
	}

	/**
	 * Calculate the view dimensions from the camera preview aspect ratio, maximizing the view
	 * dimensions
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Pair<Integer, Integer> size = null;
		try {
			// Any failure, including one from a camera set to null on detach, falls back to
			// default measuring.
			size = CameraUtils.getMaximizedSizeForPreviewAspectRatio(getCamera(), widthMeasureSpec, heightMeasureSpec);	
		} catch (Throwable t) {
			log.error("Unable to get the maximized size for preview aspect ratio", t);
		}
			
		if (size != null) {
			setMeasuredDimension(size.first, size.second);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Rescale the overlay image (if present) maintaining the aspect ratio
	 * @param width Canvas width on which the scaled overlay is to be displayed
	 * @param height Canvas height on which the scaled overlay is to be displayed  
	 */
	protected void rescaleOverlayImageToFit(int width, int height) {
		Bitmap overlayImage = getOverlayImage();
		if (overlayImage != null) {
			// rescale overlay image to fit proportionally in the canvas
			Pair<Integer, Integer> scaledDimensions = ScaleUtils.rescaleAndPreserveAspectRatio(overlayImage.getWidth(), overlayImage.getHeight(), width, height);
			// With filter false, scaling uses no bitmap filtering. The original overlay is kept so
			// it can be rescaled on the next surface change.
			Bitmap scaledOverlayImage = Bitmap.createScaledBitmap(overlayImage, scaledDimensions.first, scaledDimensions.second, false);
			
			setScaledOverlayImage(scaledOverlayImage, true);
		}	
	}
	
	/**
	 * Set the camera to use with this view finder
	 * @param camera Camera to use with this view finder
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
	}
	
	/**
	 * Set the optional overlay image 
	 * @param overlayImage Optional overlay image
	 */
	public void setOverlayImage(Bitmap overlayImage) {
		this.overlayImage = overlayImage;
	}

	/**
	 * Set the brush used to overlay images
	 * @param paint Brush used to overlay images
	 */
	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Set the rescaled overlay image
	 * @param scaledOverlayImage Rescaled overlay image
	 */
	private void setScaledOverlayImage(Bitmap scaledOverlayImage) {
		this.scaledOverlayImage = scaledOverlayImage;
	}
	
	/**
	 * Set the rescaled overlay image and optionally recycle the currently cached rescaled image
	 * @param scaledOverlayImage Rescaled overlay image
	 * @param recycle Recycle the currently cached rescaled image
	 */
	protected void setScaledOverlayImage(Bitmap scaledOverlayImage, boolean recycle) {
		Bitmap currentScaledOverlayImage = getScaledOverlayImage();
		if (recycle && currentScaledOverlayImage != null && currentScaledOverlayImage != getOverlayImage()) {
			// Only the cached scaled copy is recycled, and it is replaced immediately so onDraw
			// never draws a recycled bitmap. A copy that is the overlay itself (scaling to the
			// same size returns it) is kept for the next rescale.
			currentScaledOverlayImage.recycle();
		}
		setScaledOverlayImage(scaledOverlayImage);
	}

	/**
	 * Toggle on the camera live image
	 * @param holder Surface holder
	 */
	protected void startPreview(SurfaceHolder holder) {
		Camera camera = getCamera();
		// Needs both a camera and a surface. Failures are logged and leave the preview off.
		if (camera != null && holder.getSurface() != null) {
			try {
				// enable preview
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Throwable t) {
				log.error("Unable to start the camera preview display", t);
			}
		}
	}
	
	/**
	 * Stop previewing, ignoring any failure
	 */
	protected void stopPreview() {
		stopPreview(false);
	}
	
	/**
	 * Stop previewing, ignoring any failure, and optionally remove the camera
	 * @param removeCamera True to remove the camera as well
	 */
	protected void stopPreview(boolean removeCamera) {
		Camera camera = getCamera();
		if (camera != null) {
			try {
				// Failures are ignored. The camera is still removed in finally, so later preview
				// calls do nothing.
				camera.stopPreview();
			} catch (Throwable e) {
				// nothing can be done
			} finally {
				if (removeCamera) {
					setCamera(null);
				}
			}
		}
	}
	
	/**
	 * Restart the camera preview and rescale the overlay to the new surface size
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is stopped before the surface is reused with its new size, then restarted on
		// the same holder.
		stopPreview();
		rescaleOverlayImageToFit(width, height);
		startPreview(holder);
	}

	/**
	 * Enable drawing when an overlay image is present
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Bitmap overlayImage = getOverlayImage();
		if (overlayImage != null) {
			// SurfaceView skips onDraw by default. Drawing is enabled only when there is an
			// overlay to draw.
			setWillNotDraw(false);
		}
	}

	/**
	 * Remove holder callback. The overlay image is recycled and nulled-out.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// clear out any overlaid image
		Bitmap overlayImage = getOverlayImage();
		if (overlayImage != null) {
			// Once cleared, the overlay is not reloaded, so a recreated surface shows only the
			// live image.
			overlayImage.recycle();
			setOverlayImage(null);
			setScaledOverlayImage(null, true);
		}

		// remove call back
		holder.removeCallback(this);
	}
}
