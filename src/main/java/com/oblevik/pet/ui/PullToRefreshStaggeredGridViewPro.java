/*
 * Adapts etsy's StaggeredGridView to the pull-to-refresh library. createRefreshableView builds the
 * inner grid from the layout's attributes and gives it the library's gridview id, while
 * getPullToRefreshScrollDirection fixes the pull direction to vertical. The inner class sends
 * setEmptyView to the wrapper, and the wrapper sets the view on the grid through
 * setEmptyViewInternal.
 */
package com.oblevik.pet.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around etsy's StaggeredGridView (a vertical staggered grid); the grid's
 * attributes (e.g. column_count) are read from the same layout element.
 */
public class PullToRefreshStaggeredGridViewPro extends PullToRefreshAdapterViewBase<StaggeredGridView> {

    public PullToRefreshStaggeredGridViewPro(Context context) {
        super(context);
    }

    public PullToRefreshStaggeredGridViewPro(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshStaggeredGridViewPro(Context context, Mode mode) {
        super(context, mode);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        // Declared final, so no subclass can make the pull horizontal.
        return Orientation.VERTICAL;
    }

    @Override
    protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
        // Receives the same attrs as the wrapper, so grid attributes such as the column count come
        // from the wrapper's layout element.
        StaggeredGridView gridView = new InternalStaggeredGridView(context, attrs);
        // Uses the library's gridview id rather than an id from the app's resources.
        gridView.setId(com.handmark.pulltorefresh.library.R.id.gridview);
        return gridView;
    }

    /**
     * A non-static inner class, because setEmptyView must reach the enclosing wrapper instance.
     */
    class InternalStaggeredGridView extends StaggeredGridView implements EmptyViewMethodAccessor {

        public InternalStaggeredGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // An empty view set on the grid from outside goes to the wrapper instead of straight
            // to the grid.
            PullToRefreshStaggeredGridViewPro.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // The library's route to the real grid. It calls super directly, so it skips the
            // override above and does not loop back into the wrapper.
            super.setEmptyView(emptyView);
        }
    }
}
