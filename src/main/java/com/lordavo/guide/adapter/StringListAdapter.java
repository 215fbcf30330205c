/*
 * Adapter that shows each string of its list in one row of the given layout.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavo.guide.R;

/**
 * One string per row, shown in the row layout's R.id.item_tv.
 */
public class StringListAdapter extends BasicAdapter<String> {

	public StringListAdapter(Context context, int layoutId) {
		super(context);
		layoutID = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is replaced, so the layout must
		// contain R.id.item_tv.
		if (convertView == null)
			convertView = mInflater.inflate(layoutID, parent, false);
		((TextView) convertView.findViewById(R.id.item_tv)).setText(getItem(position));
		return convertView;
	}
}
