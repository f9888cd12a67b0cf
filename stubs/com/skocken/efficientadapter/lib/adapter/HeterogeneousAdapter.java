package com.skocken.efficientadapter.lib.adapter;

import java.util.List;

/**
 * Stand-in for efficientadapter (not served here): an adapter whose subclass names a layout and a
 * holder class per view type.
 */
public abstract class HeterogeneousAdapter<T> extends AbsViewHolderAdapter<T> {
    public HeterogeneousAdapter(List<T> objects) {
        super(objects);
    }
}
