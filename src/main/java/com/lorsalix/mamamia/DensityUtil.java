/*
 * Converts a dp value into pixels for the given context by passing both straight to
 * RecordUtils.dpToPx.
 */
package com.lorsalix.mamamia;

import android.content.Context;

public class DensityUtil
{
    public static int dpToPx(Context context, float dpValue) {
        return RecordUtils.dpToPx(context, dpValue);
    }
}
