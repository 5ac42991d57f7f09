/*
 * Robolectric tests for two custom views. The first test fixes the target grid width at 1200 px
 * and puts two RecyclerViews of fixed widths in a vertical layout. It attaches a
 * ColumnGridLayoutManager built for 3 columns and checks that the span count is chosen from the
 * width the grid actually gets. This holds whether the layout manager is attached before or after
 * layout, and after the view is removed and added again. The second test binds a
 * CustomCheckboxPreference through a PreferenceGroupAdapter and checks that binding lets the title
 * wrap and copies the title text and checked state into the row.
 */
package com.miletia.swordsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridAndPreferenceTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity, already
     * taken through create, start and resume.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The fixed width is the only input the span count is derived from; the 100 px height just
     * gives the view a non-empty size.
     */
    private RecyclerView addGrid(LinearLayout parent, int width) {
        RecyclerView view = new RecyclerView(activity);
        parent.addView(view, new LinearLayout.LayoutParams(width, 100));
        return view;
    }

    @Test
    public void theSpanCountFollowsTheTargetWidth() {
        // The target grid width is 1200 px at the test's density
        assertEquals(1200, DisplayUtils.getTargetGridWidth(activity));
        LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        RecyclerView narrow = addGrid(parent, 1080);
        RecyclerView wide = addGrid(parent, 2160);
        ColumnGridLayoutManager wideGrid = new ColumnGridLayoutManager(activity, 3);
        wide.setLayoutManager(wideGrid);
        // The 4000 px content width is wider than both grids, so each one is measured at exactly
        // the width it asked for.
        activity.setContentView(parent, new FrameLayout.LayoutParams(4000, 1000));
        // Layout is posted to the main looper, so nothing is measured and no span count is chosen
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Laid out after it was attached: 2160 / 5 = 432 comes nearest 1200 / 3 = 400
        assertEquals(5, wideGrid.getSpanCount());
        // Attached again, it starts once more from the configured 3 columns
        parent.removeView(wide);
        // Adding the view back requests a new layout, which only runs at the next idle.
        parent.addView(wide);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, wideGrid.getSpanCount());

        // Laid out already: 1080 / 3 = 360 beats 1080 / 4 = 270
        ColumnGridLayoutManager narrowGrid = new ColumnGridLayoutManager(activity, 3);
        // No idle is needed here, because the narrow grid was already measured at 1080 px by the
        // earlier layout pass.
        narrow.setLayoutManager(narrowGrid);
        assertEquals(3, narrowGrid.getSpanCount());
    }

    @Test
    public void theCheckboxPreferenceWrapsItsTitleAndShowsItsState() {
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.setChecked(true);
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);

        // The holder is created before binding, so the title's single-line state from the layout
        // can be checked first; type 0 is the view type of the only preference.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertTrue(title.isSingleLine());
        adapter.onBindViewHolder(holder, 0);

        // Only binding turns single-line off, so a long title can wrap.
        assertFalse(title.isSingleLine());
        assertEquals(preference.getTitle(), title.getText());
        assertTrue(((CheckBox) holder.findViewById(android.R.id.checkbox)).isChecked());
    }
}
