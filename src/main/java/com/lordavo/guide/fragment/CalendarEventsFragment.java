/*
 * Shows a tour guide's activities for one month as a calendar plus a list, and routes taps to
 * preview, editing, attendance and participant screens. On start it reads the login from the host
 * activity. getActivities then fetches the month held by the shared static calendar. Its reply
 * becomes alActivities, which createListData sorts and turns into mEvents for both the calendar
 * adapter and the list adapter. Month changes in the calendar call back into getActivities, while
 * list rows, QR scans and notification arguments each fetch one activity's detail through a single
 * shared task field before navigating.
 */
package com.lordavo.guide.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.CalendarEventsListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.calendar.CalendarAdapter;
import com.lordavo.guide.calendar.CustomCalendarView;
import com.lordavo.guide.dialog.PreviewWebDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Views are bound in connectViews and loading starts in onActivityCreated; mParentActivity has to
 * be a LordavoGuideMainActivity, since every navigation call here casts it to that type.
 */
public class CalendarEventsFragment extends BaseFragment implements View.OnClickListener {
	CustomCalendarView mCustomCalendarView;
	TextView tvCreateEvents;
	ImageView ivCalBG, ivMyInfo, ivQRCodeScanner, ivAboutUs, ivCreateActivities;
	ListView lvCalendarActivities;
	RelativeLayout rlListView;
	ProgressBar pb;
	/**
	 * Static, so it is shared by every instance of this fragment; it is created only while still
	 * null and supplies the year and month loaded in onActivityCreated.
	 */
	public static Calendar calendar;
	CalendarAdapter mCalendarAdapter;

	/**
	 * Display rows built from alActivities by createListData; the calendar adapter and the list
	 * adapter are both handed this list.
	 */
	ArrayList<ObjectClass.CalendarEventsObject> mEvents;

	/**
	 * Set in onActivityCreated and onResume, cleared in onDestroyView; the month, image and detail
	 * callbacks return early while it is false.
	 */
	boolean isCalendarFragment;
	ConnectionManager.HasCreatedActivityTask mHasCreatedActivityTask;
	ConnectionManager.GetActivityDetailTask mGetActivityDetailTask;
	ConnectionManager.GetSingleActivityDetailTask mGetSingleActivityDetailTask;
	ConnectionManager.GetCachedImageTask mGetCachedImageTask;
	PreviewWebDialog mPreviewWebDialog;

	/**
	 * Arguments are attached only for a non-null bundle, so otherwise getArguments() stays null
	 * and onActivityCreated skips the notification path.
	 */
	public static BaseFragment newInstance(Bundle bundle) {
		BaseFragment fragment = new CalendarEventsFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_calendar_events;
	}

	@Override
	protected void connectViews() {
		tvCreateEvents = (TextView) findViewById(R.id.tv_calendar_create_events);
		lvCalendarActivities = (ListView) findViewById(R.id.lv_calendar_events);
		rlListView = (RelativeLayout) findViewById(R.id.rl_calendar_listview);
		ivCalBG = (ImageView) findViewById(R.id.iv_cal_bg);
		pb = (ProgressBar) findViewById(R.id.pb);

		// The shared header's left image becomes the profile button and its first right image the
		// scanner; these, with about-us and create, all report to onClick.
		ivMyInfo = (ImageView) findViewById(R.id.iv_header_left);
		ivMyInfo.setImageResource(R.drawable.btn_my_profile);

		ivQRCodeScanner = (ImageView) findViewById(R.id.iv_header_right1);
		ivAboutUs = (ImageView) findViewById(R.id.iv_about_us);
		ivQRCodeScanner.setImageResource(R.drawable.icon_scanner);
		ivQRCodeScanner.setOnClickListener(this);
		ivMyInfo.setOnClickListener(this);
		ivAboutUs.setOnClickListener(this);
		tvCreateEvents.setOnClickListener(this);
	}

	@Override
	protected void setTextLang() {
	}

