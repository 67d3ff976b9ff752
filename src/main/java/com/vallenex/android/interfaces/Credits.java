package com.vallenex.android.interfaces;

/**
 * Cast and director. An object without credits has a null unit and answers "".
 */
public interface Credits {

    CreditsUnit getCreditsUnit();

    void setCreditsUnit(CreditsUnit unit);

    default String getCast() {
        return getCreditsUnit() != null ? getCreditsUnit().getCast() : "";
    }

    default String getDirector() {
        return getCreditsUnit() != null ? getCreditsUnit().getDirector() : "";
    }
}
