/*
 * Decodes an asset file into a Bitmap, closing the stream through try-with-resources.
 */
package com.sytalia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Images bundled in the app's assets.
 */
public class ResourceLoader {
    /** Null where the asset is missing or unreadable. */
    public static Bitmap loadBitmap(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any exception, including a missing asset, becomes null; data that cannot be decoded
            // also gives null from decodeStream.
            return null;
        }
    }
}
