/*
 * Turns a list of drawable resource ids into pager pages, each showing one image with a caption
 * from the opening string array, and gives every page the same indicator dot icon. setValue must
 * run first, because it fills both the icon map and the captions that getView and getIconResId
 * read.
 */
package com.lordavo.guide.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.R;

import java.util.ArrayList;

public class OpeningViewPagerAdapter extends BasicPagerAdapter<Integer> implements
		IconPagerAdapter{
	private SparseIntArray iconArray;
	private int[] res;
	private ArrayList<String> alDescription;
	private LayoutInflater mInflater;
	private int layoutID;
	private Context mContext;
	
	public OpeningViewPagerAdapter(Context context, int layoutID){
		super();
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutID = layoutID;
		this.mContext = context;
	}
	
	@Override
	public void setValue(ArrayList<Integer> valueList) {
		super.setValue(valueList);
		int length = valueList.size();
		iconArray = new SparseIntArray(length);
		for(int i = 0; i < length; i++){
			iconArray.put(i, R.drawable.icon_indicator_dot);
		}
		
		initDescription();
	}
	
	@Override
	protected View getView(View convertView, int position, ViewPager container) {
		ViewHolder holder;
		// A new page view is inflated and added to the pager here, while a reused one keeps its
		// holder in its tag and is not added again.
		if (convertView == null) {
			convertView = mInflater.inflate(layoutID, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_viewpager_item);
			holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_viewpager_item);
			convertView.setTag(holder);
			container.addView(convertView);
		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.imageView.setTag(position);
		holder.imageView.setImageResource(getItem(position));
		holder.tvDesc.setText(alDescription.get(position));
		
		return convertView;
	}
	
	private static class ViewHolder{
		public ImageView imageView;
		public TextView tvDesc;
	}
	
	@Override
	public int getIconResId(int index) {
		// The index wraps around the icon count: with 5 pages, index 7 reads entry 2.
		return iconArray.get(index % iconArray.size());
	}

	private void initDescription(){
		String[] strings = mContext.getResources().getStringArray(R.array.opening);
		alDescription = new ArrayList<String>(strings.length);
		for(int i = 0; i < strings.length; i++){
			alDescription.add(strings[i]);
		}
	}
	
}
