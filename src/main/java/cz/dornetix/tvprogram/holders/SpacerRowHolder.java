/*
 * Holds the empty row under the action bar at the top of the main list. Its layout alone provides
 * the space, so nothing is bound.
 */
package cz.dornetix.tvprogram.holders;

import android.content.Context;
import android.view.View;

import com.skocken.efficientadapter.lib.viewholder.EfficientViewHolder;

/** The empty row under the action bar at the top of the main list. */
public class SpacerRowHolder extends EfficientViewHolder<Object> {
    public SpacerRowHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void updateView(Context context, Object object) {
    }
}
