/*
 * Combines a four-column GridView of circle items, drawn by GridCircleImageAdapter, with an
 * inflated free-text row (id 101) placed below it. Selection lives in each item's isSelected
 * inside datalist, and selected_item holds the single chosen position or -1 for none. Grid clicks
 * and focus on the text field clear each other's choice. init runs from every constructor and
 * shows eight placeholder items until setData supplies datalist. That must happen before any click
 * or text-field focus, since both handlers index into it.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.lordavo.guide.R;
import com.lordavo.guide.fragment.CreateEventFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class GridCircleImage extends RelativeLayout {

    GridImageOnClickListener mGridImageOnClickListener;
    GridCircleImageAdapter mAdapter;
    private GridView mGridView;
    private int vertical_spacing = 15;
    private int horizontal_spacing = 30;

    EditText etExtraActivity;
    Context mContext;

    public ArrayList<GridCircleImageAdapter.TextnColor> datalist;
    public ArrayList<GridCircleImageAdapter.TextnColor> sampleList;

    /**
     * Drawable resource for the grid's selector, where 0 means an empty selector. Only the
     * two-argument constructor sets it, before init reads it.
     */
    int selector_id = 0;
    /**
     * Position of the single selected item. It is -1 when nothing is selected or the text field
     * has taken over the choice.
     */
    int selected_item = 0;

    boolean isMultipleSelection;
    boolean isMultiColor;

    public boolean needInputOthers;

    public interface GridImageOnClickListener {
        void onClick(int pos);
    }

    /**
     * Gives either typed text or null, never an empty string. It also returns null whenever the
     * text row is disabled.
     */
    public String getOtherActivityType() {
        if (needInputOthers && etExtraActivity != null && etExtraActivity.getText() != null && etExtraActivity.getText().length() > 0) {
            return etExtraActivity.getText().toString();
        }
        return null;
    }

    public GridCircleImage(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public GridCircleImage(Context context, int selector_id) {
        super(context);
        mContext = context;
        this.selector_id = selector_id;
        init();
    }

    public GridCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public GridCircleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }


    private void init() {
        this.removeAllViews();

        if (sampleList == null || sampleList.size() == 0) {
            // Placeholder items shown until real data is set
            sampleList = new ArrayList<GridCircleImageAdapter.TextnColor>();
            for (int i = 0; i < 8; i++) {
                GridCircleImageAdapter.TextnColor sample = new GridCircleImageAdapter.TextnColor();
                sample.text = "Car " + i;
                if (i % 2 == 1) {
                    sample.bgColor = "#FF0000";
                } else {
                    sample.bgColor = "#00FF00";
                }
                sampleList.add(sample);
            }
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not scaled by density.
        params.bottomMargin = 10;
        params.leftMargin = 10;
        params.rightMargin = 10;
        params.topMargin = 10;
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_RIGHT);

        mGridView = new GridView(mContext);
        mGridView.setLayoutParams(params);
        // A fixed id lets the text row be placed BELOW the grid.
        mGridView.setId(1010);
        // STRETCH_COLUMN_WIDTH widens the four columns to share the available width, so the 2px
        // value does not set their final size.
        mGridView.setColumnWidth(2);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(vertical_spacing);
        mGridView.setHorizontalSpacing(horizontal_spacing);
        mGridView.setNumColumns(4);
        // With no selector resource, an empty StateListDrawable means presses draw no highlight. A
        // given resource is drawn over the item instead.
        if(selector_id == 0) {
            mGridView.setSelector(new StateListDrawable());
            mGridView.setDrawSelectorOnTop(false);
        } else {
            mGridView.setSelector(getResources().getDrawable(selector_id));
            mGridView.setDrawSelectorOnTop(true);
        }
        mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        mAdapter = new GridCircleImageAdapter(mContext);

        mAdapter.setDataList(sampleList);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                            // Moving focus to the icon takes it from the text field, whose focus
                            // listener then hides the keyboard. If the lookup throws, the grid
                            // takes focus instead.
                            if (selected_item == -1 || (etExtraActivity != null && etExtraActivity.hasFocus())) {
                                try {
                                    GridCircleImage.this.findViewById(101).findViewById(R.id.iv_custom_activity_others).requestFocus();
                                } catch (Exception e) {
                                    mGridView.requestFocus();
                                }
                            }

                        // Tapping an unselected item clears all others and selects it, and tapping
                        // the selected item deselects it. For example, with item 2 selected,
                        // tapping 5 leaves only 5 selected and selected_item at 5. Tapping 5 again
                        // sets selected_item to -1.
                        if(!isMultipleSelection) {
                            if (!datalist.get(position).isSelected) {
                                for (int i = 0; i < datalist.size(); i++) {
                                    datalist.get(i).isSelected = false;
                                }

                                datalist.get(position).isSelected = true;
                                selected_item = position;
                            } else {
                                datalist.get(position).isSelected = false;
                                selected_item = -1;
                            }
                        } else {
                            // In multiple mode a tap only selects; nothing here clears an item.
                            datalist.get(position).isSelected = true;
                        }
                        // Any grid choice replaces a typed value.
                        etExtraActivity.setText("");

                        mAdapter.notifyDataSetChanged();
                        if (mGridImageOnClickListener != null) {
                                mGridImageOnClickListener.onClick(position);
                        }
                    }
                }
        );
        mGridView.setFocusable(true);
        mGridView.setClickable(true);
        addView(mGridView);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View extraView = inflater.inflate(R.layout.layout_activity_others, null);
        extraView.setId(101);

        etExtraActivity = (EditText) extraView.findViewById(R.id.et_custom_activity);
        etExtraActivity.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing the text field cancels the grid choice and turns the icon green.
                // Nothing changes when selected_item is already -1.
                if (hasFocus) {
                    if(selected_item >= 0) {
                        datalist.get(selected_item).isSelected = false;
                        mAdapter.notifyDataSetChanged();
                        selected_item = -1;
                        ((ImageView)findViewById(101).findViewById(R.id.iv_custom_activity_others)).setImageResource(R.drawable.icn_other_green);
                    }
                } else {
                    // On losing focus the keyboard is hidden, and the icon reverts only if nothing
                    // was typed.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etExtraActivity.getWindowToken(), 0);
                    if(etExtraActivity.getText().length() == 0) {
                        ((ImageView)findViewById(101).findViewById(R.id.iv_custom_activity_others)).setImageResource(R.drawable.icn_activity_other);
                    }
                }
            }
        });

        // Prefills the text field from the static value held by CreateEventFragment.
        if(CreateEventFragment.otherType != null && !CreateEventFragment.otherType.isEmpty()) {
            etExtraActivity.setText(CreateEventFragment.otherType);
            ((ImageView) extraView.findViewById(R.id.iv_custom_activity_others)).setImageResource(R.drawable.icn_other_green);
        }

        RelativeLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.BELOW, mGridView.getId());
        addView(extraView, param);

        // needInputOthers still has its default false when init runs from a constructor, so the
        // row starts hidden.
        if(!needInputOthers) {
            try {
                this.findViewById(101).setVisibility(GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setData(ArrayList<GridCircleImageAdapter.TextnColor> data, boolean isMultiColor) {
        this.isMultiColor = isMultiColor;
        datalist = data;
        if (mAdapter != null) {
            mAdapter.setIsMultiColor(isMultiColor);
            mAdapter.setDataList(datalist);
        }
    }

    public void setListener(GridImageOnClickListener mListener) {
        mGridImageOnClickListener = mListener;
    }

    /**
     * Maps -1 to 0, so callers cannot tell "none selected" from the first item.
     */
    public int getSelectedPos() {
        return selected_item >= 0 ? selected_item : 0;
    }

    /**
     * Sized for every item, then trimmed. With five items and 1 and 3 selected, it fills
     * [1,3,0,0,0] and returns [1,3].
     */
    public int[] getSelectedPosArray() {
        int[] result = new int[datalist.size()];
        int count = 0;
        for(int i = 0; i< datalist.size(); i++) {
            if(datalist.get(i).isSelected) {
                result[count++] = i;
            }
        }
        return Arrays.copyOf(result, count);
    }

    /** Set the item at specified index as selected
     * @param pos
     */
    public void setSelected(int pos) {
        // Marks pos selected without clearing other items. pos is stored in selected_item even
        // when out of range or when datalist is null.
        if (datalist != null && pos >= 0 && pos < datalist.size()) {
            datalist.get(pos).isSelected = true;
            selected_item = pos;
            mAdapter.notifyDataSetChanged();
        }

        selected_item = pos;
    }
    /**
     * Unlike the two-argument setData, this shows the text row when needInputOthers is set and
     * resizes the grid. It leaves the colour mode unchanged.
     */
    public void setData(ArrayList<GridCircleImageAdapter.TextnColor> data) {
        this.datalist = data;
        mAdapter.setDataList(datalist);
        if(needInputOthers) {
            try {
                this.findViewById(101).setVisibility(VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setGridViewHeightToWrapContent();
    }

    public GridCircleImageAdapter getAdapter() {
    	return mAdapter;
    }

    public void setGridViewHeightToWrapContent() {
        setGridViewHeightBasedOnChildren(mGridView);
    }

    public void setIsMultipleSelection(boolean value) {
        isMultipleSelection = value;
    }

    /**
     * Sums the height of the first cell in each row, then adds one vertical spacing per row. For 9
     * items, row is 2 plus 1 for the remainder, so 3. With 100px cells and spacing 15 the height
     * is 300 + 45 = 345. The divisor 4 matches setNumColumns(4).
     */
    private void setGridViewHeightBasedOnChildren(GridView gridView) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null)
            return;

        // UNSPECIFIED mode lets each cell take its natural size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        int row = (listAdapter.getCount()/4);
        if(listAdapter.getCount()%4 != 0) {
            row++;
        }
        // Measure the first item of each row
        for (int i = 0; i < listAdapter.getCount(); i+=4) {
            // The returned view is passed back in, so the adapter reuses one cell for every
            // measurement.
            view = listAdapter.getView(i, view, gridView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A spec of 0 is UNSPECIFIED with size 0, leaving the height unconstrained.
            view.measure(desiredWidth, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight + (gridView.getVerticalSpacing()*row);
        gridView.setLayoutParams(params);
        requestLayout();
    }
}
