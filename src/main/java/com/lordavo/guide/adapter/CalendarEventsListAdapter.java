/*
 * Binds each calendar event to a recycled list row, filling in its icon, the icon's background
 * colour, the date text, the event name and a participants badge. Each row compares the event's
 * endDay against a today DayObj built in the constructor, and that comparison picks grey styling
 * and the badge texts. The participants click listener passed in goes on the badge and on the
 * row's click area only for published events whose end is not before today. Those views also get
 * the row position as their tag, so the shared listener can find which item was tapped.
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

import java.util.Calendar;

public class CalendarEventsListAdapter extends BasicAdapter<ObjectClass.CalendarEventsObject>
{
	Context mContext;
	/**
	 * One handler is shared by every row's badge and click area; it tells rows apart only by the
	 * Integer position put in the view tag.
	 */
	View.OnClickListener participantsClickListener;
	/**
	 * Set only once, so rows are compared against the date at construction and not the date when
	 * they are drawn.
	 */
	ObjectClass.DayObj today;
	
	public CalendarEventsListAdapter(Context context,int layoutID,View.OnClickListener listener)
	{
		super(context);
		this.mContext = context;
		this.layoutID = layoutID;
		this.participantsClickListener = listener;
		Calendar now = Calendar.getInstance();
		
		// Calendar.MONTH is zero-based, so January is stored as 0. The date texts below add 1 to
		// event months only when they show them.
		today = new ObjectClass.DayObj(now.get(Calendar.DATE), now.get(Calendar.MONTH), now.get(Calendar.YEAR));
	}
	
	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	static class ViewHolder
	{
		protected ImageView ivIcon,ivIncomplete;
		protected TextView tvEventName, tvEventDate, tvParticipants,tvOtherType;
		protected RelativeLayout rlClick;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A recycled row still shows the last event bound to it, so every branch below must set
		// each view it touches.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(layoutID, null);
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_calendar_item);
			holder.tvEventDate = (TextView) convertView.findViewById(R.id.tv_calendar_item_date);
			holder.tvEventName = (TextView) convertView.findViewById(R.id.tv_calendar_item_activity);
			holder.tvParticipants = (TextView) convertView.findViewById(R.id.tv_calendar_item_participants);
			holder.ivIncomplete = (ImageView) convertView.findViewById(R.id.iv_activity_incomplete);
			holder.tvOtherType = (TextView)convertView.findViewById(R.id.tv_calendar_item);
			holder.rlClick = (RelativeLayout)convertView.findViewById(R.id.rl_click_area);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// An event_icon_id of -1 means the event has no icon of its own. If it has a non-empty
		// otherType, that label takes the icon's place, and resource 0 clears the image. Otherwise
		// a grey or green generic icon is picked by date.
		if(getItem(position).event_icon_id == -1)
		{
			//is other type event
			if(getItem(position).otherType != null && !getItem(position).otherType.isEmpty())
			{
				holder.ivIcon.setImageResource(0);
				holder.tvOtherType.setText(getItem(position).otherType);
				holder.tvOtherType.setVisibility(View.VISIBLE);
			}
			else
			{
				if(getItem(position).endDay.isSmallerThan(today))
				{
					holder.ivIcon.setImageResource(R.drawable.icn_other_grey);
				}
				else
				{
					holder.ivIcon.setImageResource(R.drawable.icn_other_green);
				}
				
				// INVISIBLE keeps the label's space in the layout, unlike GONE.
				holder.tvOtherType.setVisibility(View.INVISIBLE);
			}	
		}
		else
		{
			holder.ivIcon.setImageResource(getItem(position).event_icon_id);
			holder.tvOtherType.setVisibility(View.INVISIBLE);
		}
		
		// The cast throws if the background is not a GradientDrawable. The catch then puts in a
		// filled oval of the same colour. A row whose background was replaced that way takes the
		// catch path again on every later bind.
		try
		{
			if(getItem(position).endDay.isSmallerThan(today))
			{
				((GradientDrawable) (holder.ivIcon).getBackground()).setColor(mContext.getResources().getColor(R.color.horizontal_line_stroke));
			}
			else
			{
				((GradientDrawable) (holder.ivIcon).getBackground()).setColor(getItem(position).event_color);
			}
		}
		catch(Exception e)
		{
			ShapeDrawable oval = new ShapeDrawable(new OvalShape());
			if(getItem(position).endDay.isSmallerThan(today))
			{
				oval.getPaint().setColor(mContext.getResources().getColor(R.color.horizontal_line_stroke));
			}
			else
			{
				oval.getPaint().setColor(getItem(position).event_color);
			}
			oval.getPaint().setStyle(Paint.Style.FILL);
			holder.ivIcon.setBackground(oval);
		}

		
		
		// The range form is used only for non-half-day events that start before they end. For
		// example, start {month 2, day 5} and end {month 2, day 8} are formatted as 3, 5, 3, 8.
		// Any other event shows only its start date.
		if (!this.getItem(position).is_half_day_event && getItem(position).endDay != null
				&& getItem(position).startDay.isSmallerThan(getItem(position).endDay))
		{
			String dateFormatedString = mContext.getResources().getString(R.string.calendar_event_from_date_to_date);
			holder.tvEventDate.setText(String.format(dateFormatedString,
					getItem(position).startDay.month+1, getItem(position).startDay.day, getItem(position).endDay.month+1,getItem(position).endDay.day));
		}
		else
		{
			String dateFormatedString = mContext.getResources().getString(R.string.calendar_event_date_format);
			holder.tvEventDate.setText(String.format(dateFormatedString,
					getItem(position).startDay.month+1, getItem(position).startDay.day));
		}
		
		
		holder.tvEventName.setText(this.getItem(position).event_name);

		/*
		 * Deal with Participants Decoration
		 */
		// A recycled row drops the participant clicks an earlier event set on it.
		holder.tvParticipants.setOnClickListener(null);
		// setOnClickListener makes a view clickable, so clearing the listener alone would leave
		// the view clickable. This resets that flag too.
		holder.tvParticipants.setClickable(false);
		holder.rlClick.setOnClickListener(null);
		holder.rlClick.setClickable(false);
		// There are four badge states: ended and published (grey, ended text), unpublished with
		// either date (unfinished colour, not-complete or not-published text), and current and
		// published (green, with counts).
		if(getItem(position).endDay.isSmallerThan(today))
		{
			if(getItem(position).published)
			{
				((GradientDrawable)(holder.tvParticipants.getBackground())).setColor(mContext.getResources().getColor(R.color.horizontal_line_stroke));
				holder.tvParticipants.setText(mContext.getResources().getString(R.string.activity_ended));
			}
			else
			{
				((GradientDrawable)(holder.tvParticipants.getBackground())).setColor(mContext.getResources().getColor(R.color.bg_unfinished_activity));
				if(!getItem(position).completed)
				{
					holder.tvParticipants.setText(mContext.getResources().getString(R.string.activity_not_complete));
				}
				else
				{
					holder.tvParticipants.setText(mContext.getResources().getString(R.string.activity_not_published));
				}
				// Only published events that have not ended carry their position as tag and take
				// participant clicks.
				holder.tvParticipants.setTag(null);
			}
		}
		else
		{
			if(getItem(position).published)
			{
				((GradientDrawable)(holder.tvParticipants.getBackground())).setColor(mContext.getResources().getColor(R.color.bg_green));
				if(!getItem(position).unlimited_ppl)
				{
					// For example, participants_num 3 and participants_max 10 are formatted into
					// the num-to-max string in that order.
					holder.tvParticipants.setText(String.format(mContext.getResources().getString(R.string.participation_num_to_max), getItem(position).participants_num,getItem(position).participants_max));
				}
				else
				{
					holder.tvParticipants.setText(mContext.getResources().getString(R.string.participation_unlimited));
				}
				// The position is autoboxed to an Integer, so the listener can read it from
				// whichever of the two views was clicked.
				holder.tvParticipants.setTag(position);
				holder.tvParticipants.setOnClickListener(participantsClickListener);
				holder.rlClick.setTag(position);
				holder.rlClick.setOnClickListener(participantsClickListener);
			}
			else
			{
				((GradientDrawable)(holder.tvParticipants.getBackground())).setColor(mContext.getResources().getColor(R.color.bg_unfinished_activity));
				if(!getItem(position).completed)
				{
					holder.tvParticipants.setText(mContext.getResources().getString(R.string.activity_not_complete));
				}
				else
				{
					holder.tvParticipants.setText(mContext.getResources().getString(R.string.activity_not_published));
				}
				holder.tvParticipants.setTag(null);
			}
		}		
				
		return convertView;
	}
}
