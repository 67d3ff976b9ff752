package com.vallenex.android;

import android.os.Parcel;
import android.text.TextUtils;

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

import org.json.JSONObject;

/**
 * A third-party app of the app library. VOD assets of the app's provider open in the app.
 */
public class AppLibraryItem extends ItvObject implements CommonInfo, TvnProvider {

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

    public AppLibraryItem(final ItvJSONParser<?> parser, final JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.APP_LIBRARY_ITEM, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mTvnProvider = new TvnProviderImpl(RESP_MAPPER, parser, json);
    }

    protected AppLibraryItem(final Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvnProvider = in.readParcelable(TvnProviderImpl.class.getClassLoader());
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
            if (app instanceof AppLibraryItem && providerId.equals(((AppLibraryItem) app).getTvnProviderId())) {
                return (AppLibraryItem) app;
            }
        }
        return null;
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mTvnProvider, flags);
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
