/*
 * Pages through a list of bitmaps, one ImageView per page, and gives a page indicator one icon
 * resource per page. setValue stores the bitmaps and rebuilds the icon table, and getIconResId
 * reads that table.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lordavo.guide.R;
import com.lordavo.guide.viewpager.BasicPagerAdapter;
import com.lordavo.guide.viewpager.IconPagerAdapter;

import java.util.ArrayList;

public class PreviewViewPagerAdapter extends BasicPagerAdapter<Bitmap> implements IconPagerAdapter {

	private Context  mContext;
	private LayoutInflater mInflater;
	private int layout_id;
	
	public PreviewViewPagerAdapter(Context context,int layoutID)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mContext = context;
		layout_id = layoutID;
	}
	
	@Override
	public void setValue(ArrayList<Bitmap> arrayList) {
		super.setValue(arrayList);
		// Rebuilt on every setValue with one entry per bitmap, all the same dot drawable. Three
		// bitmaps give keys 0, 1 and 2.
		iconArray = new SparseIntArray(arrayList.size());

		for(int i = 0;i<arrayList.size();i++)
		{
			iconArray.put(i, R.drawable.icon_indicator_dot);
		}
		
	}
	
	
	@Override
	protected View getView(View convertView, int position, ViewPager container) {
		
		final ViewHolder holder;
		if(convertView == null)
		{
			convertView = mInflater.inflate(layout_id, null);
			holder = new ViewHolder();
			holder.ivImage = (ImageView)convertView.findViewById(R.id.iv_highlight_vp);			
			convertView.setTag(holder);
			// Only newly inflated views are added to the container here; a recycled view is
			// rebound without being added again.
			container.addView(convertView);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.ivImage.setImageBitmap(getItem(position));
		
		return convertView;
	}

	
	/*
	 * Change indicator icons
	 */
	private SparseIntArray iconArray;
	@Override
	public int getIconResId(int index) {
		final int iconCount = iconArray.size();
		// The modulo wraps the index onto the table: with three entries, index 4 maps to key 1.
		return iconArray.get(index % iconCount);
	}
	
	class ViewHolder
	{
		public ImageView ivImage;
	}
}
