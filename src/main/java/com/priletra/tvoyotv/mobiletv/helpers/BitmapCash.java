package com.priletra.tvoyotv.mobiletv.helpers;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Pictures keyed by their time, sized in bytes.
 */
public class BitmapCash extends LruCache<Long, Bitmap> {

    public BitmapCash(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(Long key, Bitmap value) {
        return value.getByteCount();
    }
}
