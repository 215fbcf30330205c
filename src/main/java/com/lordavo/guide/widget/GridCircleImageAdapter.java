/*
 * Supplies grid cells from a list of TextnColor items, inflating layout_circle_text only for new
 * cells and caching their three views in a ViewHolder tag. In multi-colour mode each cell shows
 * its text on a circle filled with the item's parsed colour, and the selector icon appears only
 * for selected items. Otherwise a cell shows only an image, switching between bg_image and
 * selected_image by isSelected. setIsMultiColor does not refresh anything, so it must precede
 * setDataList, whose notifyDataSetChanged redraws the cells.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavo.guide.R;

import java.util.ArrayList;

public class GridCircleImageAdapter extends BaseAdapter {
    public ArrayList<TextnColor> dataList;
    Context context;
    boolean isTextnColor, isMultiColor;


    public GridCircleImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid shows nothing before data arrives.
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
        ViewHolder holder;

        // Recycled cells carry their holder in the tag, skipping the inflate and lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater layoutInfalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInfalter.inflate(R.layout.layout_circle_text, null);
            holder.tvText = (TextView) convertView.findViewById(R.id.tv_circle_grid_text);
            holder.ivBG = (ImageView) convertView.findViewById(R.id.iv_circle_bg);
            holder.ivSelector = (ImageView) convertView.findViewById(R.id.iv_selector);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if(isMultiColor) {
            // show color and hide bg
            holder.ivBG.setVisibility(View.GONE);
            holder.tvText.setVisibility(View.VISIBLE);
            holder.tvText.setBackgroundResource(R.drawable.circle_shape);
            // The cast requires circle_shape to inflate as a GradientDrawable. mutate() gives this
            // cell its own copy, so setting its colour leaves the other circles as they are.
            GradientDrawable drawable = (GradientDrawable) holder.tvText.getBackground().mutate();
            drawable.setColor(dataList.get(position).getColor());
            if(dataList.get(position).isSelected) {
                holder.ivSelector.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so selected and unselected cells share one
                // layout.
                holder.ivSelector.setVisibility(View.INVISIBLE);
            }
        } else if(!isTextnColor) {
            // show bg only
            holder.tvText.setVisibility(View.GONE);
            holder.ivSelector.setVisibility(View.GONE);
            holder.ivBG.setVisibility(View.VISIBLE);

            if (dataList.get(position).isSelected) {
                holder.ivBG.setBackgroundResource(dataList.get(position).selected_image);
            } else {
                holder.ivBG.setBackgroundResource(dataList.get(position).bg_image);
            }
        }
        return convertView;
    }

    static class ViewHolder {
        protected TextView tvText;
        protected ImageView ivBG;
        public ImageView ivSelector;
    }

    public static class TextnColor {
        public String text;
        public String bgColor;
        public boolean isSelected;
        public int bg_image;

        public int selected_image; // for image only

        /**
         * Any parse failure, such as a null or malformed string, yields 0, a fully transparent
         * colour, instead of throwing.
         */
        public int getColor() {
            int result = 0;
            try {
                result = Color.parseColor(bgColor);
            } catch (Exception e) {
            }
            return result;
        }
    }

    /**
     * notifyDataSetChanged makes an attached grid redraw with the new list.
     */
    public void setDataList(ArrayList<TextnColor> data) {
        dataList = data;

        notifyDataSetChanged();
    }

    public void setIsMultiColor(boolean value) {
        isMultiColor = value;
    }
}
