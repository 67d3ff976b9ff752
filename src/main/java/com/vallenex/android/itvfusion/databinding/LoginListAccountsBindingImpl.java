/*
 * Binds a layout whose root is a NestedScrollView and whose LinearLayoutCompat holds the included
 * switch_user_buttons layout. The constructor maps the inflated tree into a seven-slot array and
 * hands the named views to the base class. It registers the included binding as a contained
 * binding, so invalidation, pending-state checks and the lifecycle owner all pass through to it.
 * The layout declares no variables, so a rebind only clears the dirty flags and runs the included
 * binding.
 */
package com.vallenex.android.itvfusion.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class LoginListAccountsBindingImpl extends LoginListAccountsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Seven slots: 0 is the scroll view, 1 the accounts layout, 4 the included binding, and 2,
        // 3, 5 and 6 the views with ids; the include is registered under parent index 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(1, 
            new String[] {"switch_user_buttons"},
            new int[] {4},
            new int[] {com.vallenex.android.itvfusion.R.layout.switch_user_buttons});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.login_itv_logo, 2);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.login_device_id, 3);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.tv_choose_acc, 5);
        sViewsWithIds.put(com.vallenex.android.itvfusion.R.id.list_accounts, 6);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView rootScrollView;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat accountsLayout;

    public LoginListAccountsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills the seven-slot array that the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private LoginListAccountsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves observer slot 0 for the included binding, which
        // onFieldChange routes to onChangeIncludeButtons.
        super(bindingComponent, root, 1
            , (com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBinding) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.view.View) bindings[3]
            , (android.view.View) bindings[2]
            , (android.widget.TextView) bindings[5]
            );
        setContainedBinding(this.includeButtons);
        this.rootScrollView = (androidx.core.widget.NestedScrollView) bindings[0];
        // Clears the binding tag that marked this view during mapping.
        this.rootScrollView.setTag(null);
        this.accountsLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        this.accountsLayout.setTag(null);
        // Stores this binding on the root view so DataBindingUtil can find it later from that
        // view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 (0x2) requests a full rebind; assigning rather than OR-ing drops flag 0,
                // since the full rebind covers it.
                mDirtyFlags = 0x2L;
        }
        // The included binding must be invalidated separately; the parent's flags do not reach it.
        includeButtons.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work inside the included layout counts as pending for this binding too.
        if (includeButtons.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Gives the included layout the same owner, so its observers follow the same lifecycle.
        includeButtons.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeIncludeButtons((com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeIncludeButtons(com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBinding IncludeButtons, int fieldId) {
        switch (fieldId) {
            // Field id 0 means the whole included binding changed; setting flag 0 and returning
            // true schedules a rebind.
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the work, so a change that arrives during the pass marks
            // the binding dirty again.
            mDirtyFlags = 0;
        }
        // Runs the included binding's pending bindings in the same pass.
        executeBindingsOn(includeButtons);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts every id and stores nothing, because the layout declares no variables.
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): includeButtons
        flag 1 (0x2L): null
    flag mapping end*/
}
