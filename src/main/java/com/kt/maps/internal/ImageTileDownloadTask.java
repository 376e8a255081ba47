package com.kt.maps.internal;

import android.content.Context;
import android.graphics.Bitmap;

import com.kt.maps.internal.model.ImageTileSet;
import com.kt.maps.internal.model.ImageTileSpec;
import com.kt.maps.internal.network.GBitmapLoadListener;
import com.kt.maps.internal.network.GBitmapProvider;
import com.kt.maps.internal.util.UUID;

/**
 * Downloads one image tile on its own thread and reports the result to LoadListener. The
 * constructor only builds the thread; nothing loads until execute().
 */
public class ImageTileDownloadTask implements GBitmapLoadListener {
    private static final String TAG = "ImageTileDownloadTask";

    public final int id;
    public final int tileLevel;
    public final int xIndex;
    public final int yIndex;
    public final ImageTileSpec spec;
    public final long nativeListenerHandle;

    private final LoadListener listener;
    private Thread loadTask;
    private Context context;

    public ImageTileDownloadTask(Context context, int tileLevel, int x, int y, ImageTileSpec spec,
                                 ImageTileDownloadTask.LoadListener listener,
                                 long nativeHandle)
    {
        this.context = context;
        this.id = UUID.genId();
        this.tileLevel = tileLevel;
        this.xIndex = x;
        this.yIndex = y;
        this.spec = spec;
        this.listener = listener;
        this.nativeListenerHandle = nativeHandle;


        // Built here but not started, so the caller can register the task by id first. Starting it
        // a second time throws IllegalThreadStateException.
        loadTask =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // download image from server
                                String url = getUrl();
                                // A blocking call on the download thread. A null bitmap is the
                                // only failure signal here.
                                Bitmap bitmap = GBitmapProvider.getBitmapFromURL(url);

                                if (bitmap == null) {
                                    fail();
                                } else {
                                    success(bitmap);
                                }

                            }
                        }
                );
    }

    /**
     * Row comes before column, Y before X. For example, profile "p", href "L5", hex, row 3 and
     * column 10 give "p/L5/r00000003/c0000000a.png".
     */
    private String getUrl() {
        /*
         *  tileSets.profile
         *  [levelParam, rowParam, columnParam]
         *  tileFormat.extension
         */
        return String.format("%s/%s/%s/%s.%s",
                spec.tileSets.profile,
                getLevelParam(tileLevel),
                getRowParam(yIndex, tileLevel), // get Y for Row
                getColumnParam(xIndex, tileLevel), // get X for Col
                spec.tileFormat.extension);
    }

    public void execute() {
        loadTask.start();
    }
    public void cancel() {
        // run() never checks the interrupt flag, so once the load returns, success or fail is
        // still called.
        loadTask.interrupt();
    }

    interface LoadListener {
        void onSuccess(ImageTileDownloadTask task, Bitmap tileImage);
        void onFail(ImageTileDownloadTask task, Throwable ex);
    }

    @Override
    public void success(Bitmap bitmap) {
        // Runs on the download thread, not the caller's thread.
        if (this.listener != null) {
            this.listener.onSuccess(this, bitmap);
        }
    }

    @Override
    public void fail() {
        if (this.listener != null) {
            this.listener.onFail(this, null);
        }
   }

    // =========== convert server-converted index to internal TIS index.
    // The server sends converted X,Y indices;
    // image-based TIS needs them restored to the real XY index.

    /**
     * @param x converted xIndex from server
     * @param level zoom level
     * @return restored 'real' X index of Tile
     */
    private int convertXIndex(int x, int level) {
        // no need to convert if origin is at the bounding box minimum
        if ( this.spec.origin.x == this.spec.boundingBox.minx ) {
            return x;
        }
        ImageTileSet tileSet = this.spec.tileSets.getTileSetForLevel(level);
        if ( tileSet == null ) {
            // With no tile set for the level, -1 goes into the URL, as "-1" or, in hex,
            // "ffffffff".
            return -1;
        }
        // Integer truncation. For example, unitPerPixel 2.0 and width 256 give 512 units per tile.
        // A box 5120 units wide holds 10 tiles, so server x 0 maps to 9 and x 9 maps to 0.
        int eachTileDimension = (int)(tileSet.unitPerPixel * this.spec.tileFormat.width);
        int tileCounts = (int)(this.spec.boundingBox.maxx - this.spec.boundingBox.minx) / eachTileDimension; // bounding box width ÷ Tile width.
        return (tileCounts - 1) - x;
    }

    /**
     * @param y converted yIndex from server
     * @param level zoom level
     * @return restored 'real' Y index of Tile
     */
    private int convertYIndex(int y, int level) {
        // no need to convert if origin is at the bounding box minimum
        if ( this.spec.origin.y == this.spec.boundingBox.miny ) {
            return y;
        }
        ImageTileSet tileSet = this.spec.tileSets.getTileSetForLevel(level);
        if ( tileSet == null ) {
            return -1;
        }
        int eachTileDimension = (int)(tileSet.unitPerPixel * this.spec.tileFormat.height);
        int tileCounts = (int)(this.spec.boundingBox.maxy - this.spec.boundingBox.miny) / eachTileDimension; // bounding box height ÷ Tile height.
        return (tileCounts - 1) -y;
    }

    // =========== Parameter Name, Index Converters for TileSpec ============

    private String getRowParam(int y, int level) {
        if (spec.isHex) {
            // Zero-padded to 8 hex digits. For example, 26 becomes "r0000001a".
            String hexStr = Integer.toHexString(convertYIndex(y,level));
            while(hexStr.length() < 8) {
                hexStr = "0" + hexStr;
            }
            return "r" + hexStr;
        } else {
            return "" + convertYIndex(y,level);
        }
    }

    private String getColumnParam(int x, int level) {
        if (spec.isHex) {
            String hexStr = Integer.toHexString(convertXIndex(x,level));
            while(hexStr.length() < 8) {
                hexStr = "0" + hexStr;
            }
            return "c" + hexStr;
        } else {
            return "" + convertXIndex(x, level);
        }
    }

    private String getLevelParam(int level) {
        ImageTileSet tileSet = spec.tileSets.getTileSetForLevel(level);
        if (tileSet == null) {
            // A null href is written as the text "null" by String.format.
            return null;
        } else {
            return tileSet.href;
        }
    }

}
