package com.vallenex.itvfusion.tv.yourtv.shared;

import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.itvfusion.tv.yourtv.R;

/**
 * An activity of the TV program: its screens lie over the image of the item in focus
 * (R.id.tv_background in its layout).
 */
public abstract class BaseTvActivity extends FragmentActivity {

    private CommonInfo backgroundItem;

    /**
     * Shows the item's image behind the screens once it is loaded; an item without one clears
     * the background.
     */
    protected void showBackground(final CommonInfo item) {
        backgroundItem = item;
        final ImageView background = findViewById(R.id.tv_background);
        UIUtils.makeImagePromise(item, ImageUsage.BROWSE, background.getWidth(), background.getHeight(), false, null, null, false)
                .subscribe(new Promise.UICallback<ImagePromise.Result>(this) {
                    @Override
                    protected void onArrival(ImagePromise.Result image) {
                        if (backgroundItem == item) {
                            background.setImageBitmap(image.bitmap);
                        }
                    }

                    @Override
                    protected void onError(Exception e) {
                        if (backgroundItem == item) {
                            clearBackground();
                        }
                    }
                });
    }

    /**
     * Removes the image behind the screens.
     */
    public void clearBackground() {
        backgroundItem = null;
        ((ImageView) findViewById(R.id.tv_background)).setImageDrawable(null);
    }
}
