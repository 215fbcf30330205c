/*
 * Binds bonus-point history entries to rows that cache their child views in a ViewHolder stored in
 * the row's tag. Each bind shows a plus icon for an awarded entry and a minus icon otherwise, then
 * fills in the date, points and description texts.
 */
package com.lordavo.guide.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

public class BonusPointListAdapter extends BasicAdapter<ObjectClass.BonusPointItem> implements View.OnClickListener {

    Context mContext;

    static class ViewHolder {
        protected ImageView ivPlusMinus;
        protected TextView tvDate;
        protected TextView tvPoint;
        protected TextView tvDescription;
    }

    public BonusPointListAdapter(Context context) {
        super(context);
        mContext = context;
        layoutID = R.layout.item_bonus_point;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; otherwise the holder cached
        // in the tag is reused.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(layoutID, null);

            holder.ivPlusMinus = (ImageView) convertView.findViewById(R.id.iv_bonus_plus_minus);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_bonus_point_item_date);
            holder.tvPoint = (TextView) convertView.findViewById(R.id.tv_bonus_item_value);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_bonus_points_description);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon is set on both branches, so a recycled row never keeps the previous entry's
        // sign.
        if (getItem(position).is_awarded) {
            holder.ivPlusMinus.setImageResource(R.drawable.icon_plus);
        } else {
            holder.ivPlusMinus.setImageResource(R.drawable.icon_minus);
        }

        // All three texts are set on every bind, replacing values left on a recycled row.
        holder.tvDate.setText(getItem(position).created_at);
        holder.tvPoint.setText(getItem(position).points);
        holder.tvDescription.setText(getItem(position).description);

        return convertView;
    }

    @Override
    public void onClick(View v) {

    }

}
