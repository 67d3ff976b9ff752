package com.vallenex.android.backoffice.vod;

/**
 * A filter of an on-demand category, e.g. a genre: its id ("genre:Drama", a field of the items
 * and the value it must have), its name and how many items it leaves.
 */
public class VodFilterItem {

    private final String id;
    private final String name;
    private final int count;

    public VodFilterItem(String id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
