package com.vallenex.android.interfaces;

/**
 * An item with a number, such as a season or an episode.
 */
public interface NumberedItem {

    NumberedItemUnit getNumberedItemUnit();

    void setNumberedItemUnit(NumberedItemUnit unit);

    int getNumber();

    /**
     * The prefix followed by the number, zero-padded to digits places when asZeroPadded is set:
     * ("E", 2, true) gives "E03" for episode 3, ("Season ", 2, false) gives "Season 3".
     */
    String getNumberAsString(String prefix, int digits, boolean asZeroPadded);

    /**
     * The number zero-padded to digits places after the prefix.
     */
    default String getNumberAsString(String prefix, int digits) {
        return getNumberAsString(prefix, digits, true);
    }
}
