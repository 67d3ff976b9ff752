package com.vallenex.android.cachers;

import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The address of one image of an item: the item's image for a usage, asked for at a size and with
 * image tags. Addresses given as paths are on the session's edge server.
 */
public class ImageRequest {

    private final String url;

    private ImageRequest(String url) {
        this.url = url;
    }

    /**
     * The image's address with the size and tags as query parameters, or null when the item has
     * no image for the usage.
     */
    public String getUrl() {
        return url;
    }

    public static class Builder {
        private final ItvEdgeManager edge;
        private final int width;
        private final int height;
        private final List<String> tagsMandatory = new ArrayList<>();
        private final List<String> tagsOptional = new ArrayList<>();
        private CommonInfo info;
        private ImageUsage usage;
        private boolean useDefaultImage = true;

        public Builder(ItvEdgeManager edge, int width, int height) {
            this.edge = edge;
            this.width = width;
            this.height = height;
        }

        public Builder setCommonInfo(CommonInfo info) {
            this.info = info;
            return this;
        }

        /**
         * What the image is for; without it, the item's default usage. USE_TAGS takes the item's
         * first image and leaves the choice to the tags.
         */
        public Builder setImageUsage(ImageUsage usage) {
            this.usage = usage;
            return this;
        }

        public Builder addTagsMandatory(String... tags) {
            if (tags != null) {
                tagsMandatory.addAll(Arrays.asList(tags));
            }
            return this;
        }

        public Builder addTagsOptional(String... tags) {
            if (tags != null) {
                tagsOptional.addAll(Arrays.asList(tags));
            }
            return this;
        }

        /**
         * Whether an image that cannot be loaded is replaced by the placeholder (the default) or
         * fails the request.
         */
        public Builder setUseDefaultImage(boolean useDefaultImage) {
            this.useDefaultImage = useDefaultImage;
            return this;
        }

        public CommonInfo getCommonInfo() {
            return info;
        }

        /**
         * The usage asked for, or the item's default usage; null without either.
         */
        public ImageUsage getUsage() {
            if (usage != null) {
                return usage;
            }
            return info != null ? info.getDefaultImageUsage() : null;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isUseDefaultImage() {
            return useDefaultImage;
        }

        public ImageRequest build() {
            return new ImageRequest(makeUrl());
        }

        private String makeUrl() {
            ImageUsage imageUsage = getUsage();
            if (info == null || imageUsage == null) {
                return null;
            }
            String address = null;
            if (imageUsage == ImageUsage.USE_TAGS) {
                if (!info.getImages().isEmpty()) {
                    address = info.getImages().get(0).getUrl();
                }
            } else if (info.getImage(imageUsage) != null) {
                address = info.getImage(imageUsage).getUrl();
            }
            if (address == null || address.isEmpty()) {
                return null;
            }
            if (address.startsWith("/")) {
                String base = edge != null && edge.getSessionResult() != null
                        ? edge.getSessionResult().getEndPointUrl(EndPoint.Id.edge) : null;
                if (base == null) {
                    return null;
                }
                address = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + address;
            }
            StringBuilder url = new StringBuilder(address);
            url.append(address.contains("?") ? '&' : '?').append("w=").append(width).append("&h=").append(height);
            if (!tagsMandatory.isEmpty()) {
                url.append("&tags=").append(encode(tagsMandatory));
            }
            if (!tagsOptional.isEmpty()) {
                url.append("&optionalTags=").append(encode(tagsOptional));
            }
            return url.toString();
        }

        private static String encode(List<String> tags) {
            try {
                return URLEncoder.encode(String.join(",", tags), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
