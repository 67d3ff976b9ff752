package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.SyncAdapter;

import org.json.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parental rules of the signed-in profile: content rated above the profile's level is
 * restricted. Adult content counts as rated ADULT_LEVEL at least. While parental control is
 * locked restricted content is not allowed; the account's PIN, checked by the server, unlocks it.
 * Disabled parental control restricts nothing and never locks.
 */
public class ParentalControlManager {

    private static final String TAG = "ParentalControlManager";

    public static final int ADULT_LEVEL = 18;

    private final ItvEdgeManager mEdge;
    private final int mMaxLevel;
    private final boolean mDisabled;
    private final int mUnlockTimeout;
    private volatile boolean mLocked = true;

    /**
     * maxLevel is the highest rating level the profile may watch; unlockTimeout is in seconds
     * (0 for no automatic relock). It starts locked.
     */
    public ParentalControlManager(final ItvEdgeManager edge, final int maxLevel, final boolean disabled, final int unlockTimeout) {
        mEdge = edge;
        mMaxLevel = maxLevel;
        mDisabled = disabled;
        mUnlockTimeout = unlockTimeout;
    }

    /**
     * The parental rules of the logged-in account, from the server (blocking).
     */
    public static ParentalControlManager load(final ItvEdgeManager edge) throws EdgeCommException, IOException {
        JSONObject settings = edge.getParentalSettings();
        return new ParentalControlManager(edge, settings.optInt("level", ADULT_LEVEL), !settings.optBoolean("enabled", true),
                settings.optInt("unlockTimeout"));
    }

    public boolean isRestricted(final AssetParentalData data, final int adult) {
        if (mDisabled) {
            return false;
        }
        int level = adult == 1 ? Math.max(ADULT_LEVEL, data.level) : data.level;
        return level > mMaxLevel;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public boolean isLocked() {
        return !mDisabled && mLocked;
    }

    public void lock() {
        mLocked = true;
    }

    /**
     * Unlocks when the server takes {@code pin} as the account's PIN; waits for the server's
     * answer. A wrong PIN, or no answer, leaves the lock as it was and gives false.
     */
    public boolean unlock(final String pin) {
        try {
            if (SyncAdapter.valueOrCause(mEdge.promiseCheckParentalPin(pin))) {
                mLocked = false;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            ItvLog.w(TAG, "PIN not checked", e);
        }
        return false;
    }

    /**
     * Seconds after an unlock until parental control locks again; 0 or less for never.
     */
    public int getUnlockTimeout() {
        return mUnlockTimeout;
    }

    /**
     * What the current lock state allows for {@code item}.
     */
    public Permissions getPermissions(final ParentallyRestrictedUnit item) {
        return new Permissions(!isLocked() || !item.isRestricted());
    }

    /**
     * Whether an item may be watched now.
     */
    public static class Permissions {
        private final boolean allowed;

        Permissions(final boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    /**
     * A content object's rating: the text shown to the user and the level in it.
     */
    public static class AssetParentalData {
        private static final Pattern NUMBER = Pattern.compile("\\d+");

        public final String rating;
        public final int level;

        private AssetParentalData(final String rating, final int level) {
            this.rating = rating;
            this.level = level;
        }

        /**
         * The level is the first number in the rating: "12" and "TV-14" give 12 and 14; a
         * rating without a number has level 0.
         */
        public static AssetParentalData parse(final String rating) {
            int level = 0;
            if (rating != null) {
                Matcher number = NUMBER.matcher(rating);
                if (number.find()) {
                    try {
                        level = Integer.parseInt(number.group());
                    } catch (NumberFormatException e) {
                        level = Integer.MAX_VALUE;
                    }
                }
            }
            return new AssetParentalData(rating, level);
        }
    }
}
