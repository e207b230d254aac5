/*
 * Builds a plain ListView in code with one row per soundboard title from string resources, and
 * starts the matching screen activity when a row is tapped.
 */
package com.ellelor.funnyringtonesbabysound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start ("activity 000"): lists the soundboards and opens the one that is tapped.
 */
public class HomeActivity extends AppCompatActivity
{
    /**
     * Must line up with the title array below, because row n opens SCREENS[n]. Adding a screen
     * means adding its class here and its title there at the same position.
     */
    private static final Class<?>[] SCREENS = {
            Audio236991.class, Audio236994.class, Audio236996.class, Audio236998.class, Audio236999.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[] {
                getString(R.string.Audio236991_activity_title),
                getString(R.string.Audio236994_activity_title),
                getString(R.string.Audio236996_activity_title),
                getString(R.string.Audio236998_activity_title),
                getString(R.string.Audio236999_activity_title)
        }));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes SCREENS directly. For example, tapping the third row (position
                // 2) starts Audio236996.
                startActivity(new Intent(HomeActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
