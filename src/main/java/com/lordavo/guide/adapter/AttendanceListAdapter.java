/*
 * Renders a participant list in two sections: attending (not removed) items, then removed items.
 * Each section's first row shows a colored header. getView asks getSectionForPosition and
 * getPositionForSection to decide where headers go, so the headers come out right only when every
 * removed item follows every non-removed one in the list given to setValueList. Each row shows
 * nickname, real name, phone and a gender icon. In read-only mode a row shows a present/not
 * present chip. In edit mode it shows a delete button, or a recovery chip for a removed item. Tick
 * and chip clicks go to the listener given at construction with the position in the tag. The phone
 * icon opens the dialer.
 */
package com.lordavo.guide.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

public class AttendanceListAdapter extends BasicAdapter<ObjectClass.AttendanceObject> implements
        View.OnClickListener, SectionIndexer {

    static class ViewHolder {
        protected ImageView ivPhone;
        protected TextView tvRealNameLabel;
        protected TextView tvRealName;
        protected TextView tvNickName;
        protected TextView tvPaidOrDelLabel;
        protected TextView tvPaidOrDel;
        protected TextView tvPhone;
        protected ImageView ivGender;
        protected ImageView ivAttend;
        protected RelativeLayout rlHeader;
        protected TextView tvHeader;
    }

    /**
     * Gender is compared case-insensitively against these codes, and any other value gets the
     * neutral icon.
     */
    private static String GENDER_MALE = "M";
    private static String GENDER_FEMALE = "F";

    Context mContext;

    View.OnClickListener takeAttendanceListener;

    /**
     * True selects edit mode (delete and recover); false selects read-only attendance display.
     */
    boolean canEditParticipants;

    int sectionForDeleted = -1;

    public AttendanceListAdapter(Context context, int layout, View.OnClickListener listener, boolean editable) {
        super(context);
        mContext = context;
        layoutID = layout;
        takeAttendanceListener = listener;
        canEditParticipants = editable;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(layoutID, null);
            holder.ivPhone = (ImageView) convertView.findViewById(R.id.iv_attendance_call);
            holder.tvRealNameLabel = (TextView) convertView.findViewById(R.id.tv_attendance_real_name_label);
            holder.tvRealName = (TextView) convertView.findViewById(R.id.tv_attendance_real_name);
            holder.tvNickName = (TextView) convertView.findViewById(R.id.tv_attendance_nick_name);
            holder.ivAttend = (ImageView) convertView.findViewById(R.id.iv_attendance_tick);
            holder.tvPhone = (TextView) convertView.findViewById(R.id.tv_attendance_phone_num);
            holder.tvPaidOrDel = (TextView) convertView.findViewById(R.id.tv_attendance_del_recovery_or_paid);
            holder.tvPaidOrDelLabel = (TextView) convertView.findViewById(R.id.tv_attendance_del_or_order_label);
            holder.ivGender = (ImageView) convertView.findViewById(R.id.iv_attendance_gender);
            holder.rlHeader = (RelativeLayout) convertView.findViewById(R.id.rl_header_attenance_item);
            holder.tvHeader = (TextView) convertView.findViewById(R.id.tv_attendance_item_header);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }

        //check which section is the item in
        int section = getSectionForPosition(position);

        // A header shows only on the first row of its section. For example, with [A, B, C
        // removed], C is in section 1 and getPositionForSection(1) is 2, so C gets the grey
        // header. B is in section 0, but section 0 starts at 0, so B gets none.
        if (position == getPositionForSection(section)) {
            holder.rlHeader.setVisibility(View.VISIBLE);
            if (section == 0) {
                holder.tvHeader.setTextColor(mContext.getResources().getColor(R.color.white));
                holder.tvHeader.setText(mContext.getResources().getString(R.string.attendance_list_attending_header));
                holder.tvHeader.setBackgroundColor(mContext.getResources().getColor(R.color.bg_green));
            } else {
                holder.tvHeader.setText(mContext.getResources().getString(R.string.attendance_list_deleted_header));
                holder.tvHeader.setTextColor(mContext.getResources().getColor(R.color.input_text_black));
                holder.tvHeader.setBackgroundColor(mContext.getResources().getColor(R.color.attendance_grey));
            }
        } else {
            holder.rlHeader.setVisibility(View.GONE);
        }

        // Both are hidden on every bind so a recycled row drops a chip shown earlier; the branches
        // below show the chip again where needed, and the label stays hidden.
        holder.tvPaidOrDel.setVisibility(View.INVISIBLE);
        holder.tvPaidOrDelLabel.setVisibility(View.INVISIBLE);

        holder.tvNickName.setText(getItem(position).nickname);
        // A null or empty real name is shown as "--".
        if (getItem(position).name == null || getItem(position).name.isEmpty()) {
            holder.tvRealName.setText("--");
        } else {
            holder.tvRealName.setText(getItem(position).name);
        }
        holder.tvPhone.setText(getItem(position).phone_num);

        if (getItem(position).gender.equalsIgnoreCase(GENDER_MALE)) {
            holder.ivGender.setVisibility(View.VISIBLE);
            holder.ivGender.setImageResource(R.drawable.icon_male);
        } else if (getItem(position).gender.equalsIgnoreCase(GENDER_FEMALE)) {
            holder.ivGender.setVisibility(View.VISIBLE);
            holder.ivGender.setImageResource(R.drawable.icon_female);
        } else {
            holder.ivGender.setVisibility(View.VISIBLE);
            holder.ivGender.setImageResource(R.drawable.gender_none);
        }

        // For attending rows, read-only mode hides the tick and shows a clickable status chip,
        // green for present and grey otherwise. Edit mode shows the delete-person button.
        if (getItem(position).is_removed == false) {
            holder.ivAttend.setVisibility(View.VISIBLE);
            if (canEditParticipants == false) {
                holder.ivAttend.setVisibility(View.GONE);
                holder.tvPaidOrDel.setVisibility(View.VISIBLE);
                if (getItem(position).isPresent == true) {
                    holder.tvPaidOrDel.setText(mContext.getResources().getString(R.string.attendance_present));
                    holder.tvPaidOrDel.setBackgroundResource(R.drawable.green_bg_round_corner);
                } else {
                    holder.tvPaidOrDel.setText(mContext.getResources().getString(R.string.attendance_not_present));
                    holder.tvPaidOrDel.setBackgroundResource(R.drawable.grey_bg_round_corner);
                }
                holder.tvPaidOrDel.setTag(position);
                holder.tvPaidOrDel.setOnClickListener(this);
            } else {
                holder.ivAttend.setVisibility(View.VISIBLE);
                holder.ivAttend.setImageResource(R.drawable.btn_delete_person);
            }

            // The tick gets the position and listener in both modes, even while hidden in
            // read-only mode.
            holder.ivAttend.setTag(position);
            holder.ivAttend.setOnClickListener(this);
        } else {
            // Removed rows hide the tick. Only edit mode shows the green recovery chip; read-only
            // mode leaves the chip hidden from the reset above.
            holder.ivAttend.setVisibility(View.INVISIBLE);
            if (canEditParticipants == true) {
                holder.tvPaidOrDel.setVisibility(View.VISIBLE);
                holder.tvPaidOrDel.setText(mContext.getResources().getString(R.string.click_to_recovery));
                holder.tvPaidOrDel.setBackgroundResource(R.drawable.green_bg_round_corner);
                holder.tvPaidOrDel.setTag(position);
                holder.tvPaidOrDel.setOnClickListener(this);
            }
        }
        // Unlike the other views, the phone icon's tag holds the phone number string, which
        // onClick reads back.
        holder.ivPhone.setOnClickListener(this);
        holder.ivPhone.setTag(getItem(position).phone_num);
        return convertView;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {

        // An empty or null list has no sections (-1). Section 0 always starts at 0. Any other
        // index maps to the first removed item, or -1 if none is removed.
        if (dataList == null || dataList.isEmpty())
            return -1;
        if (sectionIndex == 0) {
            return 0;
        } else {
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).is_removed == true) {
                    return i;
                }
            }
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // A removed item is in section 1, anything else in section 0; a null list puts every
        // position in section 0.
        if (dataList != null) {

            if (dataList.get(position).is_removed == false) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // The tick and the chip share the outer listener, which gets the view and can tell them
        // apart by id and position tag.
        switch (v.getId()) {
            case R.id.iv_attendance_tick:
            case R.id.tv_attendance_del_recovery_or_paid:
                if (takeAttendanceListener != null)
                    takeAttendanceListener.onClick(v);
                break;
            case R.id.iv_attendance_call:
                // Without a number in the tag there is nothing to dial.
                if (v.getTag() != null) {
                    String phoneNum = (String) v.getTag();
                    call(phoneNum);
                }
                break;
        }
    }

    private void call(String tel) {
        // Spaces are dropped before building the tel URI, e.g. "12 34" becomes "tel:1234".
        String phone = tel.replace(" ", "");
        try {
            // ACTION_DIAL only opens the dialer with the number filled in. If no app can handle
            // it, the failure is logged and the click is ignored.
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            mContext.startActivity(dialIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("Attendance List", "Call failed");
        }
    }


}
