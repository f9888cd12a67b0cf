package com.skocken.efficientadapter.lib.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for efficientadapter (not served here): a RecyclerView holder that binds one item.
 */
public abstract class EfficientViewHolder<T> extends RecyclerView.ViewHolder {
    private T object;

    public EfficientViewHolder(View itemView) {
        super(itemView);
    }

    public void onBindView(T object, int position) {
        this.object = object;
        updateView(itemView.getContext(), object);
    }

    public T getObject() {
        return object;
    }

    protected abstract void updateView(Context context, T object);
}
