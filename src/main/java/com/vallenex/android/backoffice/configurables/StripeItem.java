/*
 * Models an editorial stripe item built from JSON. Parental rating and common info are handed to
 * two unit objects that read the JSON through a shared key map, while the image address and target
 * are kept directly. Parcelling writes parental info, common info, image address and target as
 * JSON text, in that order, and the Parcel constructor reads them back in the same order.
 * getImageUrl and promiseTarget both look up the session's edge manager each time they run, rather
 * than keeping one.
 */
package com.vallenex.android.backoffice.configurables;

import android.os.Parcel;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.EndPoint;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * An editorial item of a MIXED stripe: a title and a picture ("imageUrl", whose "{width}" and
 * "{height}" take the size asked for; a path is on the edge server) standing for a content
 * object elsewhere ("target": {"uri"}).
 */
public class StripeItem extends ItvObject implements CommonInfo {

    /**
     * Tells the unit implementations which JSON fields feed each unit key; for example
     * CommonInfoUnit.title is read from "title" and the rating from "parentalLevel". It is one map
     * shared by every instance.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
        }
    };

    public static final Creator<StripeItem> CREATOR = new Creator<StripeItem>() {
        @Override
        public StripeItem createFromParcel(Parcel in) {
            return new StripeItem(in);
        }

        @Override
        public StripeItem[] newArray(int size) {
            return new StripeItem[size];
        }
    };

    /**
     * Not final because setParentallyRestrictedUnit and setCommonInfo replace these units.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private final String mImageUrl;
    /** The "target" object; null when the item points nowhere. */
    protected final JSONObject mTarget;

    public StripeItem(final ItvJSONParser<?> parser, final JSONObject json) {
        this(ItvObjectType.STRIPE_ITEM, parser, json);
    }

    /**
     * Lets a subclass pass its own object type, which reaches the parental unit.
     */
    protected StripeItem(final ItvObjectType type, final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(type, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        // optString gives "" when "imageUrl" is missing, so mImageUrl is never null and
        // getImageUrl then returns "".
        mImageUrl = json.optString("imageUrl");
        mTarget = json.optJSONObject("target");
    }

    /**
     * The read order must match writeToParcel exactly.
     */
    protected StripeItem(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mImageUrl = in.readString();
        JSONObject target = null;
        String targetText = in.readString();
        // A null target was written as a null string and stays null here. Text that fails to parse
        // becomes an IllegalStateException, which aborts the read.
        if (targetText != null) {
            try {
                target = new JSONObject(targetText);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        mTarget = target;
    }

    /**
     * The picture's address for the size in pixels; a path is completed with the edge server of
     * the session.
     */
    public String getImageUrl(int width, int height) {
        // For example, "/img/{width}x{height}.jpg" at 320 by 180 becomes "/img/320x180.jpg". Only
        // a leading "/" gets the edge endpoint prepended, with the endpoint's trailing slash
        // dropped so exactly one slash joins them.
        String url = mImageUrl.replace("{width}", String.valueOf(width)).replace("{height}", String.valueOf(height));
        ItvEdgeManager edge = ItvSession.getInstance().getEdgeManager();
        // Absolute addresses, or paths with no session result or no edge endpoint, are returned as
        // they are.
        if (url.startsWith("/") && edge != null && edge.getSessionResult() != null) {
            String base = edge.getSessionResult().getEndPointUrl(EndPoint.Id.edge);
            if (base != null) {
                url = (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + url;
            }
        }
        return url;
    }

    /**
     * The object the item stands for, fetched in full from the target's address.
     */
    public Promise<Object> promiseTarget() {
        String uri = mTarget != null ? mTarget.optString("uri", null) : null;
        ItvEdgeManager edge = ItvSession.getInstance().getEdgeManager();
        // A missing "uri" or a missing edge manager gives a failed promise instead of a request.
        if (uri == null || edge == null) {
            return Promise.forError(new IllegalStateException("Stripe item " + getTitle() + " has no target"));
        }
        // A bare object carrying only the uri is enough for promiseGetInfo to fetch the full
        // object. The also step widens the result to Object, so that overrides may resolve to
        // other kinds of value.
        ItvCommonObject target = new ItvCommonObject();
        target.setUri(uri);
        return edge.promiseGetInfo(target).also(new Promise.Result2Promise<ItvObject, Object>() {
            @Override
            public Promise<Object> forResult(ItvObject result) {
                return Promise.<Object>forValue(result);
            }
        });
    }

    @Override
    protected String getUniqueId() {
        // Items are identified by their uri from the common info unit.
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeString(mImageUrl);
        // JSONObject is not Parcelable, so the target travels as its JSON text.
        dest.writeString(mTarget != null ? mTarget.toString() : null);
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
