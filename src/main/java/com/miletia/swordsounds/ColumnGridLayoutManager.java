/*
 * A grid layout manager that, once attached to a RecyclerView, may replace its configured column
 * count with one fitted to the view's measured width. setSpanCount records the configured count,
 * onAttachedToWindow stores a weak reference to the view and applies calculateSpanCount, and if
 * the view has no width yet a one-shot global layout listener repeats the calculation after
 * layout. Fitted counts go through super.setSpanCount, so spanCount keeps the configured count
 * that every recalculation starts from.
 */
package com.miletia.swordsounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; it starts empty, so calculateSpanCount
     * returns its input unchanged before attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns columns unchanged when no view is attached, when the view has no width yet, or when
     * adaptive columns are off.
     */
    protected final int calculateSpanCount(int columns) {
        int result = columns;

        RecyclerView v = recyclerViewRef.get();
        if (v != null) {
            if (v.getWidth() == 0) {
                // View has not been laid out yet so calculate columns after layout
                ViewTreeObserver viewTreeObserver = v.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new SpanCountLayoutListener(v));
            } else {
                Context context = v.getContext();

                if (DisplayUtils.useAdaptiveColumns(context)) {
                    int gridWidth = v.getWidth();
                    int targetColumnWidth = DisplayUtils.getTargetGridWidth(context) / columns;
                    int bestColumnCount = columns;
                    int bestDiff = Integer.MAX_VALUE;
                    int lastDiff = bestDiff;

                    // Get best matching column count (trying up to 9 counts from the given one)
                    for (int i = columns; i < columns + 9; i++) {
                        int actualColumnWidth = gridWidth / i;
                        int currDiff = Math.abs(actualColumnWidth - targetColumnWidth);

                        // Only updates when lower, because on tied we prefer less columns
                        if (currDiff < bestDiff) {
                            bestColumnCount = i;
                            bestDiff = currDiff;
                        } else if (currDiff > lastDiff) {
                            // Diff is getting worse, so stop here
                            break;
                        }

                        // Compared against the previous count's diff rather than the best, so the
                        // loop stops on the first step that moves away from the target.
                        lastDiff = currDiff;
                    }

                    result = bestColumnCount;
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the configured count rather than the current span, so repeated attaches do
        // not compound earlier adjustments.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so a later calculation on a detached manager leaves the count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The configured count that recalculations start from; they set theirs through super.
        this.spanCount = spanCount;
    }

    final protected class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        final public void onGlobalLayout() {
            // Remove myself from the observer
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Now calculate the column size and set it
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
