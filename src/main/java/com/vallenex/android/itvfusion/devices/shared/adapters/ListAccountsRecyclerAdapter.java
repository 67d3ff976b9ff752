/*
 * Binds the profile list to a RecyclerView. Each account row shows its avatar from
 * LoginUtils.AVATARS, falling back to a default picture when the id is unknown, and is marked when
 * it equals the current user. The two listeners are read from the adapter's fields at click time,
 * so they can be set or replaced after rows exist, and a tap while a listener is null does
 * nothing. The options button passes only its view, so its receiver reads the position from the
 * tag set at bind time.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.LoginUtils;

import java.util.List;

/**
 * The profiles of the profile chooser: avatar, name and an options button. The profile last
 * logged in is marked. A tap on a row goes to the click listener with the row's position; the
 * options button goes to the more-click listener with the position as the button's tag.
 */
public class ListAccountsRecyclerAdapter extends RecyclerView.Adapter<ListAccountsRecyclerAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private final List<UserAccountObject> accounts;
    private final UserAccountObject currentUser;
    private ItemClickListener clickListener;
    private View.OnClickListener moreClickListener;

    public ListAccountsRecyclerAdapter(Activity activity, List<UserAccountObject> accounts, UserAccountObject currentUser) {
        this.inflater = LayoutInflater.from(activity);
        this.accounts = accounts;
        this.currentUser = currentUser;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setMoreClickListener(View.OnClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_accounts_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserAccountObject account = accounts.get(position);
        Integer avatar = LoginUtils.AVATARS.get(account.getUrlUserAvatar());
        holder.avatar.setImageResource(avatar != null ? avatar : R.drawable.log_in_avatar_00);
        holder.name.setText(account.getName());
        // Which row is marked depends on how UserAccountObject defines equals.
        holder.itemView.setSelected(account.equals(currentUser));
        // This position is fixed at bind time, whereas a row tap reads getAdapterPosition at the
        // moment of the click.
        holder.more.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound and accounts.get is never reached.
        return accounts == null ? 0 : accounts.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final View more;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.account_avatar);
            name = itemView.findViewById(R.id.account_name);
            more = itemView.findViewById(R.id.account_more);
            // The listeners are attached once per holder, not at each bind; a reused holder keeps
            // them.
            itemView.setOnClickListener(view -> {
                if (clickListener != null) {
                    // This can be RecyclerView.NO_POSITION (-1) when the row is being removed, and
                    // it is passed on unchecked.
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            });
            more.setOnClickListener(view -> {
                if (moreClickListener != null) {
                    moreClickListener.onClick(view);
                }
            });
        }
    }
}
