/*
 * Represents one way to play an item: protocol, URL, encryption flag and type, pad and offset
 * values, a PCA flag, an identifier URL, header parameters and protocol data. It is built from
 * explicit values, either in full or through the eight-argument shortcut, from one JSON resource
 * entry, or from a Parcel. Most fields are final. The analytics sub-object id and the contents of
 * the two maps can still change after construction. isEncrypted combines the optional server flag
 * with the encryption type.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.text.TextUtils;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One playback resource. Header params travel in the parcel; protocol data stays with this
 * instance.
 */
public class PlayableResourceImpl implements PlayableResource {

    public static final Creator<PlayableResourceImpl> CREATOR = new Creator<PlayableResourceImpl>() {
        @Override
        public PlayableResourceImpl createFromParcel(Parcel in) {
            return new PlayableResourceImpl(in);
        }

        @Override
        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };

    /**
     * Has three states: null when the server gave no flag. isEncrypted and the parcel's -1 byte
     * both keep null apart from false.
     */
    private final Boolean mEncrypted;
    private final Protocol mProtocol;
    private final String mUrl;
    private String mAnalyticsSubObjectId;
    private final String mEncryption;
    private final int mPadin;
    private final int mPadout;
    private final int mStartOffset;
    private final int mEndOffset;
    private final boolean mIsPCA;
    private final String mIdentifierUrl;
    /**
     * Written to the parcel as a count followed by key and value string pairs. The HashMap's
     * iteration order sets the write order, which is harmless because reading puts the pairs back
     * into a map.
     */
    private final HashMap<String, String> mHeaderParams = new HashMap<>();
    private final HashMap<String, Object> mProtocolData = new HashMap<>();

