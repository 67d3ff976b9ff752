/*
 * Wraps one video-on-demand bundle from a JSON response and answers the playable, purchasable,
 * video-details and bundle interfaces by handing each call to a separate unit object. All units
 * parsed from JSON share one static mapper that ties each unit key to a list of JSON field names
 * and can turn a raw value into another form. The Parcel constructor and writeToParcel must handle
 * the seven units in the same order, or they will be restored into the wrong fields. Calls about
 * the playable unit go through getPlayable().
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.VodBundleUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodBundleImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvVodBundleObject extends ItvObject
        implements Parcelable, Playable, Purchasable, VideoDetails, VodBundle {

    /**
     * Built once and shared by every instance, so these keys and transformations apply to all
     * bundles parsed by this class.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> respMap) {
            respMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            respMap.put("ParentalyRestricted.type", new String[]{"contentType"});

            respMap.put("CommonInfoUnit.uri", new String[]{"uri"});
            // The vods array is not read as-is; the transformation set below turns it into one
            // string.
            respMap.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"vods"});
            respMap.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            // Images are reached through two names, images then image, the same way purchased and
            // due_date are reached through resource.
            respMap.put("CommonInfoUnit.images", new String[]{"images", "image"});
            respMap.put("CommonInfoUnit.title", new String[]{"title"});
            // The same contentId field feeds playable_id below, so the content id and the playable
            // id read the same value.
            respMap.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            respMap.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            respMap.put("CommonInfoUnit.description", new String[]{"description"});
            respMap.put("CommonInfoUnit.children", new String[]{"children"});
            respMap.put("CommonInfoUnit.technically_playable", new String[]{"protocol"});

            respMap.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
            respMap.put("VideoDetailsUnit.duration", new String[]{"runtime"});
            respMap.put("VideoDetailsUnit.hd", new String[]{"hd"});
            respMap.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            respMap.put("VideoDetailsUnit.trailer_uri", new String[]{"trailerUri"});
            respMap.put("VideoDetailsUnit.is_favorite", new String[]{"isFavorite"});

            respMap.put("PurchasableUnit.price", new String[]{"price"});
            // Purchased is taken from the rent id, and STRING_BOOLEAN below turns that string into
            // a boolean.
            respMap.put("PurchasableUnit.purchased", new String[]{"resource", "rentId"});
            respMap.put("PurchasableUnit.due_date", new String[]{"resource", "dueDate"});
            respMap.put("PurchasableUnit.rent_time", new String[]{"rentTime"});
            respMap.put("PurchasableUnit.playable_id", new String[]{"contentId"});

            setTransformation("PurchasableUnit.purchased", ValueTransformation.STRING_BOOLEAN);

            // Joins the resource ids of all vods into a comma-separated list
            setTransformation("CommonInfoUnit.analytics_sub_object_id",
                    new ValueTransformation<JSONArray, String>(DEFAULT_JSON_ARRAY, "") {
                        @Override
                        public String transform(JSONArray value) {
                            // sb stays null until the first non-empty id, so no leading comma is
                            // written. For example, [{"resourceId":"a"}, {}, 5,
                            // {"resourceId":"b"}] gives "a,b": the empty object yields an empty
                            // optString and the number is not an object, so both are skipped.
                            StringBuilder sb = null;
                            final int count = value.length();
                            for (int i = 0; i < count; ++i) {
                                JSONObject vod = value.optJSONObject(i);
                                if (vod != null) {
                                    String resourceId = vod.optString("resourceId");
                                    if (!resourceId.isEmpty()) {
                                        if (sb == null) {
                                            sb = new StringBuilder(resourceId);
                                        } else {
                                            sb.append(",");
                                            sb.append(resourceId);
                                        }
                                    }
                                }
                            }
                            if (sb != null) {
                                return sb.toString();
                            }
                            // An array with no usable ids, including an empty one, gives null
                            // rather than an empty string.
                            return null;
                        }
                    });
        }
    };

    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private ParentallyRestrictedUnit mParental;
    private PurchasableUnit mPurchasable;
    private VodBundleUnit mVodBundle;

    /**
     * The five Impl units read the JSON through the shared mapper, while credits and genre are
     * built by their own factories with no mapper passed in.
     */
    public ItvVodBundleObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, jsonObject);
        mVodBundle = new VodBundleImpl(RESP_MAPPER, parser, jsonObject);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jsonObject);
        mCredits = CreditsFactory.newUnit(parser, jsonObject);
        mGenre = GenreFactory.newUnit(parser, jsonObject);
    }

    /**
     * Rebuilds only the seven units; this order must match writeToParcel exactly, since each
     * readParcelable takes the next value in the parcel.
     */
    protected ItvVodBundleObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = in.readParcelable((GenreImpl.class.getClassLoader()));
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mVodBundle = in.readParcelable(VodBundleImpl.class.getClassLoader());
    }

    /**
     * The getters and setters below swap whole units, and any delegating method then reads the
     * newly set unit.
     */
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    public void setVideoDetailsUnit(VideoDetailsUnit vu) {
        mVideoDetails = vu;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit cu) {
        mCommonInfo = cu;
    }

    /**
     * Images for this object default to the details usage.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit credits) {
        mCredits = credits;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        mGenre = genre;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit pu) {
        mParental = pu;
    }

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    public void setPurchasableUnit(PurchasableUnit pu) {
        mPurchasable = pu;
    }

    @Override
    public String getPlayableId() {
        // The playable id comes from the purchasable unit, which maps it to contentId, so
        // mPurchasable must be set before this is called.
        return mPurchasable.getPlayableId();
    }

    @Override
    public int getDuration() {
        // Duration comes from the video details unit, which maps it to the runtime field.
        return mVideoDetails.getDuration();
    }

    @Override
    public VodBundleUnit getVodBundleUnit() {
        return mVodBundle;
    }

    public void setVodBundleUnit(VodBundleUnit vodBundle) {
        mVodBundle = vodBundle;
    }

    @Override
    public void setPlayable(Playable playable) {
        // The playable is stored in the bundle unit, not in a field of this class.
        mVodBundle.setPlayable(playable);
    }

    @Override
    protected String getUniqueId() {
        // Two bundles with the same URI have the same unique id.
        return getUri();
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each unit is written as a Parcelable, so its concrete class travels with it; the Parcel
        // constructor reads them back in this same order.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mVodBundle, flags);
    }

    /**
     * Lets Android rebuild the object from a parcel through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ItvVodBundleObject> CREATOR
            = new Parcelable.Creator<ItvVodBundleObject>() {
        public ItvVodBundleObject createFromParcel(Parcel in) {
            return new ItvVodBundleObject(in);
        }

        public ItvVodBundleObject[] newArray(int size) {
            return new ItvVodBundleObject[size];
        }
    };

    @Override
    public PlayableUnit getPlayableUnit() {
        // Reads and writes of the playable unit both go through getPlayable(), so they act on that
        // playable's unit and this class keeps no field for it.
        return getPlayable().getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(PlayableUnit pu) {
        getPlayable().setPlayableUnit(pu);
    }

    @Override
    public Playable clone() {
        // The copy is an ItvPlayableObject built from this bundle, not a new ItvVodBundleObject.
        return new ItvPlayableObject(this);
    }
}
