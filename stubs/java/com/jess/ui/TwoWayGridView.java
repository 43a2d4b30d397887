// Stand-in for the TwoWayGridView library's grid (a UI control that cannot be had here): shows
// its adapter's cells in setNumRows rows, scrolling sideways when setScrollDirectionPortrait(1)
// says so and downwards otherwise. It is the parent handed to the adapter and to the listeners.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ScrollView;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {
    public static final int SCROLL_VERTICAL = 0;
    public static final int SCROLL_HORIZONTAL = 1;

    private ListAdapter mAdapter;
    private int mNumRows = 1;
    private int mScrollDirection = SCROLL_VERTICAL;
    private final GridLayout mCells;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCells = new GridLayout(context);
        arrange();
    }

    public void setNumRows(int numRows) {
        mNumRows = Math.max(1, numRows);
        arrange();
    }

    public void setScrollDirectionPortrait(int direction) {
        mScrollDirection = direction;
        arrange();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fill();
    }

    /** Horizontal: the cells run down the rows, then to the next column. */
    private void arrange() {
        removeAllViews();
        if (mCells.getParent() != null) {
            ((ViewGroup) mCells.getParent()).removeView(mCells);
        }
        ViewGroup scroller;
        if (mScrollDirection == SCROLL_HORIZONTAL) {
            scroller = new HorizontalScrollView(getContext());
            mCells.setOrientation(GridLayout.VERTICAL);
            mCells.setColumnCount(GridLayout.UNDEFINED);
            mCells.setRowCount(mNumRows);
        } else {
            scroller = new ScrollView(getContext());
            mCells.setOrientation(GridLayout.HORIZONTAL);
            mCells.setRowCount(GridLayout.UNDEFINED);
            // In vertical mode this stub uses the row count as the column count, while the library
            // keeps a separate column count.
            mCells.setColumnCount(mNumRows);
        }
        scroller.addView(mCells);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void fill() {
        mCells.removeAllViews();
        if (mAdapter == null) {
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final int position = i;
            // This stub makes every cell at once and passes no view to reuse, while the library
            // recycles views and makes only the visible ones.
            final View cell = mAdapter.getView(position, null, this);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(TwoWayGridView.this, cell, position,
                                mAdapter.getItemId(position));
                    }
                }
            });
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mOnItemLongClickListener != null && mOnItemLongClickListener
                            .onItemLongClick(TwoWayGridView.this, cell, position, mAdapter.getItemId(position));
                }
            });
            mCells.addView(cell);
        }
    }
}
