/*
 * Keeps the items of a leanback row in a list and tells the row exactly which positions were
 * inserted, removed or changed, so only those get rebound. add, remove and clear each change the
 * list first and then report one range. replaceAll compares the old and new lists position by
 * position with equals, reports each changed position, and then reports the leftover tail as
 * inserted or removed. The presenter or presenter selector given to the constructor decides how
 * each item is drawn.
 */
package com.vallenex.itvfusion.tv.yourtv;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter for leanback rows whose items can be replaced all at once.
 */
public class CustomObjectAdapter extends ObjectAdapter {

    /**
     * The only store of items. Every mutation below changes it before notifying, so an observer
     * that calls size() or get() during a notification already sees the new contents.
     */
    private final List<Object> items = new ArrayList<>();

    public CustomObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    public CustomObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public void add(Object item) {
        items.add(item);
        // The new item is always last, at index size - 1. For example, a list of 3 grows to 4 and
        // the insert is reported at position 3.
        notifyItemRangeInserted(items.size() - 1, 1);
    }

    public boolean remove(Object item) {
        // indexOf goes by equals, so only the first equal item is removed. When nothing matches,
        // the method returns false and sends no notification.
        int position = items.indexOf(item);
        if (position < 0) {
            return false;
        }
        items.remove(position);
        notifyItemRangeRemoved(position, 1);
        return true;
    }

    public void clear() {
        // The size is read before clearing, since it is 0 afterwards. An empty list sends no
        // notification.
        int size = items.size();
        items.clear();
        if (size > 0) {
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Replaces the items; only the positions whose item changed are rebound.
     */
    public void replaceAll(List<?> newItems) {
        replaceAll(newItems, false);
    }

    /**
     * Replaces the items; with {@code rebindAll} every position is rebound, also where the item
     * stayed the same.
     */
    public void replaceAll(List<?> newItems, boolean rebindAll) {
        // The old contents are copied before the list is cleared, because the comparison below
        // needs them.
        List<Object> old = new ArrayList<>(items);
        items.clear();
        items.addAll(newItems);
        if (rebindAll) {
            notifyChanged();
            return;
        }
        int common = Math.min(old.size(), items.size());
        for (int i = 0; i < common; i++) {
            // For example, old [a,b,c] and new [a,x] give common = 2. Position 1 is reported as
            // changed, and then the range (2,1) is reported as removed.
            if (!old.get(i).equals(items.get(i))) {
                notifyItemRangeChanged(i, 1);
            }
        }
        // Because common is the smaller size, at most one of these two branches applies.
        if (items.size() > common) {
            notifyItemRangeInserted(common, items.size() - common);
        } else if (old.size() > common) {
            notifyItemRangeRemoved(common, old.size() - common);
        }
    }
}
