package com.vallenex.android.backoffice.vod;

import java.util.List;

/**
 * The filters offered together, e.g. the genres; the id Long.MIN_VALUE marks the group of the
 * filters applied.
 */
public class VodFilterGroup {

    private final long id;
    private final List<VodFilterItem> filters;

    public VodFilterGroup(long id, List<VodFilterItem> filters) {
        this.id = id;
        this.filters = filters;
    }

    public long getId() {
        return id;
    }

    public List<VodFilterItem> getFilters() {
        return filters;
    }
}
