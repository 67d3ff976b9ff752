/*
 * Playback view of a content object: each default other than isBookmarkSupported reads or writes
 * through the PlayableUnit, so that unit must be set first, and the position and watched state
 * live in the unit.
 */
package com.vallenex.android.interfaces;

/**
 * A content object that can be played. The defaults answer from its PlayableUnit.
 */
public interface Playable extends CommonInfo {

    PlayableUnit getPlayableUnit();

    void setPlayableUnit(PlayableUnit unit);

    Playable clone();

    default String getPlayableId() {
        return getPlayableUnit().getPlayableId();
    }

    default boolean isTrickplayAllowed() {
        return getPlayableUnit().isTrickplayAllowed();
    }

    /**
     * Answers false without asking the unit; a type must override this to report bookmark support.
     */
    default boolean isBookmarkSupported() {
        return false;
    }

    default boolean isPlayableDirectly() {
        return getPlayableUnit().isTechnicallyPlayable();
    }

    /**
     * encryptionFilter combines PlayableUnit.RESOURCE_CLEAR (1) and RESOURCE_ENCRYPTED (2); 3
     * accepts either kind, so the first resource of the protocol is returned.
     */
    default PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionFilter) {
        return getPlayableUnit().getPlayableResource(protocol, encryptionFilter);
    }

    default PlayableResource getDefaultPlayableResource() {
        return getPlayableUnit().getDefaultPlayableResource();
    }

    /**
     * Bookmark in seconds.
     */
    default int getPosition() {
        return getPlayableUnit().getPosition();
    }

    default void setPosition(int position) {
        getPlayableUnit().setPosition(position);
    }

    /**
     * Narrows the seconds to int and stores them through the int overload.
     */
    default void setPosition(long position) {
        setPosition((int) position);
    }

    /**
     * Length of the end credits in seconds, 0 when unknown.
     */
    default int getEndCreditsDuration() {
        return getPlayableUnit().getEndCreditsDuration();
    }

    default boolean isWatched() {
        return getPlayableUnit().isWatched();
    }

    default void setIsWatched(boolean watched) {
        getPlayableUnit().setIsWatched(watched);
    }
}
