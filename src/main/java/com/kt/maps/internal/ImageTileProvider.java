/*
 * Turns native tile requests into background image downloads and reports each result back to
 * native code. requestTiles unpacks each packed index into x and y, builds one download task per
 * index, registers them all in taskMap under its lock, and then starts them. Each task calls
 * onSuccess or onFail from its own download thread; these drop the entry from taskMap and forward
 * the bitmap or an error code through the native methods. cancelTask interrupts a task still in
 * taskMap and drops it, init checks the spec and binds the native side, and getTileBounds computes
 * a tile's extent from the spec.
 */
package com.kt.maps.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.kt.geom.model.UTMKBounds;
import com.kt.maps.GMap;
import com.kt.maps.internal.model.ImageTileSet;
import com.kt.maps.internal.model.ImageTileSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageTileProvider implements  ImageTileDownloadTask.LoadListener {

    public static final String TAG = "ImageTileProvider";
    /**
     * Error type passed to nativeNotifyFail for every failed download; onFail passes no other
     * value.
     */
    private static final int TILE_ERROR_BITMAP_FAIL = 8;
    private Context context;

    /**
     * Tasks still in flight, keyed by task id; only read or written inside synchronized blocks,
     * because completion callbacks arrive on the download threads.
     */
    private Map<Integer, ImageTileDownloadTask> taskMap = new HashMap<>();
    private final NativeManager nativeManager;
    private ImageTileSpec tileSpec;

    public ImageTileProvider(final Context context, NativeManager nativeManager, final ImageTileSpec tileSpec) {
        this.context = context;
        this.nativeManager = nativeManager;
        this.tileSpec = tileSpec;
    }

    /**
     * @param tileLevel - Tile zoom level
     * @param requestTileIndices - packed tile indices (x in the upper 16 bits, y in the lower 16 bits)
     * @param nativeListenerId - native listener handle passed back on completion
     * @return task IDs - created tasks' IDs with input tileIndices, or null if nothing was requested
     */
    public int[] requestTiles(int tileLevel, int[] requestTileIndices, long nativeListenerId) {
        // Vector mode serves no image tiles, so the request is dropped with null instead of an id
        // array.
        if (nativeManager.getMap().getTileMode() == GMap.TileMode.vector) {
            return null;
        }

        try {
            if (this.tileSpec == null) {
                Log.e(TAG, "No TileSpec info, Image Tile request can not be processed.");
                return null;
            }

            List<ImageTileDownloadTask> taskList = new ArrayList<>();
            for (int tileIndex : requestTileIndices) {
                Log.d(TAG, String.format("    requesting tile index x:%d, y:%d", toX(tileIndex), toY(tileIndex)));
                ImageTileDownloadTask task = new ImageTileDownloadTask(this.context, tileLevel, toX(tileIndex), toY(tileIndex), this.tileSpec, this, nativeListenerId);
                taskList.add(task);
            }

            // Ids line up with the input order, so taskIds[i] belongs to requestTileIndices[i]; an
            // empty index array gives an empty id array rather than null.
            int[] taskIds = new int[requestTileIndices.length];
            // Every task is registered before any is started, so a download that finishes at once
            // still finds its entry for onSuccess or onFail to remove.
            synchronized (this.taskMap) {
                for (int i = 0; i < taskList.size(); i++) {
                    ImageTileDownloadTask task = taskList.get(i);
                    this.taskMap.put(task.id, task);
                    taskIds[i] = task.id;
                }
            }
            for (ImageTileDownloadTask task : taskList) {
                task.execute();
            }
            return taskIds;

        } catch (Exception ex) {
            // Any exception while building, registering or starting tasks gives null, and tasks
            // already started keep running.
            Log.e(TAG,"Exception in requestTiles : " + ex.getMessage());
            return null;
        }
    }

    public void cancelTask(int taskId) {
        try {
            synchronized (this.taskMap) {
                // Unknown or already finished ids are ignored. The interrupt only signals the
                // download thread, and if that thread still completes, its callback notifies
                // native code even though the entry is gone.
                if (this.taskMap.containsKey(taskId)) {
                    ImageTileDownloadTask task = this.taskMap.get(taskId);
                    task.cancel();
                    this.taskMap.remove(taskId);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception in cancelTask : " + taskId + ", msg:" + ex.getMessage());
        }
    }

    public void init() {
        if (this.tileSpec == null || this.tileSpec.tileSets == null ) {
            Log.e(TAG, "Can't find tilespec. ImageMapTileClient can't be created.");
            throw new IllegalStateException("ImageTileProvider can't be initialized with no ImageMapTileSpec.");
        } else if (TextUtils.isEmpty(this.tileSpec.tileSets.profile) ) {
            Log.e(TAG, "Can't find ImageTileSpec.tileSets.profile attribute value, ImageMapTileClient can't be created.");
            throw new IllegalStateException("ImageTileProvider can't be initialized with no ImageMapTileSpec.");
        }

        // Runs only once the spec, its tileSets and a non-empty profile are confirmed, since every
        // task URL begins with that profile.
        initJni(this.nativeManager.getNativeHandle());

    }

    @Override
    public void onSuccess(ImageTileDownloadTask task, Bitmap tileImage) {
        synchronized (this.taskMap) {
            if (this.taskMap.containsKey(task.id)) {
                this.taskMap.remove(task.id);
            }
        }

        // The level, x and y sent back are the values unpacked in requestTiles, not the converted
        // indices the task puts into its URL.
        nativeNotifySuccess(task.nativeListenerHandle, task.tileLevel, task.xIndex, task.yIndex, tileImage);
    }

    @Override
    public void onFail(ImageTileDownloadTask task, Throwable ex) {
        Log.e(TAG, String.format("Error while loading tile[l:%d, x:%d, y:%d]", task.tileLevel, task.xIndex, task.yIndex));
        synchronized (this.taskMap) {
            if (this.taskMap.containsKey(task.id)) {
                this.taskMap.remove(task.id);
            }
        }
        nativeNotifyFail(task.nativeListenerHandle, task.tileLevel, task.xIndex, task.yIndex, TILE_ERROR_BITMAP_FAIL);

    }

    private native void initJni(long nativeHandle);
    private native void nativeNotifySuccess(long nativeListenerHandle, int tileLevel, int tileColumn, int tileRow, Bitmap bitmap);
    private native void nativeNotifyFail(long nativeListenerHandle, int tileLevel, int tileColumn, int tileRow, int errorType);

    private static int toX(int tileIndex) {
        // The arithmetic shift keeps the sign, so an index with the top bit set yields a negative
        // x; for 0x00030005, x is 3.
        return tileIndex >> 16;
    }

    private static int toY(int tileIndex) {
        // Keeps only the lower 16 bits, so y lies in 0 to 65535; for 0x00030005, y is 5.
        return tileIndex & 0xffff;
    }

    public static UTMKBounds getTileBounds(ImageTileSpec tileSpec, int level, int x, int y) {
        ImageTileSet tileSet = tileSpec.tileSets.getTileSetForLevel(level);

        // tileSet.unitPerPixel * tileFormat.width(tileFormat.height)
        int tileWidth = (int)(tileSet.unitPerPixel * tileSpec.tileFormat.width);
        double originX = tileSpec.boundingBox.minx;
        double originY = tileSpec.boundingBox.miny;

        // Counts tiles from the bounding box minimum, with the tile size truncated to an int. With
        // unitPerPixel 2.0 and width 256 the size is 512, so x 3 over minx 0 spans 1536 to 2048.
        // The same size is used on the y axis.
        double minx = originX + tileWidth * x;
        double miny = originY + tileWidth * y;
        double maxx = minx + tileWidth;
        double maxy = miny + tileWidth;
        return new UTMKBounds(minx, miny, maxx, maxy);
    }

}
