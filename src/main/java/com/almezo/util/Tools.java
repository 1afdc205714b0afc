package com.almezo.util;

import android.content.Context;

public class Tools {

    /**
     * Converts density-independent pixels to pixels for the display of the given context.
     */
    public static int convertDPToInt(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 10 dp at density 1.5 gives 15, and 3 dp gives 5 (4.5 +
        // 0.5).
        return (int) (dp * density + 0.5f);
    }
}
