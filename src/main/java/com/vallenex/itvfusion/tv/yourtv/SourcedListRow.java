package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;

import java.util.List;

/**
 * A row whose items come from one source (a category's pages) and are replaced as it delivers.
 */
public class SourcedListRow extends ListRow {

    public SourcedListRow(long id, HeaderItem header, CustomObjectAdapter adapter) {
        super(id, header, adapter);
    }

    public SourcedListRow(HeaderItem header, CustomObjectAdapter adapter) {
        super(header, adapter);
    }

    public CustomObjectAdapter getCustomObjectAdapter() {
        return (CustomObjectAdapter) getAdapter();
    }

    public int indexOf(Object item) {
        return getCustomObjectAdapter().indexOf(item);
    }

    public void replaceAll(List<Object> items) {
        getCustomObjectAdapter().replaceAll(items);
    }
}
