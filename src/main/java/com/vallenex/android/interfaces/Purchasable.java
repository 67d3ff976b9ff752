package com.vallenex.android.interfaces;

/**
 * A content object that may have to be bought. The defaults answer from its PurchasableUnit.
 */
public interface Purchasable extends CommonInfo {

    PurchasableUnit getPurchasableUnit();

    void setPurchasableUnit(PurchasableUnit unit);

    default String getPlayableId() {
        return getPurchasableUnit().getPlayableId();
    }

    default boolean isPurchased() {
        return getPurchasableUnit().isPurchased();
    }

    default boolean isFree() {
        return getPurchasableUnit().isFree();
    }
}
