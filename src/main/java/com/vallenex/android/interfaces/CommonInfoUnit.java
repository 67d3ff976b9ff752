package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;

import java.util.List;

/**
 * What every content object shows: address, title, description and images.
 */
public interface CommonInfoUnit extends Parcelable {

    String getUri();

    void setUri(String uri);

    /**
     * Never null; "" when there is no title.
     */
    String getTitle();

    void setTitle(String title);

    String getDescription();

    String getThumbnail();

    List<ItvCommonObject.Image> getImages();

    String getContentId();

    String getAnalyticsSubObjectId();

    boolean isTechnicallyPlayable();
}
