/*
 * Shows attendance entries in a four-column grid inside a relative layout and flips an entry's
 * present flag when its cell is tapped. Each constructor builds the grid over eight placeholder
 * entries, and setData swaps in a real list that the click handler then toggles. setSelector
 * rebuilds the whole grid. A listener set with setListener is told the tapped position after the
 * toggle and redraw.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lordavo.guide.ObjectClass;

import java.util.ArrayList;

public class AttendanceGridView extends RelativeLayout {
	@SuppressWarnings("unused")
	private GridView mGridView;
	private int vertical_spacing = 15;
	private int horizontal_spacing = 30;
	Context mContext;
	AttendanceGridAdapter mAdapter;
	int selector_id = 0;
	public ArrayList<ObjectClass.AttendanceObject> sampleList;
	GridImageOnClickListener mGridImageOnClickListener;
	public ArrayList<ObjectClass.AttendanceObject> datalist;

	public interface GridImageOnClickListener {
		public void onClick(int position);
	}

	public AttendanceGridView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public AttendanceGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public AttendanceGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	private void init() {
		removeAllViews();
		// On the first build sampleList is still null, so eight samples are made, with even
		// indices present (PPL 0, PPL 2 and so on), and a rebuild from setSelector reuses them.
		if (sampleList == null || sampleList.size() == 0) {
			sampleList = new ArrayList<ObjectClass.AttendanceObject>();
			for (int i = 0; i < 8; i++) {
				ObjectClass.AttendanceObject sample = new ObjectClass.AttendanceObject();
				sample.name = "PPL " + i;
				sample.isPresent = (i% 2 == 0);
				sampleList.add(sample);
			}
		}
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.bottomMargin = 10;
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.topMargin = 10;
		params.addRule(ALIGN_PARENT_LEFT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.addRule(ALIGN_PARENT_RIGHT);

		mGridView = new GridView(mContext);
		mGridView.setLayoutParams(params);
		mGridView.setColumnWidth(2);
		mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGridView.setVerticalSpacing(vertical_spacing);
		mGridView.setHorizontalSpacing(horizontal_spacing);
		mGridView.setNumColumns(4);
		// A selector id of 0 means none was given, so an empty StateListDrawable draws no
		// highlight; otherwise the given drawable is drawn over the cells.
		if (selector_id == 0) {
			mGridView.setSelector(new StateListDrawable());
			mGridView.setDrawSelectorOnTop(false);
		} else {
			mGridView.setSelector(this.getResources().getDrawable(selector_id));
			mGridView.setDrawSelectorOnTop(true);
		}
		mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		mAdapter = new AttendanceGridAdapter(mContext);
		mAdapter.setDataList(sampleList);
		// This points datalist back at the samples, so after setSelector the grid shows them again
		// until setData is called.
		datalist = sampleList;
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the entry in datalist, the list the adapter shows: the samples until
				// setData gives the real list.
				datalist.get(position).isPresent = !datalist.get(position).isPresent;
				mAdapter.notifyDataSetChanged();
				if(mGridImageOnClickListener != null){
					mGridImageOnClickListener.onClick(position);
				}
			}

		});
		addView(mGridView);
	}

	public void setSelector(int resid) {
		selector_id = resid;
		init();
	}

	public void setData(ArrayList<ObjectClass.AttendanceObject> data) {
		// The click handler toggles entries of this list, so the caller's objects change in place.
		datalist = data;
		if (mAdapter != null) {
			mAdapter.setDataList(datalist);
		}
	}

	public void setListener(GridImageOnClickListener mListener) {
		mGridImageOnClickListener = mListener;
	}

	/**
	 * Lets the caller redraw the grid after changing entries outside the click handler.
	 */
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
}
