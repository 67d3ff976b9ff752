/*
 * Parses three accounts from JSON and builds ListAccountsRecyclerAdapter with the second one as
 * the current account. It lays out a RecyclerView at a fixed 1080x1920 size inside a started
 * Activity, so all three rows exist as children. The first test reads each row's name, avatar
 * resource and selected state. The second sets both listeners, then clicks a row and an options
 * button. Because setUp lays the list out by hand, child index and adapter position match for
 * these three rows.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.itvfusion.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile chooser's rows: one per profile with its avatar and name, the profile last logged
 * in marked, and taps reported with the row's position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ItvFusionApp.class)
public class ListAccountsRecyclerAdapterTest {

    private List<UserAccountObject> accounts;
    private ListAccountsRecyclerAdapter adapter;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The third account's avatar id "unknown" matches no drawable, and it drives the
        // default-avatar case.
        accounts = UserAccountObject.parseFromJSONArray(new JSONArray(
                "[{\"accountId\": \"A1\", \"name\": \"Parents\", \"avatar\": \"1\", \"primary\": true},"
                        + " {\"accountId\": \"A2\", \"name\": \"Kids\", \"avatar\": \"3\"},"
                        + " {\"accountId\": \"A3\", \"name\": \"Guest\", \"avatar\": \"unknown\"}]"), true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // setTheme is called on the activity before setup() creates it, so it is created with the
        // login theme.
        controller.get().setTheme(R.style.CustomLoginActivityTheme);
        Activity activity = controller.setup().get();
        // accounts.get(1), "Kids", is passed as the current account; it is the same object that
        // sits in the list.
        adapter = new ListAccountsRecyclerAdapter(activity, accounts, accounts.get(1));
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // An exact measure and layout pass makes the RecyclerView bind its rows now; without it
        // the list would have no children to inspect.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void showsEachAccountWithItsAvatarAndMarksTheCurrentOne() {
        assertEquals(3, list.getChildCount());
        assertRow(0, "Parents", R.drawable.log_in_avatar_01, false);
        assertRow(1, "Kids", R.drawable.log_in_avatar_03, true);
        // an avatar id without a drawable shows the default avatar
        assertRow(2, "Guest", R.drawable.log_in_avatar_00, false);
    }

    @Test
    public void reportsTheTappedRowAndTheRowOfItsOptionsButton() {
        List<Integer> tapped = new ArrayList<>();
        List<Object> options = new ArrayList<>();
        adapter.setClickListener((view, position) -> tapped.add(position));
        // The options listener receives only the clicked view, so the row position is read from
        // the button's tag.
        adapter.setMoreClickListener(view -> options.add(view.getTag()));

        // The row at index 2 must report position 2, and the options button in row 1 must carry 1
        // as its tag.
        list.getChildAt(2).performClick();
        list.getChildAt(1).findViewById(R.id.account_more).performClick();

        assertEquals(List.of(2), tapped);
        assertEquals(List.of(1), options);
    }

    private void assertRow(int position, String name, int avatarRes, boolean marked) {
        View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.account_name)).getText().toString());
        Drawable avatar = ((ImageView) row.findViewById(R.id.account_avatar)).getDrawable();
        // Robolectric's shadow records the resource id a drawable was created from, and the avatar
        // is matched by that id.
        assertEquals(avatarRes, shadowOf(avatar).getCreatedFromResId());
        if (marked) {
            assertTrue(row.isSelected());
        } else {
            assertFalse(row.isSelected());
        }
    }
}
