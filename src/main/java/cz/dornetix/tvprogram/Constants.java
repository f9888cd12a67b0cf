/*
 * Holds the show types and the ad sizes the screens request: the medium rectangle and a 300 by 300
 * square.
 */
package cz.dornetix.tvprogram;

import com.google.android.gms.ads.AdSize;

public interface Constants {
    /** Show types in the order of the resource array showTypesArrayTypes. */
    enum ShowType { fun, docu, kids, movie, news, series, sport }

    AdSize MEDIUM_RECTANGLE = AdSize.MEDIUM_RECTANGLE;
    AdSize LARGE_SQUARE = new AdSize(300, 300);
}
