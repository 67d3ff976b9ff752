package com.vallenex.android;

import android.os.Parcel;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;

import java.util.Objects;

/**
 * The playable side of a content object, copied for the player: common info, type and rating,
 * playable unit, and the object's answers on trick play and bookmarks.
 */
public class ItvPlayableObject implements PlayableCopy {

    public static final Creator<ItvPlayableObject> CREATOR = new Creator<ItvPlayableObject>() {
        @Override
        public ItvPlayableObject createFromParcel(Parcel in) {
            return new ItvPlayableObject(in);
        }

        @Override
        public ItvPlayableObject[] newArray(int size) {
            return new ItvPlayableObject[size];
        }
    };

    private CommonInfoUnit mCommonInfo;
    private ParentallyRestrictedUnit mParental;
    private PlayableUnit mPlayable;
    private ExternalSourceType mExternalSourceType;
    private final boolean mTrickplayAllowed;
    private final boolean mBookmarkSupported;
    /** When this object began playing (ms since the epoch); 0 when it is not playing. */
    private long mPlaybackStartMillis;
    /** Counted as watched from its first second, e.g. the next programme of the channel played on. */
    private boolean mIgnoreTuneInDelay;

    /**
     * The units are copied, so changing the copy leaves playable unchanged. URI and title are
     * taken from playable's getters, which some objects compute.
     */
    public ItvPlayableObject(final Playable playable) {
        mCommonInfo = new CommonInfoImpl(playable.getCommonInfoUnit());
        mCommonInfo.setUri(playable.getUri());
        mCommonInfo.setTitle(playable.getTitle());
        mParental = new ParentallyRestrictedImpl(playable.getType(), playable.getParentallyRestrictedUnit());
        mPlayable = new PlayableImpl(playable.getPlayableUnit());
        mExternalSourceType = playable.getExternalSourceType();
        mTrickplayAllowed = playable.isTrickplayAllowed();
        mBookmarkSupported = playable.isBookmarkSupported();
        if (playable instanceof ItvPlayableObject) {
            mPlaybackStartMillis = ((ItvPlayableObject) playable).mPlaybackStartMillis;
        }
    }

    /**
     * A playable known only by its address, to resume at position seconds.
     */
    public ItvPlayableObject(final String uri, final int position) {
        mCommonInfo = new CommonInfoImpl();
        mCommonInfo.setUri(uri);
        mParental = new ParentallyRestrictedImpl();
        mPlayable = new PlayableImpl((PlayableUnit) null);
        mPlayable.setPosition(position);
        mExternalSourceType = ExternalSourceType.BACKOFFICE;
        mTrickplayAllowed = true;
        mBookmarkSupported = false;
    }

    /**
     * A copy of playable, as it is now.
     */
    public static ItvPlayableObject from(final Playable playable) {
        return new ItvPlayableObject(playable);
    }

    /**
     * Whether both name the same item at the same position; false when either is null.
     */
    public static boolean bookmarkEquals(final Playable playable, final Playable other) {
        return playable != null && other != null
                && Objects.equals(playable.getUri(), other.getUri())
                && Objects.equals(playable.getPlayableId(), other.getPlayableId())
                && playable.getPosition() == other.getPosition();
    }

    protected ItvPlayableObject(final Parcel in) {
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mExternalSourceType = ExternalSourceType.values()[in.readInt()];
        mTrickplayAllowed = in.readByte() != 0;
        mBookmarkSupported = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeInt(mExternalSourceType.ordinal());
        dest.writeByte((byte) (mTrickplayAllowed ? 1 : 0));
        dest.writeByte((byte) (mBookmarkSupported ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mPlayable = unit;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mExternalSourceType;
    }

    public void setExternalSourceType(ExternalSourceType externalSourceType) {
        mExternalSourceType = externalSourceType;
    }

    /**
     * Plays from url (an HLS playlist), instead of the resources it had.
     */
    public void setPlaybackUrl(String url) {
        mPlayable.getMultiplePlayableResources().clear();
        mPlayable.getMultiplePlayableResources().add(
                new PlayableResourceImpl(null, PlayableResource.Protocol.HLS, url, "", null, 0, 0, false));
    }

    public void setIgnoreTuneInDelay(boolean ignore) {
        mIgnoreTuneInDelay = ignore;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mTrickplayAllowed;
    }

    @Override
    public boolean isBookmarkSupported() {
        return mBookmarkSupported;
    }

    /**
     * Marks this object as playing from now.
     */
    public void startPlayback() {
        mPlaybackStartMillis = System.currentTimeMillis();
    }

    /**
     * Marks this object as no longer playing, e.g. a copy handed on while the original plays on.
     */
    public void stopPlayback() {
        mPlaybackStartMillis = 0;
    }

    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }
}
