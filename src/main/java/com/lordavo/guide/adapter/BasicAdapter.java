/*
 * A generic list adapter base that holds the data list, a layout inflater and the layout id a
 * subclass sets. Count and item lookup read straight from the list. getView returns the recycled
 * view unchanged, so subclasses override it to inflate and bind rows.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class BasicAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected ArrayList<T> dataList;
    protected LayoutInflater mInflater;
    protected int layoutID;

    public BasicAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The caller's list is kept by reference, and no change notification is sent here.
     */
    public void setValueList(ArrayList<T> valueList) {
        this.dataList = valueList;
    }

    public ArrayList<T> getValueList() {
        return this.dataList;
    }

    /**
     * Empties the shared list in place and needs setValueList to have been called first.
     */
    public void clear() {
        dataList.clear();
    }

    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions give null instead of throwing, e.g. position 3 of a 3-item list.
        return ((position >= 0) && (position < getCount())) ? dataList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

}
