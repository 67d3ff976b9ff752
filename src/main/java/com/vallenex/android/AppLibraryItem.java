/*
 * Models an app of the app library, built from content-server JSON or from a Parcel, and chooses
 * and launches apps for content. The JSON constructor reads id and link itself and hands the other
 * fields to three units, which find them through RESP_MAPPER's key paths. needLaunch picks an app
 * from a list, by provider when one is given. constructLinkWithParams then turns that app's link
 * and the AppEvents into the text to open. Items are equal when their uris are.
 */
package com.vallenex.android;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvnProvider;
import com.vallenex.android.interfaces.TvnProviderUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvnProviderImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A third-party app of the app library. VOD assets of the app's provider open in the app; the
 * app opens through its launch link ("link"), which gets the event's parameters.
 */
public class AppLibraryItem extends ItvObject implements CommonInfo, TvnProvider {

    /**
     * Shared by every item. Each unit field maps to its JSON key path, and the images path has two
     * keys, so the value is read from the "image" key of the nested "images" object.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
            map.put("TvnProviderUnit.tvn_provider_id", new String[] { "tvnProviderId" });
        }
    };

    /**
     * Rebuilds an item from a Parcel that writeToParcel wrote.
     */
    public static final Creator<AppLibraryItem> CREATOR = new Creator<AppLibraryItem>() {
        @Override
        public AppLibraryItem createFromParcel(Parcel in) {
            return new AppLibraryItem(in);
        }

        @Override
        public AppLibraryItem[] newArray(int size) {
            return new AppLibraryItem[size];
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private TvnProviderUnit mTvnProvider;
    private String mId;
    /**
     * The launch link. optString gives an empty string, not null, when the JSON has no "link" key,
     * and TextUtils.isEmpty treats that as no link.
     */
    private String mLink;

    /**
     * What an app is opened for: where the user opened it, and the content and parameters it is
     * to show.
     */
    public static class AppEvents {
        /**
         * The constant's name() becomes the "source" query parameter of the launch link, so
         * renaming a constant changes the links that are sent.
         */
        public enum Source {
            NavPanelItem,
            AppStripe
        }

        public final Source source;
        public final CommonInfo content;
        public final Map<String, String> params;

        /**
         * content and params may be null; constructLinkWithParams then leaves them out of the
         * link.
         */
        public AppEvents(Source source, CommonInfo content, Map<String, String> params) {
            this.source = source;
            this.content = content;
            this.params = params;
        }
    }

    /**
     * Hands the same parser and json to every unit, so each unit reads its own fields through
     * RESP_MAPPER.
     */
    public AppLibraryItem(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mId = json.optString("id");
        mLink = json.optString("link");
        mParental = new ParentallyRestrictedImpl(ItvObjectType.APP_LIBRARY_ITEM, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mTvnProvider = new TvnProviderImpl(RESP_MAPPER, parser, json);
    }

    /**
     * Must read the fields in the order writeToParcel writes them: parental, common info,
     * provider, id, link. Changing one side alone misreads every field after the change.
     */
    protected AppLibraryItem(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvnProvider = in.readParcelable(TvnProviderImpl.class.getClassLoader());
        mId = in.readString();
        mLink = in.readString();
    }

    public String getId() {
        return mId;
    }

    /**
     * Which app of apps to open, and for what: the app of providerId (any app when null) and, in
     * second, the event to open it with; second is null when that app has no launch link, and the
     * pair is null when there is no such app.
     */
    public static Pair<AppLibraryItem, AppEvents> needLaunch(final AppEvents.Source source, final List<? extends CommonInfo> apps,
                                                             final String providerId, final CommonInfo content,
                                                             final Map<String, String> params) {
        AppLibraryItem app = null;
        // A non-null providerId, even an empty one, goes only to getAppForVodLaunch, which returns
        // null for an empty id. So "" never falls back to the first app; it makes the whole result
        // null.
        if (providerId != null) {
            app = getAppForVodLaunch(apps, providerId);
        } else if (apps != null) {
            for (CommonInfo item : apps) {
                if (item instanceof AppLibraryItem) {
                    app = (AppLibraryItem) item;
                    break;
                }
            }
        }
        if (app == null) {
            return null;
        }
        // For example, an app with link "" gives the pair (app, null), so the caller gets the app
        // but no event. A non-empty link gives a new AppEvents of source, content and params.
        return new Pair<>(app, TextUtils.isEmpty(app.mLink) ? null : new AppEvents(source, content, params));
    }

    /**
     * The launch link of item with the event's source, content address and parameters as query
     * parameters.
     */
    public static String constructLinkWithParams(final AppLibraryItem item, final AppEvents events) {
        // Expects an item with a non-empty link, which needLaunch checks before it returns an
        // event. Uri.Builder encodes every value, and the new parameters follow any query the link
        // already has.
        Uri.Builder link = Uri.parse(item.mLink).buildUpon().appendQueryParameter("source", events.source.name());
        if (events.content != null) {
            link.appendQueryParameter("content", events.content.getUri());
        }
        if (events.params != null) {
            // Parameters are added in the map's iteration order. A key named "source" or "content"
            // is appended again rather than replacing the earlier value.
            for (Map.Entry<String, String> param : events.params.entrySet()) {
                link.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return link.build().toString();
    }

    /**
     * The first app in apps whose provider is providerId, or null when there is none or
     * providerId is empty.
     */
    public static AppLibraryItem getAppForVodLaunch(final List<? extends CommonInfo> apps, final String providerId) {
        if (apps == null || TextUtils.isEmpty(providerId)) {
            return null;
        }
        for (CommonInfo app : apps) {
            // Matching is exact and case-sensitive, and an app whose provider id is null never
            // matches.
            if (app instanceof AppLibraryItem && providerId.equals(((AppLibraryItem) app).getTvnProviderId())) {
                return (AppLibraryItem) app;
            }
        }
        return null;
    }

    @Override
    protected String getUniqueId() {
        // The uri is the identity for ItvObject.equals and hashCode. An item whose uri is null
        // equals only itself.
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same field order as the Parcel constructor.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mTvnProvider, flags);
        dest.writeString(mId);
        dest.writeString(mLink);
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
    public TvnProviderUnit getTvnProviderUnit() {
        return mTvnProvider;
    }

    @Override
    public void setTvnProviderUnit(TvnProviderUnit unit) {
        mTvnProvider = unit;
    }

    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }
}
