package com.EvdaDor.Material.SongReorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, dragging it over another
 * row swaps the two items in mSongList (the adapter's own list), and releasing drops it.
 */
public class DynamicListView extends ListView {
    public ArrayList<String> mSongList;

    private static final long INVALID_ID = -1;
    private long mMobileItemId = INVALID_ID;
    private final Paint mHoverPaint = new Paint();

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mHoverPaint.setColor(Color.argb(64, 0, 0, 0));
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mMobileItemId = getAdapter().getItemId(position);
                invalidate();
                return true;
            }
        });
    }

    public void setSongList(ArrayList<String> songList) {
        mSongList = songList;
    }

    private int getPositionForId(long itemId) {
        for (int i = 0; i < getCount(); i++) {
            if (getAdapter().getItemId(i) == itemId)
                return i;
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMobileItemId == INVALID_ID)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int y = (int) event.getY();
                int target = pointToPosition((int) event.getX(), y);
                int position = getPositionForId(mMobileItemId);
                if (target != INVALID_POSITION && position != INVALID_POSITION && target != position) {
                    // Swap one row at a time, so every row passed moves up or down by one.
                    int step = target > position ? 1 : -1;
                    for (int i = position; i != target; i += step)
                        Collections.swap(mSongList, i, i + step);
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                // Near the top or bottom edge the list scrolls so rows off screen can be reached.
                if (y < getHeight() / 8)
                    smoothScrollBy(-getHeight() / 8, 100);
                else if (y > getHeight() * 7 / 8)
                    smoothScrollBy(getHeight() / 8, 100);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mMobileItemId = INVALID_ID;
                invalidate();
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Shades the row being dragged. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMobileItemId == INVALID_ID)
            return;
        View mobileView = getChildAt(getPositionForId(mMobileItemId) - getFirstVisiblePosition());
        if (mobileView != null)
            canvas.drawRect(mobileView.getLeft(), mobileView.getTop(), mobileView.getRight(), mobileView.getBottom(), mHoverPaint);
    }
}
