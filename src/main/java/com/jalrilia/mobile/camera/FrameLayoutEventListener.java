package com.jalrilia.mobile.camera;

/**
 * Event listener for views that will be added to a FrameLayout.
 * This event listener interface is used to register callbacks around the attachment of a view 
 * to a frame layout.
 */
public interface FrameLayoutEventListener {
	
	/**
	 * Fired immediately before this view is added to a frame layout
	 */
	public void onBeforeAttach();
	
	/**
	 * Fired immediately before this view is removed from a frame layout
	 */
	public void onBeforeDetatch();

}
