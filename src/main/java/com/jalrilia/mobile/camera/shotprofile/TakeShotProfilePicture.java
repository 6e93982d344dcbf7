/*
 * A CaptureMedia activity whose viewfinder draws a shot-profile overlay, with style, perspective
 * and opacity taken from the launching intent.
 */
package com.jalrilia.mobile.camera.shotprofile;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.jalrilia.mobile.camera.CaptureMedia;

public class TakeShotProfilePicture extends CaptureMedia {

    public static final String EXTRA_PERSPECTIVE = "perspective";

    public static final String EXTRA_STYLE = "style";

    @Override
    protected View createViewfinder(Camera camera) {

        Intent intent = getIntent();

        String style = intent.getStringExtra(EXTRA_STYLE);
        String perspective = intent.getStringExtra(EXTRA_PERSPECTIVE);
        // Defaults to 128 when the extra is absent, matching the default ShotProfileCamera sends.
        int overlayOpacity = intent.getIntExtra("overlayOpacity", 128);

        return new ShotProfileOverlayViewfinder(this, camera, style, perspective, overlayOpacity);
    }
}
