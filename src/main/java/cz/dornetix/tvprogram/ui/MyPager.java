/*
 * A ViewPager whose restore step hands null to the superclass, so the page and adapter state saved
 * with the pager are not applied when the view is recreated.
 */
package cz.dornetix.tvprogram.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class MyPager extends ViewPager {
    public MyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPager(Context context) {
        super(context);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Saved pager state is deliberately discarded
        super.onRestoreInstanceState(null);
    }
}
