package com.vallenex.itvfusion.tv.yourtv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * Takes a search, or an item to show, from outside the running screens (e.g. a voice search)
 * to SingleActivity.
 */
public class SearchResultResolveActivity extends Activity {

    private static final String EXTRA_QUERY = "query";
    private static final String EXTRA_TYPE = "query_type";

    /**
     * Opens the search for {@code text}, of items of the type (GENERIC for all).
     */
    public static void startSearch(Context context, String text, ItvObjectType type) {
        Intent intent = new Intent(context, SearchResultResolveActivity.class);
        intent.putExtra(EXTRA_QUERY, text);
        intent.putExtra(EXTRA_TYPE, type.name());
        start(context, intent);
    }

    /**
     * Shows the details of {@code item}; {@code fromSearch} when search found it.
     */
    public static void startPresentDetails(Context context, CommonInfo item, boolean fromSearch) {
        Intent intent = new Intent(context, SearchResultResolveActivity.class);
        intent.setData(Uri.parse(item.getUri()));
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getData() != null) {
            Intent details = new Intent(this, SingleActivity.class);
            details.setAction(Intent.ACTION_VIEW);
            details.setData(intent.getData());
            startActivity(details);
        } else {
            TvUtils.startSearch(this, intent.getStringExtra(EXTRA_QUERY), intent.getStringExtra(EXTRA_TYPE));
        }
        finish();
    }
}
