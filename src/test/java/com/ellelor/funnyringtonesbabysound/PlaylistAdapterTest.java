/*
 * Tests PlaylistAdapter inside a RecyclerView hosted by a plain Activity. Setup builds the first
 * screen's three-track list with index 1 current and gives the adapter two callbacks, one
 * recording tapped positions and one building a context menu and recording its position. layOut
 * measures and lays out the recycler at a fixed 480 by 800 so the rows exist as children before a
 * test reads them. The tests check titles, descriptions, the activated mark, taps and long
 * presses, and that setPlaylist swaps the rows.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    /**
     * Positions reported by the tap and menu callbacks, in call order.
     */
    private final List<Integer> taps = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private RecyclerView recycler;
    private PlaylistAdapter adapter;

    @Before
    public void showFirstScreensPlaylist()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio236991", "Baby Laughs")
                .fromResources(activity, R.array.Audio236991_track_files, R.array.Audio236991_track_titles,
                        R.array.Audio236991_track_descriptions, R.array.Audio236991_track_types)
                .build();
        // Index 1 is made current so the second row should show as activated.
        playlist.setCurrentIndex(1);
        // taps::add serves as the click callback, so each tap appends its position; the menu
        // lambda adds one item whose id is the row position.
        adapter = new PlaylistAdapter(activity, taps::add, (menu, position) -> {
            menu.add(1, position, 0, "Set as ringtone");
            menus.add(position);
        }, playlist, R.layout.audio_list_row_audio236991);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // setContentView attaches the recycler to the activity before it is measured.
        activity.setContentView(recycler);
        layOut();
    }

    @Test
    public void showsTheTracksMarksTheCurrentOneAndReportsTapsAndLongPresses()
    {
        String[] titles = {"Baby Laugh", "Happy Laugh", "Belly Laugh"};
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++)
        {
            View row = recycler.getChildAt(i);
            assertEquals(titles[i], text(row, R.id.title_text));
            assertEquals(View.VISIBLE, row.findViewById(R.id.description_text).getVisibility());
            // Only the row at the current index, 1, is activated.
            assertEquals(i == 1, row.isActivated());
        }
        assertEquals("A baby laughing happily.", text(recycler.getChildAt(1), R.id.description_text));

        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performClick();
        // Taps are recorded in click order, so row 2 comes before row 0.
        assertEquals(List.of(2, 0), taps);

        // showContextMenu returns true when the menu is shown, and the creator runs once, for row
        // 2.
        assertTrue(recycler.getChildAt(2).showContextMenu());
        assertEquals(List.of(2), menus);
    }

    @Test
    public void aNewPlaylistReplacesTheRowsAndAnUntitledTrackShowsItsFileWithoutDescription()
    {
        // The empty title makes the row fall back to the file name, and the empty description
        // hides the description view.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other")
                .addTracks(new String[] {"baby_hiccup.wav"}, new String[] {""}, new String[] {""},
                        new String[] {"asset"})
                .build();
        adapter.setPlaylist(other);
        // Laid out again so the recycler binds its children to the new list.
        layOut();

        assertEquals(1, recycler.getChildCount());
        View row = recycler.getChildAt(0);
        assertEquals("baby_hiccup.wav", text(row, R.id.title_text));
        assertEquals(View.GONE, row.findViewById(R.id.description_text).getVisibility());
        // The new list has no current index set, so its one row is not activated.
        assertFalse(row.isActivated());
        assertSame(other.getItem(0), adapter.getItem(0));
    }

    private void layOut()
    {
        // Both specs are EXACTLY, so the recycler takes 480 by 800, enough room for all three
        // short rows to be children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
