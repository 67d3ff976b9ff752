/*
 * Concrete binding for switch_user_buttons. It maps a ten-slot array, with the root at 0 and nine
 * views with ids at 1 to 9, and passes those views to the base class. With no variables and no
 * observed fields, binding work only resets the dirty flag. A containing binding, such as the
 * accounts list, drives it through invalidateAll and executeBindingsOn.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class SwitchUserButtonsBindingImpl extends SwitchUserButtonsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The layout includes no other layouts, so mapBindings gets no include table.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.ll_button1, 1);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.icon, 2);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.tv_button1, 3);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.switch_user_button_manage_profile, 4);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.switch_user_button_manage_profile_icon, 5);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.switch_user_button_manage_profile_text, 6);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.button2, 7);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.ll_button3, 8);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.icon2, 9);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat rootLayout;

    public SwitchUserButtonsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Ten slots: the root plus the nine views with ids registered above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private SwitchUserButtonsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, because nothing is observed; onFieldChange therefore always returns
        // false.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[7]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[9]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[8]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        // Slot 0 is the root, which mapBindings finds by position rather than by id.
        this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Starts dirty, so the first frame runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0 is the only flag and stands for a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound, so clearing the flag is all that ends the pending state reported
            // by hasPendingBindings.
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts any id and stores nothing; the layout declares no variables.
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
