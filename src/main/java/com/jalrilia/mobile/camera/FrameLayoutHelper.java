package com.jalrilia.mobile.camera;

import android.view.View;
import android.widget.FrameLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replaces the single content view of a frame layout. FrameLayoutEventListener views are told
 * before they leave or join the frame.
 */
public class FrameLayoutHelper {
	
	/**
	 * Log
	 */
	private static final Log log = LogFactory.getLog(FrameLayoutHelper.class);
	
	/**
	 * Remove any children currently associated with this frame layout, notify
	 * any {@link FrameLayoutEventListener frame layout event listeners}, and set
	 * the content to be displayed i.e. the content view
	 * @param frameLayout Frame layout that will have its content set to the content view
	 * @param contentView View to be added to the frame layout as its only child
	 *  
	 */
	public static void setContent(FrameLayout frameLayout, View contentView) {
		// notify any listeners among the existing children and remove them
		for (int i = 0; i < frameLayout.getChildCount(); ++i) {
			// Every child is notified before any is removed, so listeners run while still
			// attached.
			View child = frameLayout.getChildAt(i);
			if (child instanceof FrameLayoutEventListener) {
				// A failing listener is logged and swallowed, so removal and the new content still
				// go ahead.
				try {
					FrameLayoutEventListener.class.cast(child).onBeforeDetatch();
				} catch (Throwable t) {
					log.error("Failed to invoke on before frame view attach listener", t);
				}
			}
		}
		frameLayout.removeAllViews();
		
		// add content view as only child and notify any listeners 
		if (contentView != null) {
			if (contentView instanceof FrameLayoutEventListener) {
				try {
					FrameLayoutEventListener.class.cast(contentView).onBeforeAttach();
				} catch (Throwable t) {
					log.error("Failed to invoke on before framve view attach listener", t);
				}
			}
			frameLayout.addView(contentView);
		}
	}
}
