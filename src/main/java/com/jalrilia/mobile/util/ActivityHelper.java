/*
 * Resolves where an activity can cache files and looks up its views with a typed cast. The static
 * methods take the activity explicitly, and the instance methods wrap them around the activity
 * stored at construction. Storage lookup prefers the external cache directory when external
 * storage is mounted and falls back to the internal cache directory otherwise. Temporary files
 * always go to the internal cache.
 */
package com.jalrilia.mobile.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityHelper {

    public Activity activity;

    /**
     * Only builds the path under the storage directory: no file is created on disk, and an
     * existing file is left untouched.
     */
    public static File createCacheFile(Activity activity, Log log, String fn) throws IOException {
        File storageDir = getStorageDirectory(activity, log);
        File retval = new File(storageDir, fn);
        return retval;
    }

    public static File createCacheFile(Activity activity, String fn) throws IOException {
        Log log = LogFactory.getLog(activity.getClass());
        File retval = createCacheFile(activity, log, fn);
        return retval;
    }

    public static File createTemporaryCacheFile(Activity activity, String prefix,
            String suffix) throws IOException {
        // The activity's class name is prepended so files from different activities can be told
        // apart. For example, MainActivity with prefix "img" and suffix "jpg" gives a name that
        // starts with "MainActivity.img", ends with ".jpg" and has generated characters in
        // between.
        String prefix2 = String.format("%s.%s", activity.getClass().getSimpleName(), prefix);
        String suffix2 = String.format(".%s", suffix);
        // Always the internal cache directory, unlike createCacheFile.
        File cacheDir = activity.getCacheDir();
        File retval = File.createTempFile(prefix2, suffix2, cacheDir);
        return retval;
    }

    public static File getStorageDirectory(Activity activity) {
        Log log = LogFactory.getLog(activity.getClass());
        File retval = getStorageDirectory(activity, log);
        return retval;
    }

    public static File getStorageDirectory(Activity activity, Log log) {
        File cacheDir = activity.getCacheDir();
        File retval = cacheDir;
        String extStorageState = Environment.getExternalStorageState();
        boolean extStorageAvailable = extStorageState.equals(Environment.MEDIA_MOUNTED);
        if (extStorageAvailable) {
            // getExternalCacheDir can return null, so the internal cache is the default.
            retval = ObjectUtils.defaultIfNull(activity.getExternalCacheDir(), cacheDir);
            // mkdirs returns false when the directory already exists, so the second exists check
            // treats a directory created in the meantime as success.
            if ((!retval.exists()) && (!retval.mkdirs()) && (!retval.exists())) {

                String str = "Unable to create directory: %s on external storage. Falling back to cache directory: %s";
                log.error(String.format(str, retval.getAbsolutePath(), cacheDir));
                retval = cacheDir;

            }
        }
        return retval;
    }

    public static boolean isFlagSet(int flagsValue, int flag) {
        // True only if every bit of flag is set. Flags 0b0110 with flag 0b0010 give true, and with
        // flag 0b0011 give false; a flag of 0 always gives true.
        return ((flagsValue & flag) == flag);
    }

    public ActivityHelper(Activity activity) {
        super();
        setActivity(activity);
    }

    public File createCacheFile(String fileName) throws IOException {
        File storageDir = getStorageDirectory();
        File retval = new File(storageDir, fileName);
        return retval;
    }

    public File createTemporaryCacheFile(String prefix, String suffix) throws IOException {
        Activity activity = getActivity();
        File retval = createTemporaryCacheFile(activity, prefix, suffix);
        return retval;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int id) {
        Activity activity = getActivity();
        // The cast is unchecked here, so a wrong type throws ClassCastException where the caller
        // assigns the result.
        V retval = (V) activity.findViewById(id);
        return retval;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> List<V> findViews(int... ids) {
        List<V> retval = new ArrayList<V>();
        Activity activity = getActivity();
        // The result keeps the order of ids, and an id with no matching view adds null, so the
        // list size always equals the number of ids.
        for (int id : ids) {
            V view = (V) activity.findViewById(id);
            retval.add(view);
        }
        return retval;
    }

    /**
     * Returns the activity.
     *
     * @return The activity.
     */
    protected Activity getActivity() {
        return this.activity;
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getExtra(Intent intent, String name) {
        // As with findView, a wrong type fails only at the caller's assignment; a missing extra
        // gives null.
        T retVal = (T) intent.getSerializableExtra(name);
        return retVal;
    }

    public File getStorageDirectory() {
        Activity activity = getActivity();
        File retval = getStorageDirectory(activity);
        return retval;
    }

    /**
     * Set the activity.
     *
     * @param activity
     *         The activity to set
     */
    protected void setActivity(Activity activity) {
        this.activity = activity;
    }

}
