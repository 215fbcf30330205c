/*
 * Binds planned activities to list rows showing an icon on a coloured background, the start date
 * and the name. A delete area is shown per row only while edit mode is on, and its click goes to a
 * listener set from outside.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

public class PlannedActivitiesAdapter extends BasicAdapter<ObjectClass.CalendarEventsObject>
{
	Context mContext;
	/**
	 * Read on each getView. The setter does not rebind rows, so visible rows change only when they
	 * are next drawn.
	 */
	boolean isEditMode;
	View.OnClickListener mOnDeleteListener;

	public PlannedActivitiesAdapter(Context context, int layoutID)
	{
		super(context);
		this.mContext = context;
		this.layoutID = layoutID;
	}

	static class ViewHolder
	{
		protected ImageView ivIcon;
		protected TextView tvEventName, tvEventDate;
		RelativeLayout rlDelete;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// Inflates a row and tags it with its holder the first time; later binds reuse the holder
		// from the tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(layoutID, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_calendar_item);
			holder.tvEventDate = (TextView) convertView.findViewById(R.id.tv_calendar_item_date);
			holder.tvEventName = (TextView) convertView.findViewById(R.id.tv_calendar_item_activity);
			holder.rlDelete = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (!isEditMode)
		{
			// Clearing the listener stops a recycled row from keeping the delete handler it got
			// while edit mode was on.
			holder.rlDelete.setVisibility(View.GONE);
			holder.rlDelete.setOnClickListener(null);
		}
		else
		{
			holder.rlDelete.setVisibility(View.VISIBLE);
			// The position is stored as a String, for example "4", so the delete listener has to
			// parse it, unlike the Integer tags the calendar adapter uses.
			holder.rlDelete.setTag("" + position);
			holder.rlDelete.setOnClickListener(mOnDeleteListener);
		}

		holder.ivIcon.setImageResource(getItem(position).event_icon_id);

		// If the background is not a GradientDrawable, the cast throws and the catch puts in a
		// filled oval of the event colour.
		try
		{
			((GradientDrawable) (holder.ivIcon).getBackground()).setColor(getItem(position).event_color);

		}
		catch (Exception e)
		{
			ShapeDrawable oval = new ShapeDrawable(new OvalShape());
			oval.getPaint().setColor(getItem(position).event_color);
			oval.getPaint().setStyle(Paint.Style.FILL);
			holder.ivIcon.setBackground(oval);
		}

		// Only the start date is shown, with the zero-based month shifted by 1 for display.
		String dateFormatedString = mContext.getResources().getString(R.string.calendar_event_date_format);
		holder.tvEventDate.setText(String.format(dateFormatedString, getItem(position).startDay.month+1,
				getItem(position).startDay.day));
		holder.tvEventName.setText(this.getItem(position).event_name);

		return convertView;
	}

	public void setIsEditMode(boolean value)
	{
		isEditMode = value;
	}

	public void setListener(View.OnClickListener l)
	{
		mOnDeleteListener = l;
	}
}
