package com.jalrilia.mobile.util;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The keyboard is inferred from layout geometry: whatever part of the root view's height is not
 * covered by the visible frame, status bar or software buttons is taken to be the keyboard.
 */
public class SoftKeyboardUtils
{

    /**
     * Logging.
     */
    private static final Log log = LogFactory.getLog(SoftKeyboardUtils.class);

    /**
     * Registers the given {@code listener} to be notified when the soft keyboard's visibility
     * changes for the given {@code view} and {@code activity}.
     *
     * @param activity the activity to attach the listener to
     * @param rootView the root view to attach the listener to
     * @param listener the listener
     */
    public static void addSoftKeyboardVisibilityListener(Activity activity,
                                                         View rootView,
                                                         SoftKeyboardVisibilityListener listener)
    {
        // The adapter computes the current state on creation, so the listener gets one initial
        // callback even before any layout change.
        rootView.addOnLayoutChangeListener(new SoftKeyboardVisibiltyListenerAdapter(activity,
                                                                                    rootView,
                                                                                    listener));
    }

    /**
     * Calculates the soft keyboard's height.
     *
     * @param activity the current activity
     * @param rootView the root view to attach the listener to
     * @return the soft keyboard height
     */
    public static int getSoftKeyboardHeight(Activity activity, View rootView)
    {
        // display height
        int displayHeight = getDisplayHeight(rootView);
        // status bar
        int statusBarHeight = getStatusBarHeight(activity);
        // the visible display frame (including software buttons etc)
        int visibleDisplayHeight = getVisibleFrameHeight(rootView);

        // determine the height of the software buttons
        int softwareButtonsHeight = getSoftwareButtonsHeight(activity, rootView);

        // Clamped at 0 so a view that is not laid out yet, or a frame taller than expected, never
        // yields a negative height. Example: root 1920, visible frame 1845, status bar 75, no
        // buttons gives 0 (hidden); a visible frame of 1000 gives 845.
        int height = Math.max(displayHeight - visibleDisplayHeight
                              - statusBarHeight
                              - softwareButtonsHeight, 0);

        log.debug(String.format("Soft keyboard height: %s (display: %s, status bar: %s, visible frame: %s, software buttons: %s)",
                                height, displayHeight, statusBarHeight, visibleDisplayHeight,
                                softwareButtonsHeight));

        return height;
    }

    /**
     * Calculates the status bar height.
     *
     * @param activity the current activity.
     * @return the height in pixes.
     */
    public static int getStatusBarHeight(Activity activity)
    {
        int result = 0;

        // the window is in fullscreen mode
        boolean fullscreen = ActivityHelper.isFlagSet(
            activity.getWindow().getAttributes().flags,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // A fullscreen window has no status bar to subtract, so its height counts as 0.
        if (!fullscreen)
        {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("status_bar_height",
                                                     "dimen", "android");
            // getIdentifier returns 0 when the resource does not exist, leaving the height at 0.
            if (resourceId > 0)
            {
                result = resources.getDimensionPixelSize(resourceId);
            }
        }

        return result;
    }

    /**
     * Gets the heights of the software buttons in {@code activity}.
     *
     * @param activity the current activity
     * @param rootView the root view used to determine the display height
     * @return the height
     */
    public static int getSoftwareButtonsHeight(Activity activity, View rootView)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int usableHeight = metrics.heightPixels;

        // The part of the root view's height beyond the usable display height, never negative:
        // root 1920 and usable 1794 gives 126, and a root no taller than the usable height gives
        // 0.
        return Math.max(getDisplayHeight(rootView), usableHeight) - usableHeight;
    }

    /**
     * Gets the display height from the given {@code view}.
     *
     * @param view the view
     * @return the height
     */
    public static int getDisplayHeight(View view)
    {
        // Height of the topmost view in the hierarchy, which is 0 before the first layout.
        return view.getRootView().getHeight();
    }

    /**
     * Gets the visible frame height of the given {@code view}.
     *
     * @param view the view
     * @return the visible frame height
     */
    public static int getVisibleFrameHeight(View view)
    {
        View rootView = view.getRootView();
        Rect displayRectangle = new Rect();
        rootView.getWindowVisibleDisplayFrame(displayRectangle);

        return displayRectangle.height();
    }

    /**
     * Gets the visibility state of the soft keyboard based
     * on the given {@code rootView} and {@code activity}.
     *
     * @param activity the current activity
     * @param rootView the root view to attach the listener to
     * @return the state
     */
    public static SoftKeyboardState getSoftKeyboardState(Activity activity, View rootView)
    {
        int keyBoardHeight = getSoftKeyboardHeight(activity, rootView);

        // Any positive height counts as visible.
        return new SoftKeyboardState(keyBoardHeight > 0, keyBoardHeight);
    }

    /**
     * Tests whether or not the whether the soft keyboard is visible
     * for the given {@code activity}.
     *
     * @param activity the current activity
     * @param rootView the root view to attach the listener to
     * @return {@code true} if the soft keyboard is visible, {@code false} otherwise
     */
    public static boolean isVisible(Activity activity, View rootView)
    {
        return getSoftKeyboardState(activity, rootView).isVisible();
    }

