/*
 * Backs the avatar chooser grid. The avatar id list given at construction fixes the cells and
 * their order, and getView turns each id into an ImageView drawn from LoginUtils.AVATARS. The id
 * held in selectedAvatar decides which cell gets the highlight. setSelectedAvatar does not notify
 * the adapter, so the mark moves only when cells are bound again.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.LoginUtils;

import java.util.List;

/**
 * The avatar grid: one cell per avatar id of LoginUtils.AVATARS, the chosen one marked.
 */
public class AvatarsAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> avatars;
    private String selectedAvatar = "";

    public AvatarsAdapter(Context context, List<String> avatars) {
        this.context = context;
        this.avatars = avatars;
    }

    /**
     * The chosen avatar id; "" when none is chosen.
     */
    public String getSelectedAvatar() {
        return selectedAvatar;
    }

    public void setSelectedAvatar(String selectedAvatar) {
        // Null is stored as "", so the getter and the equals check in getView never see null.
        this.selectedAvatar = selectedAvatar == null ? "" : selectedAvatar;
    }

    @Override
    public int getCount() {
        return avatars.size();
    }

    @Override
    public String getItem(int position) {
        return avatars.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            // Size and padding are read only for a new cell; the padding is half of spacing3, and
            // recycled cells keep what they were given.
            int size = context.getResources().getDimensionPixelSize(R.dimen.avatar_choose_width_height);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.spacing3) / 2;
            cell = new ImageView(context);
            cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
            cell.setPadding(padding, padding, padding, padding);
        }
        String avatar = getItem(position);
        // The map's Integer is unboxed here, so an id missing from LoginUtils.AVATARS throws
        // NullPointerException.
        cell.setImageResource(LoginUtils.AVATARS.get(avatar));
        boolean selected = avatar.equals(selectedAvatar);
        // Resource 0 clears the background, so a reused cell that was marked before loses its
        // highlight.
        cell.setBackgroundResource(selected ? R.drawable.avatar_selected_background : 0);
        cell.setSelected(selected);
        return cell;
    }
}
