/*
 * setDataList replaces the list and tells the grid to redraw. getView reuses a recycled cell when
 * one is given and rebinds both the name and the tick every time, so a reused cell keeps nothing
 * from its previous entry. With no list set, getCount reports zero, so the grid asks for no cells.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

import java.util.ArrayList;

/**
 * Binds attendance entries to grid cells: the name, and a tick that is coloured when present.
 */
public class AttendanceGridAdapter extends BaseAdapter {
	ArrayList<ObjectClass.AttendanceObject> dataList;
	Context context;

	public AttendanceGridAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_attendance_grid_item, null);
		}
		ObjectClass.AttendanceObject item = dataList.get(position);
		((TextView) convertView.findViewById(R.id.tv_attendance_item_name)).setText(item.name);
		((ImageView) convertView.findViewById(R.id.iv_attendance_tick)).setImageResource(
				item.isPresent ? R.drawable.icn_take_attendance : R.drawable.icn_take_attendance_grey);
		return convertView;
	}

	public void setDataList(ArrayList<ObjectClass.AttendanceObject> data) {
		dataList = data;
		notifyDataSetChanged();
	}
}