    /**
     * Represents the state of the soft keyboard.
     */
    public static class SoftKeyboardState
    {
        private boolean visible = false;
        private int height = 0;

        /**
         * @param visible {@code true} if the keyboard is visible
         * @param height  the keyboard height
         */
        public SoftKeyboardState(boolean visible, int height)
        {
            // Both fields are set independently; the callers here derive visible from height > 0,
            // but this class does not enforce it.
            setVisible(visible);
            setHeight(height);
        }

        /**
         * Gets the keyboard's height.
         *
         * @return the height
         */
        public int getHeight()
        {
            return height;
        }

        /**
         * Determines if the soft keyboard is visible.
         *
         * @return {@code true} if the keyboard is visible
         */
        public boolean isVisible()
        {
            return visible;
        }

        /**
         * Sets the height of the keyboard.
         *
         * @param height the height
         */
        public void setHeight(int height)
        {
            this.height = height;
        }

        /**
         * Sets the visibility of the keyboard.
         *
         * @param visible {@code true} set the keyboard as visible
         */
        public void setVisible(boolean visible)
        {
            this.visible = visible;
        }
    }

    /**
     * Interface callback when the soft keyboard visibility changes.
     */
    public interface SoftKeyboardVisibilityListener
    {
        /**
         * Invoked when the visibility of the soft keyboard changes.
         *
         * @param visible whether the soft keyboard is visible
         * @param height  the height of the keyboard
         */
        public void onKeyboardVisibilityChanged(boolean visible, int height);
    }

    /**
     * Listener adapter class for listening when the soft keyboard
     * visibility changes.
     */
    protected static class SoftKeyboardVisibiltyListenerAdapter implements View.OnLayoutChangeListener
    {
        private Activity activity;
        private SoftKeyboardVisibilityListener listener;
        /**
         * Null means nothing has been reported yet, so the first update always notifies.
         */
        private Integer lastHeight = null;

        /**
         * @param activity the current activity
         * @param rootView the root view to attach the listener to
         * @param listener the listener
         */
        public SoftKeyboardVisibiltyListenerAdapter(Activity activity,
                                                    View rootView,
                                                    SoftKeyboardVisibilityListener listener)
        {
            setActivity(activity);
            setListener(listener);

            // Runs the first check right away, which posts the initial callback.
            updateVisibility(rootView);
        }

        /**
         * Gets the current activity.
         *
         * @return the current activity
         */
        public Activity getActivity()
        {
            return activity;
        }

        /**
         * Gets the last known keyboard height.
         *
         * @return the last known keyboard height.
         */
        public Integer getLastHeight()
        {
            return lastHeight;
        }

        /**
         * Gets the visibility listener.
         *
         * @return the listener
         */
        public SoftKeyboardVisibilityListener getListener()
        {
            return listener;
        }

        /*
         * (non-Javadoc)
         * @see android.view.View.OnLayoutChangeListener#onLayoutChange(android.view.View, int, int, int, int, int, int, int, int)
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // v is the view this adapter was added to, so later checks use the same root view as
            // the first.
            updateVisibility(v);
        }

        /**
         * Sets the activity to attach the listener to.
         *
         * @param activity the activity to attach the listener to
         */
        public void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        /**
         * Sets the last known keyboard height so we can detect height changes.
         *
         * @param lastKnownHeight the height
         */
        public void setLastHeight(Integer lastKnownHeight)
        {
            this.lastHeight = lastKnownHeight;
        }

        /**
         * Sets the listener to notify when the visibility changes.
         *
         * @param listener the listener
         */
        public void setListener(SoftKeyboardVisibilityListener listener)
        {
            this.listener = listener;
        }

        /**
         * Calculates the current state of the keyboard and fires the listener
         * {@link SoftKeyboardVisibilityListener#onKeyboardVisibilityChanged(boolean, int)}
         * callback if the keyboard height differs from the {@link #getLastHeight()}
         *
         * @param rooView the root view
         */
        protected void updateVisibility(final View rooView)
        {
            final Integer lastHeight = getLastHeight();

            final SoftKeyboardState state = getSoftKeyboardState(getActivity(), rooView);
            int height = state.getHeight();

            // Ensure that the height of the keyboard has changed
            if (lastHeight == null || height != lastHeight)
            {
                // Any height change fires, so resizing a shown keyboard from 800 to 900 reports
                // visible twice, while an unchanged height after a layout pass fires nothing.
                // Posting runs the callback after the current layout pass rather than inside it.
                rooView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Reports the state captured when the change was detected, not a fresh
                        // reading, and calls whatever listener is set when the runnable runs.
                        SoftKeyboardVisibiltyListenerAdapter.this.getListener()
                            .onKeyboardVisibilityChanged(state.isVisible(), state.getHeight());
                    }
                });

                // Recorded now, before the posted callback runs, so further layout passes with the
                // same height do not queue another callback.
                setLastHeight(height);
            }
        }
    }
}
