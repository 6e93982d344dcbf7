/*
 * A camera viewfinder that draws a shot-profile outline image over the preview, chosen by a style
 * and a perspective. When the preview surface is created, it builds an image path from the two
 * values and loads it with the inherited getBitmap. It then hands the bitmap, or null, to
 * setOverlayImage before the base surface setup runs. The overlay is only resolved in
 * surfaceCreated, so changes to style or perspective apply from the next surface creation on.
 */
package com.jalrilia.mobile.camera.shotprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.jalrilia.mobile.camera.Viewfinder;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShotProfileOverlayViewfinder extends Viewfinder {

    protected static final String PERPECTIVE_ALL_IMAGES = "_all_images_";

    /**
     * Style fills the first two placeholders and perspective the third: "car" and "front" give
     * "shotprofiles/car/shotprofile-car-front~ipad.png".
     */
    protected static final String PROFILE_OVERLAY_PATH = "shotprofiles/%s/shotprofile-%s-%s~ipad.png";

    private final static Log log = LogFactory.getLog(ShotProfileOverlayViewfinder.class);

    private String perspective;

    private String style;

    public ShotProfileOverlayViewfinder(Context context) {
        super(context);
    }

    public ShotProfileOverlayViewfinder(Context context, Camera camera) {
        super(context, camera);
    }

    public ShotProfileOverlayViewfinder(Context context, Camera camera, int overlayOpacity) {
        super(context, camera, overlayOpacity);
    }

    public ShotProfileOverlayViewfinder(Context context, Camera camera, String style, String perspective,
            int overlayOpacity) {
        super(context, camera, overlayOpacity);

        setStyle(style);
        setPerspective(perspective);
    }

    protected Bitmap getOverlayImage(String style, String perspective) {

        Bitmap overlayImage = null;

        // Null is returned, meaning no overlay, when either value is blank or the perspective is
        // the "_all_images_" marker.
        if (StringUtils.isNotBlank(style) && StringUtils.isNotBlank(perspective)
                && !StringUtils.equals(perspective, PERPECTIVE_ALL_IMAGES)) {

            String path = String.format(PROFILE_OVERLAY_PATH, style, style, perspective);

            try {
                overlayImage = getBitmap(path);
            } catch (FileNotFoundException e) {
                // A missing image file is an expected case and is logged at info level only.
                log.info(String.format("No profile overlay is available for style: %s, perspective: %s", style,
                        perspective, path));
            } catch (IOException ioe) {
                log.warn(String.format("Unable to open profile for style: %s, perspective: %s, path: %s", style,
                        perspective, path), ioe);
            }
        }

        return overlayImage;
    }

    public String getPerspective() {
        return perspective;
    }

    public String getStyle() {
        return style;
    }

    public void setPerspective(String perspective) {
        this.perspective = perspective;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Bitmap overlay = getOverlayImage(getStyle(), getPerspective());
        // Set before the parent's surfaceCreated so that the base setup runs with this overlay
        // already set.
        setOverlayImage(overlay);

        super.surfaceCreated(holder);
    }
}
