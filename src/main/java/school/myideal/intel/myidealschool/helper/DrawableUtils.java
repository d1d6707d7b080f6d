/*
 * Resolves the three_dots drawable through ContextCompat, which picks the right lookup for the
 * running API level.
 */
package school.myideal.intel.myidealschool.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import school.myideal.intel.myidealschool.R;

public class DrawableUtils {

    // The marker the events calendar puts on a day that has an event.
    public static Drawable getThreeDots(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.three_dots);
    }
}
