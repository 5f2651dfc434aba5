package com.fendatro.android.assetcontrol.helpers;

import android.graphics.Color;

/**
 * Colors of the locate graphics, going from red when the tag is far (0 %) to green when it is
 * near (100 %).
 */
public class LocateColorHelper {

    private static final int[] FAR_OUTER = {200, 55, 20};
    private static final int[] FAR_INNER = {200, 55, 50};
    private static final int[] NEAR_OUTER = {40, 150, 40};
    private static final int[] NEAR_INNER = {120, 220, 80};

    /**
     * @return [0] the outer color, [1] the inner color, for a percent from 0 to 100.
     */
    public static int[] getGraphicColors(double percent) {
        double share = Math.max(0, Math.min(percent, 100)) / 100;
        return new int[]{mix(FAR_OUTER, NEAR_OUTER, share), mix(FAR_INNER, NEAR_INNER, share)};
    }

    private static int mix(int[] from, int[] to, double share) {
        return Color.rgb((int) (from[0] + (to[0] - from[0]) * share),
                (int) (from[1] + (to[1] - from[1]) * share),
                (int) (from[2] + (to[2] - from[2]) * share));
    }
}
