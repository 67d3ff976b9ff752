package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvObjectType;

/**
 * An object with a parental rating. The defaults answer from its ParentallyRestrictedUnit.
 */
public interface ParentalyRestricted {

    ParentallyRestrictedUnit getParentallyRestrictedUnit();

    void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit);

    default ItvObjectType getType() {
        return getParentallyRestrictedUnit().getType();
    }

    default int getAdult() {
        return getParentallyRestrictedUnit().getAdult();
    }

    default String getRating() {
        return getParentallyRestrictedUnit().getRating();
    }

    default boolean isRestricted() {
        return getParentallyRestrictedUnit().isRestricted();
    }
}
