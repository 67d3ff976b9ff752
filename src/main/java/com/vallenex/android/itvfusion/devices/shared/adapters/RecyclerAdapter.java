package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of content items. The view type of an item is the layout its row is inflated from; each
 * row is bound through a {@link RecyclerVH}, which also loads the item's poster.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerAdapter.RecyclerVH> {

    private static final String TAG = "RecyclerAdapter";

    protected final Context context;
    /** The promises of the screen showing the list; rows deliver their images only while it lives. */
    protected final Promise.Holder hopes;

    protected RecyclerAdapter(Context context, Promise.Holder hopes) {
        this.context = context;
        this.hopes = hopes;
    }

    protected abstract T getItem(int position);

    protected abstract List<T> getData();

    /**
     * The holder of a row inflated from the layout {@code viewType}.
     */
    public abstract RecyclerVH createViewHolder(View itemView, int viewType);

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    public RecyclerVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return createViewHolder(itemView, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerVH holder, int position) {
        T item = getItem(position);
        holder.setTag((CommonInfo) item, position);
        try {
            holder.presentItem(item);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, "Row " + position + " not shown: " + e.getMessage());
        }
    }

    @Override
    public void onViewRecycled(RecyclerVH holder) {
        holder.recycle();
    }

    /**
     * Shows {@code items} instead of the current ones. Unless {@code contentVariable} (rows that
     * change with time, such as progress bars), an equal list changes nothing.
     */
    public void replaceAll(List<T> items, boolean contentVariable) {
        if (!contentVariable && items.equals(getData())) {
            return;
        }
        replaceAll(items);
    }

    public void replaceAll(List<T> items) {
        List<T> data = getData();
        if (items != data) {
            List<T> copy = new ArrayList<>(items);
            data.clear();
            data.addAll(copy);
        }
        notifyDataSetChanged();
    }

    /**
     * A row: binds one item and shows its poster, which is loaded after the row is shown.
     */
    public abstract class RecyclerVH<I> extends RecyclerView.ViewHolder {
        /** The item shown; null while the row is recycled. */
        protected CommonInfo item;
        /** The poster view, or null when the layout has none. */
        protected final ImageView poster;
        protected Promise<ImagePromise.Result> imagePromise;
        /** Text shown instead of a restricted item's title. */
        protected final String mRestricted;

        protected final Promise.Callback<ImagePromise.Result> imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile()) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                if (poster != null) {
                    if (result.bitmap != null) {
                        poster.setImageBitmap(result.bitmap);
                    } else if (result.drawable != null) {
                        poster.setImageDrawable(result.drawable);
                    }
                }
                onImage(result);
            }

            @Override
            protected void onError(Exception error) {
                onImage(null);
            }
        };

        protected RecyclerVH(View itemView) {
            this(itemView, 0);
        }

        protected RecyclerVH(View itemView, int posterId) {
            super(itemView);
            poster = posterId != 0 ? itemView.findViewById(posterId) : null;
            mRestricted = itemView.getContext().getString(R.string.restricted);
        }

        public abstract void presentItem(I item) throws InstantiationException;

        public void presentImage(CommonInfo item, ImageUsage usage) {
            presentImage(item, usage, null, null, false);
        }

        /**
         * Shows the item's placeholder in the poster, then asks for its image at the poster's
         * size; {@link #onImage} is told how it went (null when it failed).
         */
        public void presentImage(CommonInfo item, ImageUsage usage, String[] tagsMandatory, String[] tagsOptional, boolean stackOfPosters) {
            recycle();
            this.item = item;
            if (poster == null) {
                onImage(null);
                return;
            }
            ViewGroup.LayoutParams params = poster.getLayoutParams();
            int width = params != null && params.width > 0 ? params.width : poster.getWidth();
            int height = params != null && params.height > 0 ? params.height : poster.getHeight();
            poster.setImageDrawable(ItvSession.getInstance().getImageManager()
                    .getDefaultDrawable(item, usage, item.isRestricted(), width, height));
            if (item.isRestricted()) {
                onImage(null);
                return;
            }
            imagePromise = hopes.hold(UIUtils.makeImagePromise(item, usage, width, height, true,
                    tagsMandatory, tagsOptional, stackOfPosters));
            imagePromise.subscribeRecurring(imageCallback);
        }

        /**
         * Tags the row's view with its item and position, for click handling.
         */
        protected void setTag(CommonInfo item, int position) {
            itemView.setTag(item);
            itemView.setTag(R.id.index, position);
        }

        /**
         * Forgets the item and stops its image, so a late image never lands in a reused row.
         */
        protected void recycle() {
            if (imagePromise != null) {
                imagePromise.unsubscribe(imageCallback);
                hopes.remove(imagePromise);
                imagePromise = null;
            }
            item = null;
        }

        /**
         * The poster arrived ({@code result}), or none can be shown (null).
         */
        protected void onImage(ImagePromise.Result result) {
        }
    }
}
