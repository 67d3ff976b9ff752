/*
 * Models one TV schedule entry, built from a backoffice JSON object or restored from a Parcel, and
 * hands each interface call to one of six composed units: parental, common info, episodic, TV
 * program, genre and purchasable. In the JSON path, the base class parses first, then five units
 * fill themselves from the same object through the shared key mapper and the sixth, genre, comes
 * from a factory. Parcel writing and reading must keep the same unit order. Setters replace units
 * in place, and the getters below always read whatever unit is current.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.EpgProgram;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class ItvProgramObject extends ItvObject implements Genre, Episodic, Parcelable, EpgProgram {

	private static final String TAG = ItvProgramObject.class.getSimpleName();
	
	/* initial parental unit for TV schedule items */
	private static final ParentallyRestrictedUnit DEFAULT_PARENTAL
		= new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);

	/* maps response json properties onto business logic */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		// Each key names a unit property as "Unit.property" and maps it to the JSON key or keys it
		// is read from. Multi-element arrays such as images/image or resource/rentId give more
		// than one key, and BaseResponseDataMapper decides how they are resolved.
		@Override
		public void initResponseMap(final HashMap<String, String[]> map) {
			
			/* ParentallyRestricted mapping */
			map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			map.put("ParentalyRestricted.type", new String[] { "contentType" });
			
			/* CommonInfo mapping */
			map.put("CommonInfoUnit.uri", new String[] { "uri" });
			map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			map.put("CommonInfoUnit.images", new String[] { "images", "image" });
			map.put("CommonInfoUnit.title", new String[] { "title" });
			map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
			map.put("CommonInfoUnit.description", new String[] { "description" });
			// The same programId JSON key also feeds TvProgramUnit.program_id below, so the
			// analytics id and the program id always start out equal.
			map.put("CommonInfoUnit.analytics_sub_object_id", new String[] { "programId" });
			
			/* TvProgram mapping */
			map.put("TvProgramUnit.channel_id", new String[] { "channelId" });
			map.put("TvProgramUnit.start_date_time", new String[] { "startDateTime" });
			map.put("TvProgramUnit.end_date_time", new String[] { "endDateTime" });
			map.put("TvProgramUnit.catchup_enabled", new String[] { "catchupTv" });
			map.put("TvProgramUnit.catchup_tv_trickplay", new String[] { "catchupTvTrickplay" });
			map.put("TvProgramUnit.restart_enabled", new String[] { "restartTV" });
			map.put("TvProgramUnit.restart_tv_trickplay", new String[] { "restartTvTrickplay" });
			map.put("TvProgramUnit.network_pause_ltv_enabled", new String[] { "pauseTV" });
			map.put("TvProgramUnit.network_pause_ltv_trickplay", new String[] { "pauseTvTrickplay" });
			map.put("TvProgramUnit.ndvr_enabled", new String[] { "ndvrAllowed" });
			map.put("TvProgramUnit.expires_date_time", new String[] { "catchupTvExpire" });
			map.put("TvProgramUnit.schedule_type", new String[] { "showType" });
			map.put("TvProgramUnit.repeat", new String[] { "repeat" });
			map.put("TvProgramUnit.duration", new String[] { "duration" });
			map.put("TvProgramUnit.hd", new String[] { "hd" });
			map.put("TvProgramUnit.cc", new String[] { "closedCaptioning" });
			map.put("TvProgramUnit.year", new String[] { "releasedYear" });
			map.put("TvProgramUnit.original_air_date", new String[] { "orgAirDate" });
			map.put("TvProgramUnit.program_id", new String[] { "programId" });
			map.put("TvProgramUnit.episodic", new String[] { "episodic" });
			map.put("TvProgramUnit.season_uri", new String[] { "seasonUri" });
			map.put("TvProgramUnit.series_uri", new String[] { "seriesUri" });
			
			/* Episodic mapping */
			map.put("Episodic.episode_title", new String[] { "episodeTitle" });
			map.put("Episodic.episode_number", new String[] { "episodeNumber" });
			map.put("Episodic.season_number", new String[] { "seasonNumber" });
			map.put("Episodic.season_id", new String[] { "seasonId" });
			map.put("Episodic.series_id", new String[] { "seriesId" });
			
			/* Purchasable mapping */
            map.put("PurchasableUnit.price", new String[] { "price" });
            map.put("PurchasableUnit.purchased", new String[] { "resource", "rentId" });
			// Registered right after the purchased key so the mapper turns the rentId string into
			// a boolean with STRING_BOOLEAN rather than storing the raw text.
			setTransformation("PurchasableUnit.purchased", ValueTransformation.STRING_BOOLEAN);
            map.put("PurchasableUnit.due_date", new String[] { "resource", "dueDate" });
            map.put("PurchasableUnit.rent_time", new String[] { "rentTime" });
            // Shares the contentId key with CommonInfoUnit.content_id, so the playable id equals
            // the content id read from the same response.
            map.put("PurchasableUnit.playable_id", new String[] { "contentId" });
            map.put("PurchasableUnit.purchase_proof_token", new String[] { "purchaseProofToken" });
		}
	};
	
	private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
	private CommonInfoUnit mCommonInfo;
	private EpisodicUnit mEpisodic;
	private TvProgramUnit mTvProgram;
	private GenreUnit mGenre;
    private PurchasableUnit mPurchasable;
	
	/**
	 * Creates empty units for subclasses to fill in later. mPurchasable is not created here and
	 * stays null until setPurchasableUnit is called, so getPurchasableUnit returns null for
	 * objects built this way.
	 */
	protected ItvProgramObject() {
		mCommonInfo = new CommonInfoImpl();
		mParental = new ParentallyRestrictedImpl();
		mEpisodic = new EpisodicImpl();
		mTvProgram = new TvProgramImpl();
		mGenre = new GenreImpl();
	}

	/**
	 * Reads the units in exactly the order writeToParcel writes them: common info, parental,
	 * episodic, TV program, genre, purchasable. Swapping any two would hand a unit the wrong
	 * bytes. Each read uses its implementation's class loader so the concrete type can be rebuilt.
	 */
	protected ItvProgramObject(Parcel in) {

		mCommonInfo = in.readParcelable(
			CommonInfoImpl.class.getClassLoader()
		);
		mParental = in.readParcelable(
			ParentallyRestrictedImpl.class.getClassLoader()
		);
		mEpisodic = in.readParcelable(
			EpisodicImpl.class.getClassLoader()
		);
		mTvProgram = in.readParcelable(
			TvProgramImpl.class.getClassLoader()
		);
		mGenre = in.readParcelable(
			GenreImpl.class.getClassLoader()
		);
        mPurchasable = in.readParcelable(
            PurchasableImpl.class.getClassLoader()
        );
	}

	/**
	 * The base class reads jsonObject first. Each unit then reads its own properties from the
	 * same jsonObject through RESP_MAPPER. Genre is the exception and is built by GenreFactory
	 * instead of the mapper.
	 */
	public ItvProgramObject(final ItvJSONParser<?> parser, final JSONObject jsonObject) {
		// Java requires the base class to run first, so its parsing of jsonObject is finished
		// before any unit reads the same object.
		super(parser, jsonObject);
		
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
		mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, jsonObject);
		mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, jsonObject);
		// Genre does not go through RESP_MAPPER; GenreFactory builds the unit straight from the
		// parser and JSON.
		mGenre = GenreFactory.newUnit(parser, jsonObject);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, jsonObject);
	}

	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.DETAILS;
	}

	@Override
	public ExternalSourceType getExternalSourceType() {
		return ExternalSourceType.BACKOFFICE;
	}

	@Override
	public boolean isTechnicallyPlayable() {
		// If the program has not ended yet and a channel is known, the channel decides
		// playability; otherwise the common info unit does. For example, with the end time one
		// hour ahead and a channel present, the channel's answer is returned; once the end time
		// has passed, or when getChannel gives null, the common info unit decides.
		TvChannel channel = getChannel();
		if (getEndDateTime() > System.currentTimeMillis() && channel != null) {
			return channel.isTechnicallyPlayable();
		} else {
			return getCommonInfoUnit().isTechnicallyPlayable();
		}
	}
	
    @Override
    public long getStartDateTime() {
    	// The start, duration and end values come only from the TV program unit, so replacing that
    	// unit with setTvProgramUnit changes what these return.
    	return mTvProgram.getStartDateTime();
    }
    
    @Override
    public int getDuration() {
    	return mTvProgram.getDuration();
    }
    
    @Override
    public long getEndDateTime() {
    	return mTvProgram.getEndDateTime();
    }

	@Override
	public TvProgramUnit getTvProgramUnit() {
		return mTvProgram;
	}

	@Override
	public void setTvProgramUnit(TvProgramUnit instance) {
		mTvProgram = instance;
	}

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit instance) {
		mCommonInfo = instance;
	}

	@Override
	public EpisodicUnit getEpisodicUnit() {
		return mEpisodic;
	}

	@Override
	public void setEpisodicUnit(final EpisodicUnit instance) {
		mEpisodic = instance;
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit instance) {
		mParental = instance;
	}
	
	@Override
	protected String getUniqueId() {
		// The program URI serves as the unique id, so two objects with the same URI have the same
		// id.
		return getUri();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here is the contract the Parcel constructor reads back; if a unit is
		// added, it must go at the same position in both places. A null unit, such as mPurchasable
		// from the no-arg constructor, is written as null and read back as null.
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mEpisodic, flags);
		dest.writeParcelable(mTvProgram, flags);
		dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
	}
	
	/**
	 * Android's Parcelable mechanism uses this creator to rebuild objects through the Parcel
	 * constructor and to allocate typed arrays.
	 */
	public static final Creator<ItvProgramObject> CREATOR
			= new Creator<ItvProgramObject>() {
		@Override
		public ItvProgramObject createFromParcel(Parcel in) {
			return new ItvProgramObject(in);
		}

		@Override
		public ItvProgramObject[] newArray(int size) {
			return new ItvProgramObject[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public GenreUnit getGenreUnit() {
		return mGenre;
	}

	@Override
	public void setGenreUnit(GenreUnit instance) {
		mGenre = instance;
	}

	@Override
	public String getYear() {
		// Year, air date and program id also come from the TV program unit, so they reflect the
		// values mapped from releasedYear, orgAirDate and programId.
		return mTvProgram.getYear();
	}

	@Override
	public String getOriginalAirDate() {
		return mTvProgram.getOriginalAirDate();
	}

	@Override
	public String getProgramId() {
		return mTvProgram.getProgramId();
	}

    @Override
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

	/**
	 * These flags and URIs go through getTvProgramUnit rather than the field directly, but the
	 * result is the same because the getter returns mTvProgram unchanged.
	 */
	@Override
	public boolean isRepeat() {
		return getTvProgramUnit().isRepeat();
	}

	@Override
	public boolean isEpisodic() {
		return getTvProgramUnit().isEpisodic();
	}

	@Override
	public String getSeasonUri() {
		return getTvProgramUnit().getSeasonUri();
	}

	/**
	 * The series URI comes from the seriesUri JSON key through the TV program unit, not through
	 * the episodic unit.
	 */
	@Override
	public String getSeriesUri() {
		return getTvProgramUnit().getSeriesUri();
	}
}
