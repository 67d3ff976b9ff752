/*
 * Concrete binding for fragment_choose_avatar. It resolves the layout's four binding slots, ties
 * the included switch_user_buttons binding to its own lifecycle and rebind cycle, and tracks
 * pending work in mDirtyFlags under a lock on this. The layout declares no variables of its own,
 * so executeBindings only clears the flags and runs the included binding.
 */
package com.vallenex.android.itvfusion.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.vallenex.android.itvfusion.BR;
import com.vallenex.android.itvfusion.R;

public class FragmentChooseAvatarBindingImpl extends FragmentChooseAvatarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Four slots: 0 is the root ScrollView, 1 the LinearLayoutCompat that holds the include, 2
        // the included button binding and 3 the avatar grid found by ID.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(1, 
            new String[] {"switch_user_buttons"},
            new int[] {2},
            new int[] {R.layout.switch_user_buttons});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.gv_avatars, 3);
    }
    // views
    @NonNull
    private final ScrollView mboundView0;
    @NonNull
    private final LinearLayoutCompat mboundView1;

    public FragmentChooseAvatarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentChooseAvatarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves field 0 for includeButtons, which setContainedBinding
        // then registers so that its changes arrive in onFieldChange.
        super(bindingComponent, root, 1
            , (android.widget.GridView) bindings[3]
            , (com.vallenex.android.itvfusion.databinding.SwitchUserButtonsBinding) bindings[2]
            );
        setContainedBinding(this.includeButtons);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        // The root's layout tag has already served to choose this class, so it is cleared, and
        // setRootTag then records this binding on the root.
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x2, which lies outside the documented flag 0, so hasPendingBindings
                // reports true until the next executeBindings; the include is invalidated as well.
                mDirtyFlags = 0x2L;
        }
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
        if (includeButtons.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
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
        // Only a change to the include as a whole (BR._all) marks flag 0 and asks for a rebind;
        // other field IDs are ignored.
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
            mDirtyFlags = 0;
        }
        executeBindingsOn(includeButtons);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variables exist here, so every ID is accepted and nothing is stored.
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): includeButtons
    flag mapping end*/
}