	/**
	 * Hides the list when there are no events; otherwise the adapter is created once per view,
	 * since onDestroyView nulls it, and is given mEvents on every call.
	 */
	private void initListView() {
		if (mEvents == null || mEvents.size() == 0) {
			lvCalendarActivities.setVisibility(View.GONE);
			return;
		}
		lvCalendarActivities.setVisibility(View.VISIBLE);
		if (mCalendarEventsListAdapter == null) {
			mCalendarEventsListAdapter = new CalendarEventsListAdapter(getContext(),
					R.layout.layout_calendar_list_item, tvParticipantsClickListener);
			lvCalendarActivities.setAdapter(mCalendarEventsListAdapter);
		}
		mCalendarEventsListAdapter.setValueList(mEvents);
		lvCalendarActivities.setOnItemClickListener(mOnItemClickListener);
		mCalendarEventsListAdapter.notifyDataSetChanged();

		// After 100 ms the list scrolls to the first event starting today or later, falling back
		// to row 0 when all are past; for start days yesterday, today and next week it selects row
		// 1. With a single event it does not scroll.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mEvents.size() > 1) {
					int event_pos = 0;
					for (int i = 0; i < mEvents.size(); i++) {
						if (today.isSmallerThan(mEvents.get(i).startDay)
								|| today.isSameDay(mEvents.get(i).startDay)) {
							event_pos = i;
							break;
						}
					}
					lvCalendarActivities.setSelection(event_pos);
				}
			}
		}, 100);
	}

	/**
	 * Binds the calendar view, routes its month changes to mCalendarMonthChangedListener and hands
	 * it the current events.
	 */
	private void initCalendarView() {
		mCustomCalendarView = (CustomCalendarView) findViewById(R.id.calendar);
		mCustomCalendarView.getAdapter().setCalendarMonthChangedListener(
				mCalendarMonthChangedListener);
		mCustomCalendarView.getAdapter().setEvents(mEvents);
	}

	/**
	 * Rebuilds mEvents from alActivities in place, sorts them, then refreshes the calendar and
	 * list. The calendar must get the sorted list before the list view reads it. alActivities is
	 * put in the same start-date order first, so a row's position indexes both lists.
	 */
	private void createListData() {
		// Orders the raw details by start date; equal dates compare as 0, which Collections.sort
		// keeps in their prior order.
		Collections.sort(alActivities, new Comparator<ObjectClass.ActivityDetailObject>() {
			@Override
			public int compare(ObjectClass.ActivityDetailObject l, ObjectClass.ActivityDetailObject r) {
				return l.start_date.isSmallerThan(r.start_date) ? -1 : r.start_date.isSmallerThan(l.start_date) ? 1 : 0;
			}
		});
		if (mEvents == null) {
			mEvents = new ArrayList<ObjectClass.CalendarEventsObject>();
		} else {
			mEvents.clear();
		}
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < alActivities.size(); i++) {
			ObjectClass.ActivityDetailObject activityDetail = alActivities.get(i);
			ObjectClass.CalendarEventsObject obj = new ObjectClass.CalendarEventsObject();
			obj.unlimited_ppl = activityDetail.unlimited_ppl;
			obj.participants_max = activityDetail.participants_max;
			obj.published = activityDetail.published;
			obj.completed = activityDetail.isDataComplete(getContext());

			obj.event_name = activityDetail.title;
			if (obj.event_name == null || obj.event_name.isEmpty()) {
				obj.event_name = getResources().getString(R.string.default_activity_name);
			}
			// A negative activity_type marks a custom type: no icon is used and the custom type
			// text is kept; otherwise the type indexes Configure.activityIcons.
			if (activityDetail.activity_type < 0) {
				obj.event_icon_id = -1;
				obj.otherType = activityDetail.other_activity_type;
			} else {
				obj.event_icon_id = Configure.activityIcons[activityDetail.activity_type];
			}
			obj.participants_num = activityDetail.joined_ppl;
			obj.event_color = activityDetail.getColor();

			obj.startDay = activityDetail.start_date;
			obj.endDay = activityDetail.end_date;
			// c is reused, so every event gets the same time of day, 05:00:00, and the same
			// millisecond field, which set() leaves untouched; events on one date thus get equal
			// start_day_millis and order by date alone. startDay.month is passed as Calendar's
			// 0-based month, the same form today is built from.
			c.set(obj.startDay.year, obj.startDay.month, obj.startDay.day, 5, 0, 0);
			obj.start_day_millis = c.getTimeInMillis();
			obj.is_half_day_event = activityDetail.is_half_day_event;
			obj.start_time = activityDetail.start_time;
			mEvents.add(obj);
		}
		// Collections.sort is stable, and alActivities is already in date order, so equal days
		// keep the same relative order in both lists.
		Collections.sort(mEvents, new SortEventByStartDate());

		initCalendarView();

		initListView();

	}

	/**
	 * Orders rows by start_day_millis; Long.compare avoids the overflow that subtracting two long
	 * values and casting to int could cause.
	 */
	public class SortEventByStartDate implements Comparator<ObjectClass.CalendarEventsObject> {
		@Override
		public int compare(ObjectClass.CalendarEventsObject objLeft, ObjectClass.CalendarEventsObject objRight) {
			return Long.compare(objLeft.start_day_millis, objRight.start_day_millis);
		}
	}

	CalendarEventsListAdapter mCalendarEventsListAdapter;

	/**
	 * Activity details for the loaded month, replaced by each non-empty fetch and sorted by
	 * createListData; list positions and row view tags index into it.
	 */
	ArrayList<ObjectClass.ActivityDetailObject> alActivities;

	/**
	 * month arrives 0-based as in Calendar and is sent 1-based, so month 0 is requested as "1".
	 */
	private void getActivities(int year, int month) {
		// Offline, an alert is shown and the old activities are cleared; the month listener is
		// still attached so months can be switched, but nothing is requested.
		if (!Utility.isConnectedToNetwork(getContext())) {
			showNoNetworkConnection();

			if (alActivities == null) {
				alActivities = new ArrayList<ObjectClass.ActivityDetailObject>();
			} else {
				alActivities.clear();
			}
			mCustomCalendarView = (CustomCalendarView) findViewById(R.id.calendar);
			mCustomCalendarView.getAdapter().setCalendarMonthChangedListener(
					mCalendarMonthChangedListener);
			lvCalendarActivities.setVisibility(View.GONE);
			return;
		}
		// Any earlier month request is cancelled before the new one starts, so the field holds
		// only the latest request.
		if (mGetActivityDetailTask != null) {
			mGetActivityDetailTask.cancel(true);
		}
		mGetActivityDetailTask = new ConnectionManager.GetActivityDetailTask() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				pb.setVisibility(View.VISIBLE);
				lvCalendarActivities.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPostExecute(ArrayList<ObjectClass.ActivityDetailObject> result) {
				// The progress bar is hidden even after the view is destroyed; everything after
				// the flag check runs only while the fragment is active.
				pb.setVisibility(View.GONE);
				super.onPostExecute(result);
				if (!isCalendarFragment) {
					return;
				}
				lvCalendarActivities.setVisibility(View.VISIBLE);
				// A non-empty reply replaces alActivities and rebuilds both views; a null or empty
				// one empties alActivities, rewires the month listener and hides the list.
				if (result != null && result.size() > 0) {
					alActivities = result;
					createListData();
				} else {
					if (alActivities == null) {
						alActivities = new ArrayList<ObjectClass.ActivityDetailObject>();
					} else {
						alActivities.clear();
					}
					mCustomCalendarView = (CustomCalendarView) CalendarEventsFragment.this.findViewById(R.id.calendar);
					mCustomCalendarView.getAdapter().setCalendarMonthChangedListener(
							mCalendarMonthChangedListener);
					lvCalendarActivities.setVisibility(View.GONE);
				}
			}
		};
		// Uses the token and guide id from loginResult, so this needs onActivityCreated to have
		// stored a non-null login first.
		mGetActivityDetailTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				"" + year, "" + (month + 1));
		mGetActivityDetailTask.execute();
	}

	ObjectClass.LoginResultObject loginResult;

	/**
	 * Today's date from the device clock, built from cal; used to pick the row to scroll to and to
	 * decide what a participants tap opens.
	 */
	ObjectClass.DayObj today;
	Calendar cal;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isCalendarFragment = true;
		cal = Calendar.getInstance();
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		today = new ObjectClass.DayObj(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH),
				cal.get(Calendar.YEAR));

		// A missing login sends the user back to the login screen and nothing is loaded.
		loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
		if (loginResult == null) {
			((LordavoGuideMainActivity) mParentActivity).backToLogin();
		} else {
			int month = calendar.get(Calendar.MONTH);
			// The background is set only when all 12 bitmaps exist, indexed by the 0-based month,
			// so month 11 uses the twelfth.
			if (AppApplication.alCalBGs != null && AppApplication.alCalBGs.size() == 12) {
				ivCalBG.setBackground(new BitmapDrawable(getResources(), AppApplication.alCalBGs.get(month)));
			}
			// A notification's activity id opens attendance for it; the key is then removed so the
			// same arguments do not trigger it again.
			if (getArguments() != null && getArguments().containsKey("bundle_activity_id")) {
				notificationClickToAttendanceFragment(getArguments().getString(
						"bundle_activity_id"));
				getArguments().remove("bundle_activity_id");
			}
			getActivities(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
		}
	}

	@Override
	public void onClick(View v) {
		// Profile, about-us and create taps log a StatService event code with its text before
		// navigating; the scanner is started for result with CALENDAR_QRCODE_SCANNER, which
		// onActivityResult answers.
		switch (v.getId()) {
		case R.id.iv_header_left:
			StatService.onEvent(getContext(), "2006", getResources()
					.getString(R.string.code2006));
			((LordavoGuideMainActivity) mParentActivity).startPersonalInfoFragment(null);
			break;
		case R.id.iv_about_us:
			StatService.onEvent(getContext(), "2007", getResources()
					.getString(R.string.code2007));
			((LordavoGuideMainActivity) mParentActivity).startAboutUsFragment(null);
			break;
		case R.id.iv_header_right1:
			((LordavoGuideMainActivity) mParentActivity).startQRCodeScannerActivityForResult(
					CALENDAR_QRCODE_SCANNER, null);
			break;
		case R.id.tv_calendar_create_events:
			StatService.onEvent(getContext(), "2004", getResources()
					.getString(R.string.code2004));
			((LordavoGuideMainActivity) mParentActivity).startCreateActivityFragment(null);
			break;
		}
	}

	/**
	 * Alert whose positive button opens the more-info screen and whose negative button only
	 * dismisses.
	 */
	private void showGuideInfoNotCompleteDialog() {
		Utility.showAlert(getContext(), null, getContext().getResources().getString(
				R.string.guide_info_not_complete_msg), getContext().getResources().getString(
				R.string.guide_info_not_complete_pos), getContext().getResources().getString(
				R.string.guide_info_not_complete_neg),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((LordavoGuideMainActivity) mParentActivity).startMoreInfoFragment(null);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, false);
	}

	/**
	 * Opens attendance with the edit-participants flag set, passing the whole activity object.
	 */
	private void checkParticipants(ObjectClass.ActivityDetailObject obj) {
		Bundle b = new Bundle();
		b.putSerializable("bundle_create_activity_object", obj);
		b.putBoolean("bundle_edit_activity_praticipants", true);
		((LordavoGuideMainActivity) mParentActivity).startTakeAttendanceFragment(b);
	}

	/**
	 * getImages counts finished downloads in imageDownloaded and rebuilds the lists when it equals
	 * imageDownloadCounter, so the expected total has to be in imageDownloadCounter before any
	 * download finishes.
	 */
	int imageDownloadCounter = 0;
	int imageDownloaded = 0;

	/**
	 * Stores one downloaded picture, encoded, into obj: dayNum -1 targets the highlight pictures,
	 * any other value is a day-planning index and is skipped when out of range; which_pic 1 and 2
	 * pick those slots, any other value the third.
	 */
	public void getImages(String url, final ObjectClass.ActivityDetailObject obj, final int which_pic,
			final int dayNum) {
		Utility.Log("image:" + url);
		mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(mParentActivity, url) {
			@Override
			public void onPostExecute(Bitmap result) {
				Utility.Log("GetCachedImageTask");
				if (!isCalendarFragment) {
					return;
				}

				if (result != null) {
					if (dayNum == -1) {
						if (which_pic == 1) {
							obj.highlight_pic1 = Utility.encodeBitmap(result);
						} else if (which_pic == 2) {
							obj.highlight_pic2 = Utility.encodeBitmap(result);
						} else {
							obj.highlight_pic3 = Utility.encodeBitmap(result);
						}
					} else {
						if (dayNum >= 0 && dayNum < obj.alDayPlannings.size()) {
							if (which_pic == 1) {
								obj.alDayPlannings.get(dayNum).activity_pics1 = Utility
										.encodeBitmap(result);
							} else if (which_pic == 2) {
								obj.alDayPlannings.get(dayNum).activity_pics2 = Utility
										.encodeBitmap(result);
							} else {
								obj.alDayPlannings.get(dayNum).activity_pics3 = Utility
										.encodeBitmap(result);
							}
						}
					}
				}

				// A null bitmap still counts as finished, so one failed image does not hold back
				// the rebuild.
				imageDownloaded++;
				Utility.Log("CalendarEvent", "Images downloaded:" + imageDownloaded);
				if (imageDownloadCounter == imageDownloaded) {
					createListData();
				}
			}
		};
		mGetCachedImageTask.execute();
	}

	/**
	 * The row position indexes alActivities directly, since createListData sorts it into the same
	 * order as mEvents.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position >= 0 && position < alActivities.size()) {
				getSingleEventDetail(alActivities.get(position).activity_id, position);
			}
		}
	};

	/**
	 * The three detail requests share mGetSingleActivityDetailTask, so starting any of them
	 * cancels whichever was running.
	 */
	private void getSingleEventDetail(String activity_id, final int position) {
		if (mGetSingleActivityDetailTask != null) {
			mGetSingleActivityDetailTask.cancel(true);
		}
		mGetSingleActivityDetailTask = new ConnectionManager.GetSingleActivityDetailTask() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(ObjectClass.ActivityDetailObject result) {
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
				if (!isCalendarFragment) {
					return;
				}
				ObjectClass.ActivityDetailObject obj;
				// On success the fresh detail replaces the cached entry at position; on failure
				// the cached entry is used, so the tap still navigates.
				if (result != null) {
					obj = result;
					alActivities.remove(position);
					alActivities.add(position, result);
				} else {
					obj = alActivities.get(position);
				}
				Bundle b = new Bundle();
				b.putSerializable("bundle_create_activity_object", obj);
				// Published activities open in preview with editing allowed; unpublished ones open
				// in the create-activity editor.
				if (obj.published) {
					b.putBoolean("bundle_can_edit_preview", true);
					((LordavoGuideMainActivity) mParentActivity).startPreviewFragment(b);
				} else {
					((LordavoGuideMainActivity) mParentActivity).startCreateActivityFragment(b);
				}
			}
		};
		mGetSingleActivityDetailTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				activity_id);
		mGetSingleActivityDetailTask.execute();
	}

	/**
	 * Unlike a list tap, nothing opens when the fetch fails, and the edit flag is set only for
	 * published activities.
	 */
	private void previewFromQRCode(String activity_id) {
		if (mGetSingleActivityDetailTask != null) {
			mGetSingleActivityDetailTask.cancel(true);
		}
		mGetSingleActivityDetailTask = new ConnectionManager.GetSingleActivityDetailTask() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(ObjectClass.ActivityDetailObject result) {
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
				if (!isCalendarFragment) {
					return;
				}
				if (result != null) {
					Bundle b = new Bundle();
					b.putSerializable("bundle_create_activity_object", result);
					if (result.published) {
						b.putBoolean("bundle_can_edit_preview", true);
					}
					((LordavoGuideMainActivity) mParentActivity).startPreviewFragment(b);
				}
			}
		};
		mGetSingleActivityDetailTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				activity_id);
		mGetSingleActivityDetailTask.execute();
	}

	/**
	 * Handles a notification's activity id; the participants screen opens only once the detail
	 * arrives.
	 */
	private void notificationClickToAttendanceFragment(String activity_id) {
		if (mGetSingleActivityDetailTask != null) {
			mGetSingleActivityDetailTask.cancel(true);
		}
		mGetSingleActivityDetailTask = new ConnectionManager.GetSingleActivityDetailTask() {
			@Override
			public void onPreExecute() {
				super.onPreExecute();
				pb.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPostExecute(ObjectClass.ActivityDetailObject result) {
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
				if (!isCalendarFragment) {
					return;
				}
				if (result != null) {
					checkParticipants(result);
				}
			}
		};
		mGetSingleActivityDetailTask.setParams(loginResult.token, loginResult.guide_info.guide_id,
				activity_id);
		mGetSingleActivityDetailTask.execute();
	}

	/**
	 * Any preview dialog still held is cancelled first, so only one is shown.
	 */
	private void previewUsingInAppBrowser(String link) {
		if (mPreviewWebDialog != null) {
			mPreviewWebDialog.cancel();
		}
		mPreviewWebDialog = new PreviewWebDialog(getActivity());
		mPreviewWebDialog.show();
		mPreviewWebDialog.loadUrl(link);
	}

	private static final int CALENDAR_QRCODE_SCANNER = 101;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.Log("Calendar Events Fragment", "onActivityResult requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		// data is read only for an OK result of the scanner request.
		if (resultCode == Activity.RESULT_OK && requestCode == CALENDAR_QRCODE_SCANNER) {
			String result = data.getStringExtra("bundle_qrcode_result");

			if (result != null && !result.isEmpty()) {
				// Text in the activity-id format containing "preview=2" is previewed inside the
				// app, other text starting with "http" opens in the in-app browser, and anything
				// else is ignored.
				if (result.startsWith(Configure.ACTIVITY_ID_QRCODE_FORMAT)
						&& result.contains("preview=2")) {
					// the id sits between "/activity/" and the "?" that starts the query
					int start = result.indexOf("/activity/");
					int end = result.indexOf("?", start);
					// 10 is the length of "/activity/", so the id starts right after that marker.
					// For example, ".../activity/42?preview=2" or ".../activity/42?a=1&preview=2"
					// gives "42".
					String activity_id = result.substring(start + 10, end);
					previewFromQRCode(activity_id);
				} else if (result.startsWith("http")) {
					previewUsingInAppBrowser(result);
				}
			}
		}
	}

	/**
	 * Reloads the newly shown month and swaps in its background under the same 12-bitmap check.
	 */
	CalendarAdapter.CalendarMonthChangedListener mCalendarMonthChangedListener = new CalendarAdapter.CalendarMonthChangedListener() {

		@Override
		public void onDateChanged(int year, int month) {
			getActivities(year, month);
			if (AppApplication.alCalBGs != null && AppApplication.alCalBGs.size() == 12) {
				ivCalBG.setBackground(new BitmapDrawable(getResources(), AppApplication.alCalBGs.get(month)));
			}
		}
	};

	/**
	 * 3,600,000 ms, the window before a same-day start in which a participants tap opens
	 * attendance directly.
	 */
	private static final long ONE_HOUR_MILLIS = 1 * 60 * 60 * 1000;

	/**
	 * The view tag holds the row position into alActivities. For an activity starting today,
	 * start_time "HH:mm" is set on today's date; if that is at most an hour away or already past,
	 * attendance opens, so at 09:30 a 10:15 start opens attendance and an 11:00 start opens
	 * participants. Later dates open participants, earlier dates do nothing.
	 */
	View.OnClickListener tvParticipantsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				int position = (Integer) v.getTag();
				ObjectClass.ActivityDetailObject obj = alActivities.get(position);

				if (today.isSameDay(obj.start_date)) {
					Calendar cToday = Calendar.getInstance();
					String[] val = obj.start_time.split(":");
					Calendar cStart = Calendar.getInstance();
					// If parsing throws, fields already set stay and the rest keep the current
					// time; with no readable hour the gap is near zero and attendance opens.
					try {
						cStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(val[0]));
						cStart.set(Calendar.MINUTE, Integer.parseInt(val[1]));
					} catch (Exception e) {
					}
					if (cStart.getTimeInMillis() - cToday.getTimeInMillis() <= ONE_HOUR_MILLIS) {
						Bundle b = new Bundle();
						b.putSerializable("bundle_create_activity_object", obj);
						((LordavoGuideMainActivity) mParentActivity)
								.startTakeAttendanceFragment(b);
					} else {
						checkParticipants(obj);
					}
				} else if (today.isSmallerThan(obj.start_date)) {
					checkParticipants(obj);
				}
			}

		}
	};

	/**
	 * Clearing the flag makes pending callbacks return early, and nulling the adapter makes
	 * initListView attach a fresh one to the next view's ListView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isCalendarFragment = false;
		mCalendarEventsListAdapter = null;

	}

	/**
	 * Static flag read on each resume; it is not cleared here, so the check repeats on every
	 * resume while it stays true.
	 */
	public static boolean needToGetHasCreatedActivityTask = false;

	@Override
	public void onResume() {
		super.onResume();
		isCalendarFragment = true;
		if (needToGetHasCreatedActivityTask) {
			getHasCreatedActivity(loginResult);
		}
	}

	/**
	 * A reply of "1" records that the guide has created an activity; any other reply records false
	 * and switches to the landing screen.
	 */
	private void getHasCreatedActivity(ObjectClass.LoginResultObject result) {
		mHasCreatedActivityTask = new ConnectionManager.HasCreatedActivityTask() {
			@Override
			public void onPostExecute(String res) {
				if (res.equals("1")) {
					Preferences.setHasCreatedActivity(CalendarEventsFragment.this.getContext(), true);
				}else{
					Preferences.setHasCreatedActivity(CalendarEventsFragment.this.getContext(), false);
					((LordavoGuideMainActivity) mParentActivity).startLandingNoCoachFromCalendarFragment();
				}
				
			}
		};
		mHasCreatedActivityTask.setParams(result.token, result.guide_info.guide_id);
		mHasCreatedActivityTask.execute();
	}

	/**
	 * Alert with a single confirm button that only dismisses.
	 */
	private void showNoNetworkConnection() {
		Utility.showAlert(getContext(), null,
				getResources().getString(R.string.no_network_connection_error),
				getResources().getString(R.string.confirm), null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, null, false);
	}
}
