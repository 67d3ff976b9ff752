/*
 * Answers the third-party provider id from the TvnProviderUnit, which must be set before
 * getTvnProviderId is called.
 */
package com.vallenex.android.interfaces;

/**
 * Content of a third-party provider.
 */
public interface TvnProvider {

    TvnProviderUnit getTvnProviderUnit();

    void setTvnProviderUnit(TvnProviderUnit unit);

    default String getTvnProviderId() {
        return getTvnProviderUnit().getTvnProviderId();
    }
}
