/*
 * Takes the country of the first configuration locale; getLocales needs API 24.
 */
package util;

import android.content.Context;

public class LocationUtils {
    /**
     * The device's country, as its locale gives it, e.g. "US".
     */
    public static String getLocation(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }
}
