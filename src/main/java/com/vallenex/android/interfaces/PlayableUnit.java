package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;

public interface PlayableUnit extends Parcelable {

    /**
     * getPlayableResource filter bits: accept unencrypted resources, accept encrypted ones.
     */
    int RESOURCE_CLEAR = 1;
    int RESOURCE_ENCRYPTED = 2;

    String getPlayableId();

    /**
     * True when this platform is not denied and a resource can be played here.
     */
    boolean isTechnicallyPlayable();

    /**
     * The resources, in server order. Never null; callers may add to it.
     */
    ArrayList<PlayableResource> getMultiplePlayableResources();

    /**
     * The first HLS resource with a URL, else the first resource, else null.
     */
    PlayableResource getDefaultPlayableResource();

    /**
     * The first resource of the protocol whose encryption the filter bits accept, or null.
     */
    PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionFilter);

    int getPosition();

    void setPosition(int position);

    boolean isTrickplayAllowed();

    int getEndCreditsDuration();

    boolean isWatched();

    void setIsWatched(boolean watched);
}
