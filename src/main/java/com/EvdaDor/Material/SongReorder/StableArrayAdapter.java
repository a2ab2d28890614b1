/*
 * Supplies song-path rows to the drag-to-reorder list with IDs that stay tied to each string as
 * rows move. The constructor maps each string to its starting index, and getItemId looks up the
 * current item in that map, so the ID follows the item and not its position.
 */
package com.EvdaDor.Material.SongReorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.EvdaDor.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StableArrayAdapter extends ArrayAdapter<String> {

    final int INVALID_ID = -1;

    /**
     * A repeated string keeps only the index of its last occurrence.
     */
    HashMap<String, Integer> mIdMap = new HashMap<>();
    private final DynamicListView dynamicListView;

    public StableArrayAdapter(Context context, int textViewResourceId,
                              ArrayList<String> objects, DynamicListView dynamicListView) {
        super(context, textViewResourceId, objects);
        this.dynamicListView = dynamicListView;
        for (int i = 0; i < objects.size(); ++i) {
            mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        // The bounds check uses the map's size, which is less than the row count when strings
        // repeat.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        String item = getItem(position);
        // For example, with ["a","b"] swapped to ["b","a"], position 0 returns 1, b's original
        // index.
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given and inflates song_order_item only otherwise.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.song_order_item, parent, false);
        }
        TextView songName = (TextView) convertView.findViewById(R.id.songName);
        if (songName != null) {
            // The row shows the raw string held by the adapter.
            songName.setText(getItem(position));
        }

        return convertView;
    }
}
