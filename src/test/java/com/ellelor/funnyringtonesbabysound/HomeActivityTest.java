/*
 * Checks that HomeActivity lists five soundboard titles in order and that tapping each row starts
 * the matching screen activity, whose class name is the package name followed by the screen's
 * name.
 */
package com.ellelor.funnyringtonesbabysound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest
{
    @Test
    public void listsTheFiveSoundboardsAndOpensTheTappedOne()
    {
        String[] titles = {"Baby Laughs", "Baby Giggles", "Baby Coos", "Baby Cries", "Funny Baby Noises"};
        String[] screens = {"Audio236991", "Audio236994", "Audio236996", "Audio236998", "Audio236999"};
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list is taken as the first child of the content frame, so this relies on the
        // ListView being the root of the activity's layout.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(titles.length, list.getCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
            // Each click is checked against the next started activity right away, so every row's
            // tap is matched to exactly one started screen in order.
            shadowOf(list).performItemClick(i);
            assertEquals("com.ellelor.funnyringtonesbabysound." + screens[i],
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
