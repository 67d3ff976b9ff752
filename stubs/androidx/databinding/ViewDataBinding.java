/*
 * A stand-in for the AndroidX data-binding runtime (androidx.databinding:databinding-runtime),
 * which is not served at any version: only the members this project's binding classes call.
 * Views are found as the real runtime finds them in a layout the data-binding compiler processed:
 * the root by its tag "layout/NAME_0", other views by a tag "binding_N" or by their id, and an
 * included data-binding layout by the "layout/NAME_0" tag of its root.
 */
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;

public abstract class ViewDataBinding {

    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout";
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final View mRoot;
    private ViewDataBinding mContainingBinding;
    private LifecycleOwner mLifecycleOwner;
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /**
     * {@code localFieldCount} is the number of observable fields the binding watches; none of this
     * project's layouts has one that changes, so nothing is observed. This project's layouts use
     * no binding adapters, so the component is not kept.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    /**
     * The outermost view of the layout.
     */
    public View getRoot() {
        return mRoot;
    }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * The owner whose lifecycle the binding's observers follow (this project's layouts have none).
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        mLifecycleOwner = lifecycleOwner;
    }

    /**
     * Runs the pending bindings now; an included binding runs with the binding that contains it.
     */
    public void executePendingBindings() {
        if (mContainingBinding == null) {
            executeBindingsInternal();
        } else {
            mContainingBinding.executePendingBindings();
        }
    }

    private void executeBindingsInternal() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        executeBindings();
        mIsExecutingPendingBindings = false;
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executeBindingsInternal();
    }

    /**
     * Schedules the pending bindings on the UI thread (once, however often it is asked).
     */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        UI_HANDLER.post(mRebindRunnable);
    }

    protected void setContainedBinding(ViewDataBinding included) {
        if (included != null) {
            included.mContainingBinding = this;
        }
    }

    /**
     * Marks the root as bound by this binding (its layout tag was cleared by the binding).
     */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                                   boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * The views of the layout under {@code root} by binding index: the root at 0 (from its layout
     * tag), views tagged "binding_N" at N, views with an id at the index {@code viewsWithIds}
     * gives, and at the indexes {@code includes} gives, the bindings of the included layouts.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(DataBindingComponent bindingComponent, View view, Object[] bindings,
                                    IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        Object objTag = view.getTag();
        String tag = objTag instanceof String ? (String) objTag : null;
        int indexInIncludes = -1;
        boolean isBound = false;
        if (isRoot && tag != null && tag.startsWith(LAYOUT_TAG_PREFIX)) {
            int index = parseTagInt(tag, tag.lastIndexOf('_') + 1);
            if (bindings[index] == null) {
                bindings[index] = view;
            }
            indexInIncludes = includes == null ? -1 : index;
            isBound = true;
        } else if (tag != null && tag.startsWith(BINDING_TAG_PREFIX)) {
            int index = parseTagInt(tag, BINDING_TAG_PREFIX.length());
            if (bindings[index] == null) {
                bindings[index] = view;
            }
            indexInIncludes = includes == null ? -1 : index;
            isBound = true;
        }
        if (!isBound && viewsWithIds != null && view.getId() != View.NO_ID) {
            int index = viewsWithIds.get(view.getId(), -1);
            if (index >= 0 && bindings[index] == null) {
                bindings[index] = view;
            }
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            boolean isInclude = false;
            if (indexInIncludes >= 0 && child.getTag() instanceof String) {
                String childTag = (String) child.getTag();
                if (childTag.startsWith(LAYOUT_TAG_PREFIX) && childTag.endsWith("_0") && childTag.indexOf('/') > 0) {
                    String layoutName = childTag.substring(childTag.indexOf('/') + 1, childTag.length() - 2);
                    int includeIndex = findIncludeIndex(layoutName, includes.layouts[indexInIncludes]);
                    if (includeIndex >= 0) {
                        int index = includes.indexes[indexInIncludes][includeIndex];
                        int layoutId = includes.layoutIds[indexInIncludes][includeIndex];
                        bindings[index] = DataBindingUtil.bind(bindingComponent, child, layoutId);
                        isInclude = true;
                    }
                }
            }
            if (!isInclude) {
                mapBindings(bindingComponent, child, bindings, includes, viewsWithIds, false);
            }
        }
    }

    private static int findIncludeIndex(String layoutName, String[] layouts) {
        if (layouts != null) {
            for (int i = 0; i < layouts.length; i++) {
                if (layoutName.equals(layouts[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int parseTagInt(String tag, int start) {
        return Integer.parseInt(tag.substring(start));
    }

    /**
     * The data-binding layouts included in this one: for the view at a binding index, the names of
     * the layouts it includes, the binding indexes their bindings take and their layout ids.
     */
    protected static class IncludedLayouts {
        public final String[][] layouts;
        public final int[][] indexes;
        public final int[][] layoutIds;

        public IncludedLayouts(int bindingCount) {
            layouts = new String[bindingCount][];
            indexes = new int[bindingCount][];
            layoutIds = new int[bindingCount][];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            this.layouts[index] = layouts;
            this.indexes[index] = indexes;
            this.layoutIds[index] = layoutIds;
        }
    }
}
