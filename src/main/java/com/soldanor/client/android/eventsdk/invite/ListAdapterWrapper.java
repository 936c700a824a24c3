package com.soldanor.client.android.eventsdk.invite;

import android.database.DataSetObserver;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * An adapter that wraps another. Subclasses give the rows; the wrapper hands the list's observers
 * and ids on to the wrapped adapter, and rows past the wrapped adapter's own take the view type
 * after the wrapped ones.
 */
abstract class ListAdapterWrapper<T extends ListAdapter> extends BaseAdapter {

    public abstract T getWrappedAdapter();

    @Override
    public int getItemViewType(int position) {
        T adapter = getWrappedAdapter();
        return position < adapter.getCount() ? adapter.getItemViewType(position) : adapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return getWrappedAdapter().hasStableIds();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        getWrappedAdapter().registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        getWrappedAdapter().unregisterDataSetObserver(observer);
    }
}
