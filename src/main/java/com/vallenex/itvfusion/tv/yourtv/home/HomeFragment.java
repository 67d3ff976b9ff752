/*
 * Sets up the Leanback browse screen that hosts the guide. onCreate styles the screen and
 * registers a factory that turns a PageRow header into an EpgFragment. It fills the header list
 * with the single guide section and forwards header slide transitions to a main fragment that
 * implements HeaderFragmentListener. showSection later selects a section by header id and slides
 * the headers away, and openContent is a static entry point that launches SingleActivity with a
 * content path.
 */
package com.vallenex.itvfusion.tv.yourtv.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PageRow;

import com.vallenex.itvfusion.tv.yourtv.ActionListener;
import com.vallenex.itvfusion.tv.yourtv.R;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.tv.EpgFragment;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

/**
 * The home screen: the sections of the program as headers, each shown as the main fragment
 * beside them (the guide, EpgFragment), and the search orb.
 */
public class HomeFragment extends BrowseSupportFragment {

    /** The header id of the guide. */
    public static final long SECTION_GUIDE = 1;

    /**
     * Opens SingleActivity on the content path ("content/livetv", "content/home",
     * "content/vod", "content/recordings").
     */
    public static void openContent(Context context, String content) {
        Intent intent = new Intent(context, SingleActivity.class);
        // The path travels as the Intent's data with ACTION_VIEW, and a context that is not an
        // Activity also needs FLAG_ACTIVITY_NEW_TASK to start it.
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(content));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBrandColor(ContextCompat.getColor(requireContext(), R.color.tv_epg_channel_background));
        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.search_normal));
        // Every PageRow gets a new EpgFragment, whatever its header. The activity is cast to
        // ActionListener, so it must implement that interface.
        getMainFragmentRegistry().registerFragment(PageRow.class, new FragmentFactory<Fragment>() {
            @Override
            public Fragment createFragment(Object row) {
                return EpgFragment.newInstance((ActionListener) getActivity());
            }
        });
        ArrayObjectAdapter sections = new ArrayObjectAdapter(new ListRowPresenter());
        sections.add(new PageRow(new HeaderItem(SECTION_GUIDE, getString(R.string.tv_guide))));
        setAdapter(sections);
        setOnSearchClickedListener(view -> TvUtils.startSearch(getActivity()));
        setBrowseTransitionListener(new BrowseTransitionListener() {
            @Override
            public void onHeadersTransitionStart(boolean withHeaders) {
                Fragment main = getMainFragment();
                // withHeaders is true while the headers slide in, so it is negated to give the
                // listener's isHidden.
                if (main instanceof HeaderFragmentListener) {
                    ((HeaderFragmentListener) main).onHeaderFragmentTransitionStart(!withHeaders);
                }
            }
        });
    }

    /**
     * Shows the section with the header id, its headers hidden; false when there is none.
     */
    public boolean showSection(long sectionId) {
        ObjectAdapter sections = getAdapter();
        // Each row is cast to PageRow, so the adapter must hold only PageRows, as onCreate puts
        // there. For example, showSection(SECTION_GUIDE) selects position 0 and returns true,
        // while an unknown id falls through to false.
        for (int i = 0; i < sections.size(); i++) {
            if (((PageRow) sections.get(i)).getId() == sectionId) {
                setSelectedPosition(i);
                // The slide-out starts only while the headers are showing; when they are already
                // hidden, the selection alone is enough.
                if (isShowingHeaders()) {
                    startHeadersTransition(false);
                }
                return true;
            }
        }
        return false;
    }
}
