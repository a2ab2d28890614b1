// PLACEHOLDER so the tree compiles until the real class lands from its own branch: replace this file whole.
package com.EvdaDor.Material.SongReorder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;

public class DynamicListView extends ListView {
    public ArrayList<String> mCheeseList;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheeseList(ArrayList<String> list) {
        mCheeseList = list;
    }
}
