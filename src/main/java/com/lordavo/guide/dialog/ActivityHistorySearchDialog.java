/*
 * Dialog that gathers search filters for the activity history and passes them to a callback. Each
 * filter is held in a field and mirrored in its label. List pickers open as plain item dialogs,
 * and dates open in a DatePickerDialog. connectViews wires every tappable view to onClick and
 * starts from a reset state; the search button reads the keyword, converts the values and
 * dismisses the dialog.
 */
package com.lordavo.guide.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.R;
import com.lordavo.guide.fragment.ActivityHistoryFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Search filters for the activity history: type, province and city, a keyword and a date range.
 * Search hands them to the callback (the type as its 1-based code, "-1" for any; dates as
 * yyyy-MM-dd; unset filters as null) and closes. Reset clears every filter.
 */
public class ActivityHistorySearchDialog extends BasicDialog implements View.OnClickListener {
	ActivityHistoryFragment.SearchDialogCallback mCallback;
	TextView tvType, tvProvince, tvCity;
	TextView tvFrom[] = new TextView[3], tvTo[] = new TextView[3];
	EditText etKeyword;
	/**
	 * Index into Configure.activityTypes, or -1 for any type.
	 */
	int selected_type;
	/**
	 * Null means the filter is unset; dates are held as yyyy-MM-dd.
	 */
	String province, city, start_date, end_date;

	public ActivityHistorySearchDialog(Context context, ActivityHistoryFragment.SearchDialogCallback callback) {
		super(context, R.style.SlideDialogTheme);
		mCallback = callback;
	}

	@Override
	protected int setLayoutID() {
		return R.layout.dialog_activity_history_search;
	}

	@Override
	protected void connectViews() {
		tvType = (TextView) findViewById(R.id.tv_activity_search_type);
		tvProvince = (TextView) findViewById(R.id.tv_province);
		tvCity = (TextView) findViewById(R.id.tv_city);
		etKeyword = (EditText) findViewById(R.id.et_activity_search_theme);
		tvFrom[0] = (TextView) findViewById(R.id.tv_activity_search_from_year);
		tvFrom[1] = (TextView) findViewById(R.id.tv_activity_search_from_month);
		tvFrom[2] = (TextView) findViewById(R.id.tv_activity_search_from_day);
		tvTo[0] = (TextView) findViewById(R.id.tv_activity_search_to_year);
		tvTo[1] = (TextView) findViewById(R.id.tv_activity_search_to_month);
		tvTo[2] = (TextView) findViewById(R.id.tv_activity_search_to_day);
		int ids[] = { R.id.ll_search_activity_history_type, R.id.tv_province, R.id.tv_city,
				R.id.ll_activity_search_from_date, R.id.ll_activity_search_to_date,
				R.id.tv_activity_history_reset, R.id.tv_activity_history_search };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// Runs once the layout is set, so every filter starts empty and shows its placeholder.
		reset();
	}

	private void reset() {
		selected_type = -1;
		province = city = start_date = end_date = null;
		tvType.setText(R.string.search_type_placeholder);
		tvProvince.setText(R.string.province);
		tvCity.setText(R.string.city);
		etKeyword.setText("");
		showDate(tvFrom, null);
		showDate(tvTo, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_search_activity_history_type:
			showList(Configure.activityTypes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected_type = which;
					tvType.setText(Configure.activityTypes[which]);
				}
			});
			break;
		case R.id.tv_province:
			// The province list is read at the moment of the tap. The array is final so that the
			// listener can index it.
			final String provinces[] = LordavoGuideMainActivity.alProvinces.toArray(new String[0]);
			showList(provinces, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					province = provinces[which];
					// A city belongs to one province, so choosing a province clears the city and
					// restores its label.
					city = null;
					tvProvince.setText(province);
					tvCity.setText(R.string.city);
				}
			});
			break;
		case R.id.tv_city:
			// With no province chosen, or a province without cities, the tap does nothing.
			ArrayList<String> alCities = province == null ? null : LordavoGuideMainActivity.mapCities.get(province);
			if (alCities == null || alCities.isEmpty())
				break;
			final String cities[] = alCities.toArray(new String[0]);
			showList(cities, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					city = cities[which];
					tvCity.setText(city);
				}
			});
			break;
		case R.id.ll_activity_search_from_date:
			pickDate(true);
			break;
		case R.id.ll_activity_search_to_date:
			pickDate(false);
			break;
		case R.id.tv_activity_history_reset:
			reset();
			break;
		case R.id.tv_activity_history_search:
			String keyword = etKeyword.getText().toString().trim();
			// The type is sent as a 1-based code: list index 0 becomes "1", and no choice becomes
			// "-1". A blank or whitespace-only keyword becomes null.
			mCallback.setSearchCriteria(selected_type < 0 ? "-1" : "" + (selected_type + 1), province, city,
					keyword.isEmpty() ? null : keyword, start_date, end_date);
			dismiss();
			break;
		}
	}

	private void showList(String items[], DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(mContext).setItems(items, listener).show();
	}

	private void pickDate(final boolean from) {
		// The picker always opens on today's date, not on the date chosen before.
		Calendar c = Calendar.getInstance();
		new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, so the picker's month 2 and day 5 give a string
				// ending in "-03-05".
				String date = String.format("%04d-%02d-%02d", year, month + 1, day);
				if (from)
					start_date = date;
				else
					end_date = date;
				showDate(from ? tvFrom : tvTo, date);
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	/**
	 * Shows year, month and day of a yyyy-MM-dd date, or their labels when date is null.
	 */
	private void showDate(TextView tv[], String date) {
		if (date == null) {
			tv[0].setText(R.string.year);
			tv[1].setText(R.string.month);
			tv[2].setText(R.string.day);
		} else {
			// Splitting a yyyy-MM-dd string on "-" gives exactly three parts, year, month and day,
			// in the order of the three views.
			String parts[] = date.split("-");
			for (int i = 0; i < 3; i++)
				tv[i].setText(parts[i]);
		}
	}
}
