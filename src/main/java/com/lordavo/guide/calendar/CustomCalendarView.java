/*
 * Month-grid view of seven columns that pages through months on horizontal swipes. Each swipe
 * moves the adapter's calendar, then has the adapter rebuild its days and redraw.
 */
package com.lordavo.guide.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

import com.lordavo.guide.fragment.CalendarEventsFragment;

import java.util.Calendar;

/**
 * Month grid of CalendarAdapter over the shared CalendarEventsFragment.calendar. A horizontal
 * swipe changes the month: right to left shows the next one, left to right the previous one.
 */
public class CustomCalendarView extends GridView {
	CalendarAdapter mAdapter;
	GestureDetector mGestureDetector;

	public CustomCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(7);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		mAdapter = new CalendarAdapter(context, CalendarEventsFragment.calendar);
		setAdapter(mAdapter);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the down event was not seen. Flings that are more vertical
				// than horizontal are left for scrolling: a swipe at velocity (800, 300) pages,
				// while one at (300, 800) does not.
				if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				if (e2.getX() < e1.getX()) {
					nextMonth();
				} else {
					prevMonth();
				}
				return true;
			}
		});
	}

	@Override
	public CalendarAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the cells handle it, so a swipe that starts on a
		// cell still pages. The super call keeps taps working.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Every week row is shown, even inside a parent that would give the grid less height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the size must fit in the remaining
		// 30. Shifting right by two gives a very large size that still fits.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	public void nextMonth() {
		mAdapter.cal.add(Calendar.MONTH, 1);
		showMonth();
	}

	public void prevMonth() {
		mAdapter.cal.set(Calendar.MONTH, mAdapter.getPrevMonth());
		showMonth();
	}

	/**
	 * refreshDays tells the month listener, which reloads that month's events.
	 */
	private void showMonth() {
		mAdapter.refreshDays();
		mAdapter.notifyDataSetChanged();
	}
}
