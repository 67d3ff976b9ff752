/*
 * Concrete binding for fragment_username. It places the title, the username input layout and
 * field, the avatar container and the avatar image, plus the included switch_user_buttons binding,
 * into the superclass fields. The layout has no variables, so the work here is keeping the include
 * in step. Invalidation, pending checks, the lifecycle owner and execution all pass through to
 * includeButtons, and this binding's own pending state sits in mDirtyFlags.
 */
package com.vallenex.android.itvfusion.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.vallenex.android.itvfusion.BR;
import com.vallenex.android.itvfusion.R;

public class FragmentUsernameBindingImpl extends FragmentUsernameBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Seven slots: 0 is the root LinearLayoutCompat, which directly holds the include at slot
        // 1, and slots 2 to 6 hold the five views found by ID.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0, 
            new String[] {"switch_user_buttons"},
            new int[] {1},
            new int[] {R.layout.switch_user_buttons});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tv_title, 2);
        sViewsWithIds.put(R.id.til_username, 3);
        sViewsWithIds.put(R.id.et_username, 4);
        sViewsWithIds.put(R.id.ll_avatar, 5);
        sViewsWithIds.put(R.id.avatar, 6);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView0;

    public FragmentUsernameBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentUsernameBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the order 6, 4, 1, 5, 3, 2, so renumbering sViewsWithIds needs
        // matching changes to these indexes and casts.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[6]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBinding) bindings[1]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[5]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        setContainedBinding(this.includeButtons);
        this.mboundView0 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 replaces the all-ones starting value, and any non-zero value keeps the
                // binding pending until executeBindings clears it.
                mDirtyFlags = 0x2L;
        }
        includeButtons.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The binding is pending if it has dirty bits of its own or if the include still has
        // bindings left to execute.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (includeButtons.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The owner is forwarded so that the include shares this binding's lifecycle owner.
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
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the include runs, so a change raised during
            // execution sets a fresh bit instead of being lost.
            mDirtyFlags = 0;
        }
        executeBindingsOn(includeButtons);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Accepts and ignores every variable ID, since this layout declares none.
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): includeButtons
    flag mapping end*/
}
