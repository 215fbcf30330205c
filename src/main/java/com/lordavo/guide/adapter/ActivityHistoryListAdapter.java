/*
 * Binds activity-history records to list rows. Child views are looked up once per inflated row and
 * cached in a ViewHolder kept in the row's tag. Each bind chooses an icon or a custom type label,
 * draws a filled oval behind the icon, and shows either a single date or a date range. The export
 * and republish buttons carry the row position in their tag. Their clicks pass through this
 * adapter to the listener given to the constructor.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

/**
 * One adapter instance is the click listener for the buttons on every row, so the row position
 * must travel in each button's tag.
 */
public class ActivityHistoryListAdapter extends BasicAdapter<ObjectClass.ActivityDetailObject> implements View.OnClickListener {

    Context mContext;

    View.OnClickListener buttonClickedListener;

    static class ViewHolder {
        protected ImageView ivIcon;
        protected TextView tvOtherType;
        protected TextView tvEventName;
        protected TextView tvEventDate;
        protected TextView tvExportToEmail;
        protected TextView tvRepublish;
    }

    public ActivityHistoryListAdapter(Context context, View.OnClickListener listener) {
        super(context);
        mContext = context;
        buttonClickedListener = listener;
        // The base class inflates this layout id in getView, so it must be set before the list is
        // first drawn.
        layoutID = R.layout.item_activity_history;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the previous item set, so every view state below is set
        // again on each call.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(layoutID, null);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_activity_history);
            holder.tvOtherType = (TextView) convertView.findViewById(R.id.tv_activity_history);
            holder.tvEventDate = (TextView) convertView.findViewById(R.id.tv_activity_history_date);
            holder.tvEventName = (TextView) convertView.findViewById(R.id.tv_activity_history_title);
            holder.tvExportToEmail = (TextView) convertView.findViewById(R.id.tv_export_list);
            holder.tvRepublish = (TextView) convertView.findViewById(R.id.tv_republish);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        //set icon or custom activity type text
        if (getItem(position).activity_type < 0) {
            // A negative activity_type marks a custom type: with no name, the grey generic icon is
            // shown and the label hidden; with a name, the image is cleared with resource 0 and
            // the name shown instead.
            if (getItem(position).other_activity_type == null || getItem(position).other_activity_type.isEmpty()) {
                holder.ivIcon.setImageResource(R.drawable.icn_other_grey);
                holder.tvOtherType.setVisibility(View.INVISIBLE);
            } else {
                holder.ivIcon.setImageResource(0);
                holder.tvOtherType.setText(getItem(position).other_activity_type);
                holder.tvOtherType.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-negative type indexes Configure.activityIcons directly, e.g. type 2 shows
            // activityIcons[2], so the type must stay below that array's length.
            holder.ivIcon.setImageResource(Configure.activityIcons[getItem(position).activity_type]);
            holder.tvOtherType.setVisibility(View.INVISIBLE);
        }

        //set background
        try {
            // A row that already has a ShapeDrawable background only gets recolored. If the
            // background is another type or missing, the cast or getPaint throws and the catch
            // installs a new filled oval, so the next bind of that row takes this first path.
            ShapeDrawable shape = (ShapeDrawable) holder.ivIcon.getBackground();
            shape.getPaint().setColor(mContext.getResources().getColor(
                    R.color.horizontal_line_stroke));
        } catch (Exception e) {
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setColor(mContext.getResources().getColor(
                    R.color.horizontal_line_stroke));
            shape.getPaint().setStyle(Paint.Style.FILL);
            holder.ivIcon.setBackground(shape);
        }

        // Half-day events and events starting and ending on the same day show one date. Month is
        // passed plus one, e.g. month 0, day 5 gives the format 1 and 5.
        if (getItem(position).is_half_day_event == true || getItem(position).start_date.isSameDay(getItem(position).end_date))
            holder.tvEventDate.setText(String.format(mContext.getResources().getString(R.string.history_date_format),
                    getItem(position).start_date.month + 1, getItem(position).start_date.day));
        else if (!getItem(position).start_date.isSameDay(getItem(position).end_date)) {
            // Other events show both start and end as month-plus-one and day.
            holder.tvEventDate.setText(String.format(mContext.getResources().getString(R.string.history_date_format_from_to),
                    getItem(position).start_date.month + 1, getItem(position).start_date.day,
                    getItem(position).end_date.month + 1, getItem(position).end_date.day));
        }

        holder.tvEventName.setText(getItem(position).title);

        // Tags are reset on each bind because a recycled row's buttons would otherwise report the
        // old position.
        holder.tvExportToEmail.setTag(position);
        holder.tvRepublish.setTag(position);
        holder.tvExportToEmail.setOnClickListener(this);
        holder.tvRepublish.setOnClickListener(this);


        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The listener gets the clicked button itself and can read its id and position tag.
        if (buttonClickedListener != null) {
            buttonClickedListener.onClick(v);
        }
    }

}
