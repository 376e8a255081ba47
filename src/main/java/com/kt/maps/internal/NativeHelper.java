/*
 * Opens packaged files for native code and returns each one as a three-element array holding a
 * detached file descriptor, a start offset and a length. Paths beginning with __res__/ are
 * resolved as Android resources by type and name, and all other paths as assets; both routes end
 * in the private AssetFileDescriptor overload that builds the array. setContext must be called
 * first, since every lookup reads the stored context, and destroyContext clears it. Each failure
 * comes back as a zero-length array rather than null or an exception.
 */
package com.kt.maps.internal;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.kt.maps.internal.util.Logger;

import java.io.File;
import java.io.IOException;

/**
 * NativeHelper for make convenient loading file from android system
 */
public final class NativeHelper {
    private static final String TAG = "NativeHelper";

    private static final String RESOURCE = "__res__/";
    private static final String DATA_DIR = File.separator + "telos";

    private static Context sContext = null;

    public static void setContext(final Context context) {
        // Keeps the application context rather than the given one, so the static field does not
        // hold on to an activity.
        sContext = context.getApplicationContext();
    }

    public static void destroyContext() {
        sContext = null;
    }

    /**
     * Shared zero-length result returned on every failure; callers should treat a length of 0, not
     * 3, as the failure signal.
     */
    private static long [] EMPTY_ARRAY_LONG = new long[0];

    public static long[] getFileDescriptor(String path) {
        if (path == null) {
            Logger.e(TAG, "getFileDescriptor error: path is null");
            return EMPTY_ARRAY_LONG;
        }

        if ( path.startsWith(RESOURCE)) {
            return getFileDescriptorFromRes(path);

        } else {
            return getFileDescriptorFromAsset(path);
        }
    }

    /*
     * return values array(3)
     * 1. array[0]:  native fd
     * 2. array[1]: startOffset
     * 3. array[2]: length
     */
    public static long[] getFileDescriptorFromAsset(String assetPath) {
        if(sContext == null) {
            Logger.w(TAG, "context is null");
            return EMPTY_ARRAY_LONG;
        }
        try {
            AssetManager amanager = sContext.getResources().getAssets();
            AssetFileDescriptor afd = amanager.openFd(assetPath);
            if (afd == null) {
                Logger.e(TAG, "getFileDescription error: assetPath: {}", assetPath);
                return EMPTY_ARRAY_LONG;
            }
            return getFileDescriptorFromAsset(afd);
        } catch (IOException e) {
            Logger.e(TAG, "getFileDescription error: assetPath:  {}", assetPath);
            return EMPTY_ARRAY_LONG;
        }
    }

    /*
     * return values array(3)
     * 1. array[0]:  native fd
     * 2. array[1]:  startOffset
     * 3. array[2]:  length
     */
    public static long[] getFileDescriptorFromRes(String resourcePath) {
        if (resourcePath == null) {
            Logger.e(TAG, "resource file path is null");
            return EMPTY_ARRAY_LONG;
        }
        String[] names = resourcePath.split("/", 3);

        if (names.length != 3) {
            Logger.e(TAG, "resource file path check: {}", resourcePath);
            return EMPTY_ARRAY_LONG;
        }
        String defType = names[1];
        String name = removeExtension(names[2]);
        if (defType == null) {
            Logger.e(TAG, "resource file path is null");
            return EMPTY_ARRAY_LONG;
        }
        if (name == null){
            Logger.e(TAG, "resource file name is null");
            return EMPTY_ARRAY_LONG;
        }
        if(sContext == null) {
            Logger.w(TAG, "context is null");
            return EMPTY_ARRAY_LONG;
        }
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        int resID = sContext.getResources().getIdentifier(name, defType, sContext.getPackageName());
        if (resID == 0) {
            Logger.e(TAG, "resource file des NOT exist!!: {}", resourcePath);
            return EMPTY_ARRAY_LONG;
        }
        return getFileDescriptor(resID);
    }

    /*
     * return values array(3)
     * 1. array[0]:  native fd
     * 2. array[1]:  startOffset
     * 3. array[2]:  length
     */
    public static long[] getFileDescriptor(int resourceId) {
        Logger.d(TAG, "getFileDescription resourceId: {}", resourceId);
        if(sContext == null) {
            Logger.w(TAG, "context is null");
            return EMPTY_ARRAY_LONG;
        }
        AssetFileDescriptor afd = null;
        try {
            // A NotFoundException is only logged, leaving afd null so the empty result is returned
            // below.
            afd = sContext.getResources().openRawResourceFd(resourceId);
        } catch (Resources.NotFoundException e) {
            Logger.e(TAG, "getFileDescriptor NotFoundException: resourceId:  {}", resourceId);
        }
        return afd == null ? EMPTY_ARRAY_LONG : getFileDescriptorFromAsset(afd);
    }

    /*
     * return values array(3)
     * 1. array[0]:  native fd
     * 2. array[1]:  startOffset
     * 3. array[2]:  length
     */
    private static long[] getFileDescriptorFromAsset(final AssetFileDescriptor afd) {
        if (afd == null) {
            throw new IllegalArgumentException("fd is null");
        }
        // TODO: caching openned file descriptor

        long[] fds = new long[3];
        // detachFd hands ownership of the raw descriptor to the caller, which must close it. The
        // offset and length are needed because the descriptor can cover a larger file with this
        // entry inside it.
        fds[0] = afd.getParcelFileDescriptor().detachFd();
        fds[1] = afd.getStartOffset();
        fds[2] = afd.getLength();
        Logger.d(TAG, "getFileDescription fd: {}, startOffset: {}, length: {}", fds[0], fds[1], fds[2]);
        return fds;
    }


    private static String removeExtension(String filename) {
        if (filename == null) {
            return null;
        }
        // Cuts at the first dot, so style.min.json becomes style, and a name with no dot is
        // returned unchanged.
        int index = filename.indexOf('.');
        return (index == -1) ? filename : filename.substring(0, index);
    }

}
