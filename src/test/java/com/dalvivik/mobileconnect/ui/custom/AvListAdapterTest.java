/*
 * One Robolectric test of MCFilesListAdapter, built with a null data list and then given entries
 * through setData. It checks the row count before and after, the title bound to a row, and that
 * getView reuses the view passed in for another row.
 */
package com.dalvivik.mobileconnect.ui.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The list adapters' base, as the files browser uses it: a null list, then rows bound to their items. */
@RunWith(RobolectricTestRunner.class)
public class AvListAdapterTest {
    @Test
    public void nullListIsEmptyThenRowsFollowTheirItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter is created with a null list; the list must then count zero rows and not
        // throw.
        MCFilesListAdapter adapter = new MCFilesListAdapter(activity, R.layout.mcf_list_item, null);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Measuring with unspecified bounds makes the ListView query the adapter while its data is
        // still null.
        list.measure(0, 0);
        assertEquals(0, list.getCount());

        adapter.setData(Arrays.asList(new MCFilesEntry("a.txt", "", "/a.txt", 10, 0, ""),
                new MCFilesEntry("docs/", "", "/docs/", 0, 0, "")));
        assertEquals(2, list.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("a.txt", ((TextView) row.findViewById(R.id.mcflistTitle)).getText().toString());
        // The passed row view is reused rather than inflated again, then bound to the second
        // entry, whose "docs/" name is shown without the trailing slash.
        assertSame(row, adapter.getView(1, row, list));
        assertEquals("docs", ((TextView) row.findViewById(R.id.mcflistTitle)).getText().toString());
    }
}
