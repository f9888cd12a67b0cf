/*
 * Holds the empty row at the bottom of the main list. Its layout alone provides the space, so
 * updateView binds nothing.
 */
package cz.dornetix.tvprogram.holders;

import android.content.Context;
import android.view.View;

import com.skocken.efficientadapter.lib.viewholder.EfficientViewHolder;

/** The empty row at the bottom of the main list. */
public class BottomSpacerHolder extends EfficientViewHolder<Object> {
    public BottomSpacerHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, Object object) {
    }
}
