package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvObjectType;

/**
 * An object with a parental rating; it is itself a ParentallyRestrictedUnit whose answers come
 * from the object's unit, so a parental check takes the object or its unit alike.
 */
public interface ParentalyRestricted extends ParentallyRestrictedUnit {

    ParentallyRestrictedUnit getParentallyRestrictedUnit();

    void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit);

    @Override
    default ItvObjectType getType() {
        return getParentallyRestrictedUnit().getType();
    }

    @Override
    default int getAdult() {
        return getParentallyRestrictedUnit().getAdult();
    }

    @Override
    default String getRating() {
        return getParentallyRestrictedUnit().getRating();
    }

    @Override
    default boolean isRestricted() {
        return getParentallyRestrictedUnit().isRestricted();
    }
}
