package com.vallenex.android;

import android.os.Parcel;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * A category of the content server: its items, loaded page by page from its address. Its type
 * is CATEGORY unless its JSON names another (a category of channels is a LIVE_CHANNEL one).
 * Built from JSON it pages through the session's edge manager.
 */
public class ItvParentObject extends ItvObject implements CommonInfo {

    private static final int PAGE_SIZE = 50;

    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
        }
    };

    public static final Creator<ItvParentObject> CREATOR = new Creator<ItvParentObject>() {
        @Override
        public ItvParentObject createFromParcel(Parcel in) {
            return new ItvParentObject(in);
        }

        @Override
        public ItvParentObject[] newArray(int size) {
            return new ItvParentObject[size];
        }
    };

    /** Null for the session's edge manager. Not serialized, nor are the root and the pages. */
    private final ItvEdgeManager mEdge;
    private CommonInfoUnit mCommonInfo;
    private ParentallyRestrictedUnit mParental;
    private ItvRootObject mRoot;
    private PagerPromise<List<CommonInfo>> mPagingPromise;

    public ItvParentObject(final ItvEdgeManager edge, final String uri) {
        mEdge = edge;
        mCommonInfo = new CommonInfoImpl();
        mCommonInfo.setUri(uri);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.CATEGORY);
    }

    public ItvParentObject(final ItvJSONParser<?> parser, final JSONObject json) {
        this(null, parser, json);
    }

    /**
     * A category described by json: "uri", "title", "description", "images", "contentType".
     */
    public ItvParentObject(final ItvEdgeManager edge, final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mEdge = edge;
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        ItvObjectType type = ItvObjectType.valueOfOpt(json.optString("contentType", null));
        mParental = new ParentallyRestrictedImpl(type != null ? type : ItvObjectType.CATEGORY, RESP_MAPPER, parser, json);
    }

    protected ItvParentObject(final Parcel in) {
        mEdge = null;
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
    }

    /**
     * The items loaded so far.
     */
    public synchronized PagerPromise<List<CommonInfo>> getPagingPromise() {
        if (mPagingPromise == null) {
            final ItvEdgeManager edge = mEdge != null ? mEdge : ItvSession.getInstance().getEdgeManager();
            if (edge == null) {
                throw new IllegalStateException("No session to load " + getUri() + " with");
            }
            mPagingPromise = new PagerPromise<>(edge.getNetwork(), PAGE_SIZE, new PagerPromise.PageLoader<List<CommonInfo>>() {
                @Override
                public List<CommonInfo> load(int offset, int count) throws Exception {
                    return loadPage(edge, offset, count);
                }
            });
        }
        return mPagingPromise;
    }

    /**
     * Up to {@code count} items from {@code offset} (blocking): the children at the category's
     * address.
     */
    protected List<CommonInfo> loadPage(ItvEdgeManager edge, int offset, int count) throws Exception {
        return edge.getChildren(getUri(), offset, count);
    }

    /**
     * The root of the tree this category belongs to, or null when it is not known.
     */
    public ItvRootObject getRoot() {
        return mRoot;
    }

    public void setRoot(ItvRootObject root) {
        mRoot = root;
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mParental, flags);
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
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }
}
