/*
 * Holds a bare TextView as a RecyclerView row and exposes that same view through a getter, with no
 * inflation or view lookups.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters.holders.stripe;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class NoResultViewHolder extends RecyclerView.ViewHolder {

    TextView textView;

    public NoResultViewHolder(@NonNull TextView itemView) {
        super(itemView);
        this.textView = itemView;
    }

    public TextView getTextView() {
        return textView;
    }
}
