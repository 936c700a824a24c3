package com.soldanor.client.android.eventsdk.invite;

import android.widget.BaseAdapter;

/**
 * An adapter of exactly one row, which the subclass builds in getView.
 */
abstract class SingleViewAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
