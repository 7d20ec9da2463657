/*
 * Shows a plain list of screen titles, built in code with no layout file, and starts the screen at
 * the tapped position. SCREENS and TITLES are parallel arrays: the title that onCreate reads at
 * index i names the class at index i that onItemClick starts.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by their titles and opens the one tapped. The
 * screens name it as their parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must keep the same length and order as TITLES, because a tap's list position indexes this
     * array directly.
     */
    private static final String[] SCREENS = {
            "com.galmebex.eungeung.newmp3.music.hhgj.Audio475697",
            "com.galmebex.eungeung.newmp3.music.hhgj.Audio475704",
            "com.galmebex.eungeung.newmp3.music.hhgj.Audio475721",
            "com.galmebex.eungeung.newmp3.music.hhgj.Audio475737"};
    private static final int[] TITLES = {
            R.string.Audio475697_activity_title,
            R.string.Audio475704_activity_title,
            R.string.Audio475721_activity_title,
            R.string.Audio475737_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        final ListView list = new ListView(this);
        // With a view id set, the list's own state, such as its scroll position, is saved and
        // restored with the activity's view hierarchy.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is resolved inside this app's package; a name that is not declared as an
        // activity makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, SCREENS[position]));
    }
}
