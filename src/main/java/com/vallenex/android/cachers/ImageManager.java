package com.vallenex.android.cachers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.vallenex.android.Bus;
import com.vallenex.android.R;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.async.Pipeline;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images over the bus's HTTP client and keeps the decoded bitmaps in a memory cache (the
 * "hard" cache) of an eighth of the heap; gives the placeholders shown until they arrive.
 */
public class ImageManager {

    private final Context context;
    private final Bus bus;
    private final LruCache<String, Bitmap> hardCache;

    public ImageManager(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        hardCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Where images are loaded.
     */
    public Pipeline getPipeline() {
        return bus.network;
    }

    /**
     * The image at the address, from the cache or loaded (blocking). Fails when the server has no
     * image there or its data is not an image.
     */
    public Bitmap getBitmap(String url) throws IOException {
        Bitmap cached = hardCache.get(url);
        if (cached != null) {
            return cached;
        }
        Communicator.HttpResponse response = bus.http.get(new URL(url), null);
        Bitmap bitmap;
        try {
            if (response.code != HttpURLConnection.HTTP_OK) {
                throw new FileNotFoundException("Response code " + response.code + " for " + url);
            }
            bitmap = BitmapFactory.decodeStream(response.stream);
        } finally {
            response.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        hardCache.put(url, bitmap);
        return bitmap;
    }

    /**
     * The placeholder of an item's image of {@code usage} (the item's default usage when null) at
     * the size: the poster colour, clear for channel logos, and faded for a restricted item.
     */
    public Drawable getDefaultDrawable(CommonInfo item, ImageUsage usage, boolean restricted, int width, int height) {
        ImageUsage imageUsage = usage != null ? usage : item.getDefaultImageUsage();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(imageUsage == ImageUsage.CH_LOGO ? Color.TRANSPARENT
                : ContextCompat.getColor(context, R.color.default_poster_color));
        drawable.setSize(width, height);
        if (restricted) {
            drawable.setAlpha(0x80);
        }
        return drawable;
    }

    /**
     * Drops the cached images, e.g. when the user changes.
     */
    public void clearHardCache() {
        hardCache.evictAll();
    }
}
