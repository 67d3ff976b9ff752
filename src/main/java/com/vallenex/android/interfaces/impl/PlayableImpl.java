/*
 * Describes how an item can be played: its id, resume position, trickplay and watched flags,
 * end-credits duration, whether this platform is denied, and a list of playback resources. The
 * JSON constructor gathers these values and resources from mapper keys. The other constructors
 * copy another unit or read a Parcel in the exact order writeToParcel writes. Callers then pick a
 * resource: isTechnicallyPlayable checks whether any resource can be played here,
 * getDefaultPlayableResource prefers HLS, and getPlayableResource filters by protocol and
 * encryption. Position and watched state have setters; the constructors alone set the other
 * values.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayableImpl implements PlayableUnit {

    /**
     * Whether the player decrypts HLS itself, without a CAS server.
     */
    public static boolean SUPPORT_ENCRYPTED_HLS_PLAYER_NATIVE = false;

    /**
     * Whether encrypted multicast (IGMP) can be played.
     */
    public static boolean SUPPORT_ENCRYPTED_MULTICAST = false;

    /**
     * This platform's name in "PlayableUnit.denied_platforms".
     */
    private static final String PLATFORM = "android";

    public static final Creator<PlayableImpl> CREATOR = new Creator<PlayableImpl>() {
        @Override
        public PlayableImpl createFromParcel(Parcel in) {
            return new PlayableImpl(in);
        }

        @Override
        public PlayableImpl[] newArray(int size) {
            return new PlayableImpl[size];
        }
    };

    private String mPlayableId = "";
    private int mPosition;
    /**
     * Defaults to true, the same as the JSON default, so a unit with no data allows trickplay.
     */
    private boolean mTrickplayAllowed = true;
    private boolean mWatched;
    private int mEndCreditsDuration;
    /**
     * Has no getter here. The copy constructor takes it only from another PlayableImpl, and the
     * parcel stores it as its own byte.
     */
    private boolean mPlatformDenied;
    private ArrayList<PlayableResource> mResources = new ArrayList<>();

    /**
     * The position is "PlayableUnit.position", else "PlayableUnit.bookmark_position". The
     * resources are the one at "PlayableResource.playback_url", when given, followed by the
     * entries of "PlayableUnit.multiple_playback_resources".
     */
    public PlayableImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        mPlayableId = mapper.getString(parser, json, "PlayableUnit.playable_id", "");
        // has() looks at the key, not the value, so a present position of 0 still wins over a
        // bookmark position.
        mPosition = mapper.has(parser, json, "PlayableUnit.position")
                ? mapper.getInt(parser, json, "PlayableUnit.position", 0)
                : mapper.getInt(parser, json, "PlayableUnit.bookmark_position", 0);
        mTrickplayAllowed = mapper.getBoolean(parser, json, "PlayableUnit.trickplay_allowed", true);
        mWatched = mapper.getBoolean(parser, json, "PlayableUnit.is_watched", false);
        mEndCreditsDuration = mapper.getInt(parser, json, "PlayableUnit.end_credits_limit", 0);

        JSONArray denied = mapper.getJSONArray(parser, json, "PlayableUnit.denied_platforms");
        if (denied != null) {
            for (int i = 0; i < denied.length(); ++i) {
                // The check ignores case, so "Android" also denies. The loop goes on after a
                // match, but it only ever sets the flag to true.
                if (PLATFORM.equalsIgnoreCase(denied.optString(i))) {
                    mPlatformDenied = true;
                }
            }
        }

        // The single-resource form is built only when its playback URL key exists, and it goes
        // first in the list, ahead of the list entries.
        if (mapper.has(parser, json, PlayableResource.SINGLE_RESOURCE_PLAYBACK_URL)) {
            // Encrypted stays null when its key is absent, which leaves isEncrypted to judge by
            // the encryption type. The protocol is UNKNOWN without a protocol key. The
            // eight-argument constructor sets both offsets to 0 and reuses the URL as identifier
            // URL.
            mResources.add(new PlayableResourceImpl(
                    mapper.has(parser, json, PlayableResource.SINGLE_RESOURCE_ENCRYPTED)
                            ? mapper.getBoolean(parser, json, PlayableResource.SINGLE_RESOURCE_ENCRYPTED, false) : null,
                    mapper.has(parser, json, PlayableResource.MULTIPLE_RESOURCES_PROTOCOL)
                            ? PlayableResource.Protocol.from(mapper.getString(parser, json, PlayableResource.MULTIPLE_RESOURCES_PROTOCOL, ""))
                            : PlayableResource.Protocol.UNKNOWN,
                    mapper.getString(parser, json, PlayableResource.SINGLE_RESOURCE_PLAYBACK_URL, null),
                    mapper.getString(parser, json, PlayableResource.RESOURCES_ANALYTICS_SUB_OBJECT_ID, ""),
                    mapper.getString(parser, json, PlayableResource.MULTIPLE_RESOURCES_ENCRYPTION, null),
                    mapper.getInt(parser, json, PlayableResource.MULTIPLE_RESOURCES_PADIN, 0),
                    mapper.getInt(parser, json, PlayableResource.MULTIPLE_RESOURCES_PADOUT, 0),
                    false));
        }
        JSONArray resources = mapper.getJSONArray(parser, json, "PlayableUnit.multiple_playback_resources");
        if (resources != null) {
            for (int i = 0; i < resources.length(); ++i) {
                // Entries that are not JSON objects are skipped, so one bad entry does not stop
                // the rest.
                JSONObject resource = resources.optJSONObject(i);
                if (resource != null) {
                    mResources.add(new PlayableResourceImpl(mapper, parser, resource));
                }
            }
        }
    }

    /**
     * Copies other's values and resource list (the resources themselves are shared); a null other
     * gives an empty unit.
     */
    public PlayableImpl(final PlayableUnit other) {
        if (other != null) {
            mPlayableId = other.getPlayableId();
            mPosition = other.getPosition();
            mTrickplayAllowed = other.isTrickplayAllowed();
            mWatched = other.isWatched();
            mEndCreditsDuration = other.getEndCreditsDuration();
            // Only another PlayableImpl can pass on the denied flag; any other implementation
            // gives false.
            mPlatformDenied = other instanceof PlayableImpl && ((PlayableImpl) other).mPlatformDenied;
            // A new list holding the same resource objects: changes to a resource show in both
            // units, but adding or removing entries does not.
            mResources = new ArrayList<>(other.getMultiplePlayableResources());
        }
    }

    protected PlayableImpl(final Parcel in) {
        mPlayableId = in.readString();
        mPosition = in.readInt();
        // Booleans are stored as bytes, 1 for true. Every read must follow writeToParcel field by
        // field.
        mTrickplayAllowed = in.readByte() != 0;
        mWatched = in.readByte() != 0;
        mEndCreditsDuration = in.readInt();
        mPlatformDenied = in.readByte() != 0;
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            // writeParcelable records each resource's class, so the class loader of
            // PlayableResourceImpl is used to find its CREATOR here.
            mResources.add((PlayableResource) in.readParcelable(PlayableResourceImpl.class.getClassLoader()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPlayableId);
        dest.writeInt(mPosition);
        dest.writeByte((byte) (mTrickplayAllowed ? 1 : 0));
        dest.writeByte((byte) (mWatched ? 1 : 0));
        dest.writeInt(mEndCreditsDuration);
        dest.writeByte((byte) (mPlatformDenied ? 1 : 0));
        dest.writeInt(mResources.size());
        for (PlayableResource resource : mResources) {
            dest.writeParcelable(resource, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getPlayableId() {
        return mPlayableId;
    }

    /**
     * A resource is playable here when it has a URL, its protocol is one this player plays, and
     * its encryption can be handled.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        // A denied platform overrides every resource.
        if (mPlatformDenied) {
            return false;
        }
        // The first resource that passes all three checks ends the search, and an empty list gives
        // false. The protocol check takes the enum's name.
        for (PlayableResource resource : mResources) {
            if (resource.hasPlaybackUrl()
                    && PlayableResource.Protocol.isTechnicallyPlayable(resource.getPlayableProtocol().name())
                    && PlayableResource.checkEncryption(resource)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mResources;
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        // Prefers the first HLS resource that has a URL. Failing that, it returns the first
        // resource whatever its protocol or URL, or null when the list is empty. For example, [a
        // resource of another protocol, HLS without URL, HLS with URL] gives the third.
        for (PlayableResource resource : mResources) {
            if (resource.getPlayableProtocol() == PlayableResource.Protocol.HLS && resource.hasPlaybackUrl()) {
                return resource;
            }
        }
        return mResources.isEmpty() ? null : mResources.get(0);
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int encryptionFilter) {
        for (PlayableResource resource : mResources) {
            // Each resource counts as RESOURCE_ENCRYPTED or RESOURCE_CLEAR and matches when that
            // constant shares a bit with encryptionFilter, so a filter of 0 never matches. It
            // returns the first match in list order, or null.
            int kind = resource.isEncrypted() ? RESOURCE_ENCRYPTED : RESOURCE_CLEAR;
            if (resource.getPlayableProtocol() == protocol && (kind & encryptionFilter) != 0) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public void setPosition(int position) {
        // Changes only this unit; nothing here sends the position anywhere.
        mPosition = position;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mTrickplayAllowed;
    }

    @Override
    public int getEndCreditsDuration() {
        return mEndCreditsDuration;
    }

    @Override
    public boolean isWatched() {
        return mWatched;
    }

    @Override
    public void setIsWatched(boolean watched) {
        mWatched = watched;
    }

    @Override
    public String toString() {
        return "PlayableImpl{playableId=" + mPlayableId + ", position=" + mPosition + ", resources=" + mResources + "}";
    }
}
