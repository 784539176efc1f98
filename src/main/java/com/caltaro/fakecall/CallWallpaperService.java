/*
 * Runs a live wallpaper that shows one drawable resource stretched to the surface size. The image
 * is decoded when a surface first gets a size or changes size, drawn once, and redrawn only when
 * the wallpaper becomes visible again. Decoding takes two passes: bounds first to pick a
 * subsampling factor, then the subsampled image, which is finally scaled to exactly the surface
 * width and height.
 */
package com.caltaro.fakecall;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CallWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * One engine per wallpaper instance. It keeps a single scaled bitmap, rebuilt whenever the
     * surface is created again or changes size.
     */
    private class WallpaperEngine extends Engine {

        /**
         * Null before the first size is known and after the surface is destroyed.
         */
        private Bitmap wallpaper;

        /**
         * Held while the bitmap is replaced and while it is drawn, so the two never overlap.
         */
        private Object lock = new Object();

        private int width, height;

        public WallpaperEngine() {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Nothing changes between frames, so hiding needs no work.
            if (visible) {
                drawFrame();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Dropping the bitmap makes onSurfaceChanged decode it again; System.gc only requests
            // a collection.
            wallpaper = null;
            System.gc();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {
            this.width = width;
            this.height = height;

            // Width and height must be stored first, because loadWallpaper scales to them. A new
            // size without a new surface (a rotation) scales it again.
            if (wallpaper == null || wallpaper.getWidth() != width || wallpaper.getHeight() != height) {
                loadWallpaper();
            }

            super.onSurfaceChanged(holder, format, width, height);
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas returns null when the surface is not ready, which the check below
                // handles.
                c = holder.lockCanvas();
                synchronized (lock) {
                    if (c != null && wallpaper != null) {
                        c.drawBitmap(wallpaper, 0, 0, null);
                    }
                }
            } finally {
                // The finally releases a locked canvas even if drawing throws.
                if (c != null)
                    holder.unlockCanvasAndPost(c);
            }
        }

        private void loadWallpaper() {
            synchronized (lock) {
                wallpaper = loadScaledBitmap(getResources(), R.drawable.wallpaper, width, height);
            }

            // Draws at once so a new size shows without waiting for a visibility change.
            drawFrame();
        }

    }

    /**
     * The result is exactly width by height, so the image is stretched if its aspect ratio
     * differs.
     */
    public static Bitmap loadScaledBitmap(Resources res, int resId,
                                          int width, int height) {
        Bitmap decoded = decodeSampled(res, resId, width, height);
        return Bitmap.createScaledBitmap(decoded, width, height, true);
    }

    private static Bitmap decodeSampled(Resources res, int resId, int reqWidth,
                                        int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth,
                reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                     int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // The shorter raw side sets the ratio: raw 1080x1920 asked for 540x960 is portrait, so
        // round(1080 / 540) = 2; an image no larger than the request on both sides keeps 1.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height
                        / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }
}
