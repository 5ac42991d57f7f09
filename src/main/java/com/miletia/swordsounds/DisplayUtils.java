package com.miletia.swordsounds;

import android.content.Context;

public class DisplayUtils {

    /**
     * Reports the resource flag that says whether the grid should adapt its column count.
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The width in pixels that the columns of a grid should add up to. */
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
