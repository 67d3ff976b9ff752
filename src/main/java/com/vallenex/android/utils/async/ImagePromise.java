package com.vallenex.android.utils.async;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.cachers.ImageManager;
import com.vallenex.android.cachers.ImageRequest;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A promise of one image, loaded through the session's {@link ImageManager}. It fails when the
 * item has no image for the request, so that {@link #then} can fall back to another request; an
 * image that cannot be loaded gives the placeholder when the request allows it, else fails.
 */
public class ImagePromise extends Promise<ImagePromise.Result> {

    private final ImageRequest.Builder builder;
    private final String url;

    public ImagePromise(ImageRequest.Builder builder) {
        this(builder, null);
    }

    private ImagePromise(ImageRequest.Builder builder, String url) {
        super(ItvSession.getInstance().getImageManager().getPipeline());
        this.builder = builder;
        this.url = url;
    }

    /**
     * The image at the address; it fails when it cannot be loaded.
     */
    public static ImagePromise forURL(String url) {
        return new ImagePromise(null, url);
    }

    @Override
    protected Promise<Result> call() throws Exception {
        ImageManager images = ItvSession.getInstance().getImageManager();
        String address = builder != null ? builder.build().getUrl() : url;
        if (address == null) {
            throw new FileNotFoundException(builder != null ? "No " + builder.getUsage() + " image" : "No image address");
        }
        try {
            return forValue(new Result(false, images.getBitmap(address), null, builder));
        } catch (IOException e) {
            if (builder == null || !builder.isUseDefaultImage()) {
                throw e;
            }
            Drawable placeholder = images.getDefaultDrawable(builder.getCommonInfo(), builder.getUsage(), false,
                    builder.getWidth(), builder.getHeight());
            return forValue(new Result(true, null, placeholder, builder));
        }
    }

    /**
     * A loaded image (bitmap), or the placeholder (drawable, isDefault) when it could not be
     * loaded. builder is the request, null for an image promised by address.
     */
    public static class Result {
        public final boolean isDefault;
        public final Bitmap bitmap;
        public final Drawable drawable;
        public final ImageRequest.Builder builder;

        public Result(boolean isDefault, Bitmap bitmap, Drawable drawable, ImageRequest.Builder builder) {
            this.isDefault = isDefault;
            this.bitmap = bitmap;
            this.drawable = drawable;
            this.builder = builder;
        }
    }
}
