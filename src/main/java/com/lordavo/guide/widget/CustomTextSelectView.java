/*
 * Builds a vertical stack of horizontal rows from a list of text items. Each item becomes a
 * rounded, clickable label, and a new row starts whenever the next label's estimated width would
 * pass the usable width. Each label's id is its index in data, which is how clicks find their
 * item. Clicks toggle each item's tempSelect, and count follows those toggles. init copies
 * isSelected back into tempSelect, so rebuilding through setData or notifyDataSetChanged drops
 * toggles not committed by saveData.
 */
package com.lordavo.guide.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.fragment.PersonalInfoDetailFragment;

import java.util.ArrayList;

/**
 * Shows selectable text items, wrapped into horizontal rows that fit the view width.
 */
public class CustomTextSelectView extends LinearLayout implements View.OnClickListener {
	/**
	 * Never null, because setData ignores a null argument. The constructors build from this empty
	 * list, which yields a single empty row.
	 */
	ArrayList<ObjectClass.TextSelectionItem> data = new ArrayList<ObjectClass.TextSelectionItem>();

	/**
	 * Width used by init for wrapping. onMeasure replaces it but does not rebuild the rows, so a
	 * new width only takes effect on the next init.
	 */
	int width = Configure.SCREEN_WIDTH;
	int height = (int) (100 * Configure.SCREEN_DENSITY);
	int textSize = 21;
    Paint paint;
	Rect bounds;
	/**
	 * Number of items whose tempSelect is true. init resets and recounts it, and each click
	 * changes it by one.
	 */
	int count;
    Context mContext;
	LinearLayout horizontalLayout;
    boolean isPersonalInfoDetail;

	public CustomTextSelectView(Context context) {
		super(context);
		mContext = context;
		this.setOrientation(VERTICAL);
		init();
	}

	public CustomTextSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOrientation(VERTICAL);
		init();
	}

	public CustomTextSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		this.setOrientation(VERTICAL);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

    /**
     * Rebuilds all rows so the label ids and count match the new list. prepareSelection runs on
     * every item before init copies isSelected into tempSelect.
     */
    public void setData(ArrayList<ObjectClass.TextSelectionItem> value) {
        if(value != null) {
            data = value;
            for(int i = 0; i< data.size(); i++) {
                data.get(i).prepareSelection();
            }
            init();
        }
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		width = widthSpecSize;
		height = heightSpecSize;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init() {
		// Discards existing rows so a repeated init never duplicates labels.
		this.removeAllViews();
		int sum = 0;
		count = 0;

		horizontalLayout = new LinearLayout(getContext());
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins((int) (15 * Configure.SCREEN_DENSITY), 0, (int) (15 * Configure.SCREEN_DENSITY), (int) (5 * Configure.SCREEN_DENSITY));
		horizontalLayout.setLayoutParams(params);

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins((int) (5 * Configure.SCREEN_DENSITY), 0, (int) (5 * Configure.SCREEN_DENSITY), 0);

		// Each item costs its text width plus 35dp, and a row may hold up to the width minus 30dp.
		// At density 2 and width 720 the limit is 660. With 100px texts each label costs 170, so
		// three labels fit (510) and the fourth (680) starts a new row with sum reset to 170.
		for (int i = 0; i < data.size(); i++) {
			TextView tv = new TextView(mContext);
			tv.setPadding((int) (7 * Configure.SCREEN_DENSITY), (int) (3 * Configure.SCREEN_DENSITY), (int) (7 * Configure.SCREEN_DENSITY), (int) (3 * Configure.SCREEN_DENSITY));
			tv.setTextColor(getResources().getColor(R.color.white));
			tv.setTextSize(textSize);
			tv.setLayoutParams(params1);
			tv.setBackgroundResource(R.drawable.grey_bg_round_corner);
			tv.setText(data.get(i).text);
			tv.setSingleLine();
			// The index doubles as the view id so onClick can map a label back to data.
			tv.setId(i);
			tv.setOnClickListener(this);

            data.get(i).tempSelect = data.get(i).isSelected;
			if (data.get(i).tempSelect) {
				count++;
				tv.setBackgroundResource(R.drawable.green_bg_round_corner);
			} else {
				tv.setBackgroundResource(R.drawable.grey_bg_round_corner);
			}

			// The paint is read after setTextSize so the measured bounds use the label's real
			// size.
			paint = tv.getPaint();
			bounds = new Rect();
			paint.getTextBounds(data.get(i).text, 0, data.get(i).text.length(), bounds);
			// If the very first item alone exceeds the limit, the still-empty first row is added
			// before it.
			if (sum + bounds.width() + (int) (35 * Configure.SCREEN_DENSITY) > width - 30.0f * Configure.SCREEN_DENSITY) {
				addTextViewToLayout(tv, true);
				sum = 0;
				sum = sum + bounds.width() + (int) (35 * Configure.SCREEN_DENSITY);
			} else {
				sum = sum + bounds.width() + (int) (35 * Configure.SCREEN_DENSITY);
				addTextViewToLayout(tv, false);
			}
		}
		// The last row is added only here, because addTextViewToLayout attaches a row only when it
		// opens the next one.
		addView(horizontalLayout);
	}

	/**
	 * With newLayout true, attaches the current row to this view, opens a fresh row with the same
	 * margins and puts view first in it. Otherwise view is appended to the current row.
	 */
	private void addTextViewToLayout(TextView view, boolean newLayout) {
		if (!newLayout) {
			horizontalLayout.addView(view);
		} else {
			addView(horizontalLayout);
			horizontalLayout = new LinearLayout(getContext());
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) (15 * Configure.SCREEN_DENSITY), 0, (int) (15 * Configure.SCREEN_DENSITY), (int) (5 * Configure.SCREEN_DENSITY));
			horizontalLayout.setLayoutParams(params);
			horizontalLayout.addView(view);
		}
	}

	@Override
	public void onClick(View v) {
        // Flips the clicked item's tempSelect and keeps count in step. isSelected is left
        // untouched.
        data.get(v.getId()).tempSelect = ! data.get(v.getId()).tempSelect;
        if (data.get(v.getId()).tempSelect) {
            count++;
            ((TextView) findViewById(v.getId())).setBackgroundResource(R.drawable.green_bg_round_corner);
        } else {
            ((TextView)findViewById(v.getId())).setBackgroundResource(R.drawable.grey_bg_round_corner);
            count--;
        }
		// When the view is used on the personal-info screen, every click sets that fragment's
		// static edited flag.
		if(isPersonalInfoDetail) {
			PersonalInfoDetailFragment.has_edited = true;
		}
	}

	/***
	 * @return number of selected items
	 */
	public int getNumOfSelectedItems() {
		// Counts tempSelect, so it includes toggles that have not been saved.
		return count;
	}

	public void notifyDataSetChanged() {
		init();
	}

    /**
     * Calls commitSelection on each item. This view never writes isSelected itself.
     */
    public void saveData() {
        for(int i = 0; i < data.size(); i++) {
            data.get(i).commitSelection();
        }
    }

    public void setIsPersonalInfoDetail(boolean value) {
        isPersonalInfoDetail = value;
    }
}
