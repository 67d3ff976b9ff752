/*
 * Describes a content object that supplies its own CommonInfoUnit and default image usage. Every
 * CommonInfoUnit method is forwarded to that unit, so one setCommonInfo call swaps the whole
 * address, title and image set at once. getImage searches the forwarded image list.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

/**
 * A content object with common info. The CommonInfoUnit getters forward to the object's unit.
 */
public interface CommonInfo extends ParentalyRestricted, CommonInfoUnit {

    CommonInfoUnit getCommonInfoUnit();

    void setCommonInfo(CommonInfoUnit unit);

    ImageUsage getDefaultImageUsage();

    @Override
    default String getUri() {
        // All forwarding defaults need getCommonInfoUnit to be non-null, or they throw a
        // NullPointerException.
        return getCommonInfoUnit().getUri();
    }

    @Override
    default void setUri(String uri) {
        getCommonInfoUnit().setUri(uri);
    }

    @Override
    default String getTitle() {
        return getCommonInfoUnit().getTitle();
    }

    @Override
    default void setTitle(String title) {
        getCommonInfoUnit().setTitle(title);
    }

    @Override
    default String getDescription() {
        return getCommonInfoUnit().getDescription();
    }

    @Override
    default String getThumbnail() {
        return getCommonInfoUnit().getThumbnail();
    }

    @Override
    default List<ItvCommonObject.Image> getImages() {
        return getCommonInfoUnit().getImages();
    }

    @Override
    default String getContentId() {
        return getCommonInfoUnit().getContentId();
    }

    @Override
    default String getAnalyticsSubObjectId() {
        return getCommonInfoUnit().getAnalyticsSubObjectId();
    }

    @Override
    default boolean isTechnicallyPlayable() {
        return getCommonInfoUnit().isTechnicallyPlayable();
    }

    /**
     * An implementation that does not override this reports BACKOFFICE.
     */
    default ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * The first image for the usage, or null when the object has none.
     */
    default ItvCommonObject.Image getImage(ImageUsage usage) {
        // Scans in list order and returns the first match, so with two DETAILS images the earlier
        // one wins; ImageRequest builds its address from this result.
        for (ItvCommonObject.Image image : getImages()) {
            if (image.getUsage() == usage) {
                return image;
            }
        }
        return null;
    }
}