    /**
     * A null encrypted means the server did not say; isEncrypted then judges by the encryption
     * type. The URL also serves as identifier URL.
     */
    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String url, String analyticsSubObjectId,
                                String encryption, int padIn, int padOut, boolean isPCA) {
        // Start and end offsets are 0 in this form.
        this(encrypted, protocol, url, analyticsSubObjectId, encryption, padIn, padOut, 0, 0, isPCA, url);
    }

    public PlayableResourceImpl(Boolean encrypted, Protocol protocol, String url, String analyticsSubObjectId,
                                String encryptionType, int padin, int padout, int startOffset, int endOffset,
                                boolean isPCA, String identifierUrl) {
        mEncrypted = encrypted;
        mProtocol = protocol;
        mUrl = url;
        mAnalyticsSubObjectId = analyticsSubObjectId;
        mEncryption = encryptionType;
        mPadin = padin;
        mPadout = padout;
        mStartOffset = startOffset;
        mEndOffset = endOffset;
        mIsPCA = isPCA;
        mIdentifierUrl = identifierUrl;
    }

    /**
     * One entry of a resource list, read through the MULTIPLE_RESOURCES_* keys. A resource
     * without a protocol key is UNKNOWN.
     */
    public PlayableResourceImpl(final ResponseDataMapper mapper, final ItvJSONParser<?> parser, final JSONObject json) {
        // The encrypted flag comes from SINGLE_RESOURCE_ENCRYPTED and stays null when that key is
        // absent. The playback URL key is read twice, once as the URL and once as the identifier
        // URL, and the PCA flag is false.
        this(mapper.has(parser, json, SINGLE_RESOURCE_ENCRYPTED)
                        ? mapper.getBoolean(parser, json, SINGLE_RESOURCE_ENCRYPTED, false) : null,
                mapper.has(parser, json, MULTIPLE_RESOURCES_PROTOCOL)
                        ? Protocol.from(mapper.getString(parser, json, MULTIPLE_RESOURCES_PROTOCOL, "")) : Protocol.UNKNOWN,
                mapper.getString(parser, json, MULTIPLE_RESOURCES_PLAYBACK_URL, null),
                mapper.getString(parser, json, RESOURCES_ANALYTICS_SUB_OBJECT_ID, ""),
                mapper.getString(parser, json, MULTIPLE_RESOURCES_ENCRYPTION, null),
                mapper.getInt(parser, json, MULTIPLE_RESOURCES_PADIN, 0),
                mapper.getInt(parser, json, MULTIPLE_RESOURCES_PADOUT, 0),
                mapper.getInt(parser, json, MULTIPLE_RESOURCES_START_OFFSET, 0),
                mapper.getInt(parser, json, MULTIPLE_RESOURCES_END_OFFSET, 0),
                false,
                mapper.getString(parser, json, MULTIPLE_RESOURCES_PLAYBACK_URL, null));
    }

    protected PlayableResourceImpl(final Parcel in) {
        byte encrypted = in.readByte();
        // -1 restores null, 1 gives true and any other byte gives false, mirroring writeToParcel.
        mEncrypted = encrypted == -1 ? null : encrypted == 1;
        // The protocol is stored as an ordinal, so a parcel decodes correctly only while Protocol
        // keeps its order.
        mProtocol = Protocol.values()[in.readInt()];
        mUrl = in.readString();
        mAnalyticsSubObjectId = in.readString();
        mEncryption = in.readString();
        mPadin = in.readInt();
        mPadout = in.readInt();
        mStartOffset = in.readInt();
        mEndOffset = in.readInt();
        mIsPCA = in.readByte() != 0;
        mIdentifierUrl = in.readString();
        // The header count comes before the pairs, and each pair is key then value.
        int headers = in.readInt();
        for (int i = 0; i < headers; ++i) {
            mHeaderParams.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nested ternary: null writes -1, true writes 1 and false writes 0.
        dest.writeByte((byte) (mEncrypted == null ? -1 : mEncrypted ? 1 : 0));
        dest.writeInt(mProtocol.ordinal());
        dest.writeString(mUrl);
        dest.writeString(mAnalyticsSubObjectId);
        dest.writeString(mEncryption);
        dest.writeInt(mPadin);
        dest.writeInt(mPadout);
        dest.writeInt(mStartOffset);
        dest.writeInt(mEndOffset);
        dest.writeByte((byte) (mIsPCA ? 1 : 0));
        dest.writeString(mIdentifierUrl);
        dest.writeInt(mHeaderParams.size());
        for (HashMap.Entry<String, String> header : mHeaderParams.entrySet()) {
            dest.writeString(header.getKey());
            dest.writeString(header.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void setProtocolData(String key, Object data) {
        // Stored for this instance under key, replacing any earlier value; getProtocolData returns
        // null for a key never set.
        mProtocolData.put(key, data);
    }

    @Override
    public Object getProtocolData(String key) {
        return mProtocolData.get(key);
    }

    @Override
    public String getEncryptionType() {
        return mEncryption;
    }

    @Override
    public void addHeaderParam(String key, String value) {
        // A second value for the same key replaces the first.
        mHeaderParams.put(key, value);
    }

    @Override
    public HashMap<String, String> getHeaderParams() {
        // Returns the live map, so a caller's changes affect this resource and what it writes to a
        // parcel.
        return mHeaderParams;
    }

    @Override
    public int getPadin() {
        return mPadin;
    }

    @Override
    public int getPadout() {
        return mPadout;
    }

    @Override
    public int getStartOffset() {
        return mStartOffset;
    }

    @Override
    public int getEndOffset() {
        return mEndOffset;
    }

    @Override
    public boolean isPCA() {
        return mIsPCA;
    }

    @Override
    public Protocol getPlayableProtocol() {
        return mProtocol;
    }

    @Override
    public String getPlaybackUrl() {
        return mUrl;
    }

    @Override
    public boolean hasPlaybackUrl() {
        // A null URL and an empty URL both count as missing.
        return !TextUtils.isEmpty(mUrl);
    }

    @Override
    public String getIdentifierUrl() {
        return mIdentifierUrl;
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mAnalyticsSubObjectId;
    }

    @Override
    public void setAnalyticsSubobjectId(String subobjectId) {
        mAnalyticsSubObjectId = subobjectId;
    }

    /**
     * The server's flag when it gave one; otherwise any encryption type other than "None".
     */
    @Override
    public boolean isEncrypted() {
        if (mEncrypted != null) {
            return mEncrypted;
        }
        // Without a flag, a null or empty type means clear, and "None" in any letter case means
        // clear; any other type is encrypted. For example, type "AES-128" with no flag gives true,
        // but a flag of false overrides it.
        return !TextUtils.isEmpty(mEncryption) && !"None".equalsIgnoreCase(mEncryption);
    }

    @Override
    public Boolean getEncrypted() {
        // Unlike isEncrypted, returns the raw flag, which is null when the server gave none.
        return mEncrypted;
    }

    @Override
    public String toString() {
        return "PlayableResourceImpl{protocol=" + mProtocol + ", url=" + mUrl + ", encryption=" + mEncryption + "}";
    }
}
