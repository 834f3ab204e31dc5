package com.welvirio.internetmeter.view.component;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A floating button that hides while its list scrolls down and shows again when it scrolls up.
 */
public class CustomFloatingActionButton extends FloatingActionButton {

    public CustomFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Takes the list's scroll listener; every scroll call is handed on to onScrollListener.
     */
    public void attachToListView(ListView listView, final ScrollListener scrollListener,
                                 final AbsListView.OnScrollListener onScrollListener) {
        // A list holds one scroll listener, so this replaces any set before; onScrollListener must
        // not be null, as every call reaches it unchecked.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Both start at 0, so a first call that finds item 0 already above the top (top below
            // 0) hides the button.
            private int lastFirstVisibleItem;
            private int lastTop;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                // An empty list has no child; its top then counts as 0.
                int top = first == null ? 0 : first.getTop();
                // Content moving up (a later first item, or the same one further up) is a scroll
                // down.
                if (firstVisibleItem > lastFirstVisibleItem
                        || (firstVisibleItem == lastFirstVisibleItem && top < lastTop)) {
                    hide();
                    scrollListener.onHide();
                } else if (firstVisibleItem < lastFirstVisibleItem || top > lastTop) {
                    show();
                    scrollListener.onShow();
                }
                // Stored after the comparison, so each call is measured against the one before.
                lastFirstVisibleItem = firstVisibleItem;
                lastTop = top;
                // Handed on after the decision, on every call, moved or not.
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }
}
