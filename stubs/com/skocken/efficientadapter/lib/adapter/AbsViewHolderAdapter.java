/*
 * Builds each holder by reflection through the public constructor taking a View on the class that
 * getViewHolderClass returns, while clear, add and addAll change the list passed in itself and
 * notify the RecyclerView of nothing.
 */
package com.skocken.efficientadapter.lib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.skocken.efficientadapter.lib.viewholder.EfficientViewHolder;

import java.util.List;

/**
 * Stand-in for efficientadapter (not served here): a RecyclerView adapter over a list of items,
 * whose holders are made from the layout and holder class of each view type.
 */
public abstract class AbsViewHolderAdapter<T> extends RecyclerView.Adapter<EfficientViewHolder<T>> {

    public interface OnItemClickListener<T> {
        void onItemClick(AbsViewHolderAdapter<T> adapter, View view, T object, int position);
    }

    private final List<T> objects;
    private OnItemClickListener<T> onItemClickListener;

    public AbsViewHolderAdapter(List<T> objects) {
        this.objects = objects;
    }

    protected abstract int getLayoutResId(int viewType);

    protected abstract Class<? extends EfficientViewHolder<? extends T>> getViewHolderClass(int viewType);

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    public void clear() {
        objects.clear();
    }

    public void add(T object) {
        objects.add(object);
    }

    public void addAll(List<? extends T> list) {
        objects.addAll(list);
    }

    public T get(int position) {
        return objects.get(position);
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @SuppressWarnings("unchecked")
    @Override
    public EfficientViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutResId(viewType), parent, false);
        try {
            return (EfficientViewHolder<T>) getViewHolderClass(viewType).getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the view holder for type " + viewType, e);
        }
    }

    @Override
    public void onBindViewHolder(final EfficientViewHolder<T> holder, int position) {
        final T object = objects.get(position);
        holder.onBindView(object, position);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(this, v, object, holder.getAdapterPosition());
            }
        });
    }
}
