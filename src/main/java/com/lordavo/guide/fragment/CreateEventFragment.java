/*
 * Form for building or editing one activity and sending it to the server. onActivityCreated takes
 * the login from the host, prepares mActivityDetailObject, binds every section from it and fetches
 * the slogan and equipment choices. Taps open pickers and text dialogs; their callbacks write into
 * the object, raise has_edited and rebind only the section they changed. Save and preview copy the
 * remaining view values in, validate with checkInput and run uploadActivity. The upload result
 * clears has_edited and either opens the preview or confirms and goes back, while
 * isCreateEventFragment tells late callbacks whether the views still exist.
 */
package com.lordavo.guide.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.StringListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.TextInputDialog;
import com.lordavo.guide.dialog.TextSelectDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.widget.CreateActivitySubTitleContentView;
import com.lordavo.guide.widget.CreateActivitySubTitleView;
import com.lordavo.guide.widget.CustomRatingBar;
import com.lordavo.guide.widget.GridCircleImage;
import com.lordavo.guide.widget.GridCircleImageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Creates or edits one activity. A null bundle starts a new one; "bundle_create_activity_object"
 * edits that object in place, and "bundle_recreate_activity" republishes it as a new activity.
 */
public class CreateEventFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Word limits handed to TextInputDialog: the short one for titles, fees and day-plan fields,
	 * the long one for descriptions and notes.
	 */
	private static final int WORD_LIMIT_SHORT = 20;
	private static final int WORD_LIMIT_LONG = 200;
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Minimum width and height, in pixels, that a picked picture keeps after subsampling.
	 */
	private static final int BITMAP_WIDTH = 1200;
	/**
	 * Highest day number on which a day plan may start or end.
	 */
	private static final int MAX_DAYS = 30;

	/**
	 * One row per section: subtitle id, title, error (0 = not required), content id, hint.
	 */
	private static final int[][] ROWS = {
		{R.id.subtitle_activity_type, R.string.activity_theme, R.string.error_activity_theme, R.id.content_activity_type, R.string.hint_activity_theme},
		{R.id.subtitle_activity_highlight, R.string.activity_hightlight, R.string.error_activity_hightlight, R.id.content_activity_highlight, R.string.hint_activity_slogan},
		{R.id.subtitle_activity_strength, R.string.activity_strength, R.string.error_activity_strength, 0, 0},
		{R.id.subtitle_activity_date, R.string.activity_start_date_time, R.string.error_activity_dates, 0, 0},
		{R.id.subtitle_activity_participants_num, R.string.activity_participants_num, R.string.error_activity_participants_num, 0, 0},
		{R.id.subtitle_activity_ddress, R.string.activity_place, R.string.error_activity_place, R.id.content_activity_detail_address, R.string.place_hint},
		{R.id.subtitle_activity_picture, R.string.activity_highlight_pics, R.string.error_activity_highlight_pics, 0, 0},
		{R.id.subtitle_activity_fee, R.string.activity_fees, R.string.error_activity_fees, R.id.content_activity_fee, R.string.hint_activity_fee},
		{R.id.subtitle_activity_fee_desc, R.string.activity_fee_desc, 0, R.id.content_activity_fee_desc, R.string.hint_activity_fee_desc},
		{R.id.subtitle_activity_remark, R.string.activity_remark, 0, R.id.content_activity_remark, R.string.hint_activity_remark},
		{R.id.subtitle_activity_attentions, R.string.activity_attention, R.string.error_activity_attention, R.id.content_activity_activity_notice, R.string.activity_attention_hint},
		{R.id.subtitle_activity_equipments, R.string.activity_equipment, R.string.error_activity_equipment, R.id.content_activity_equipments, R.string.hint_activity_equipment}};
	/**
	 * Each id gets this fragment as its click listener in connectViews and has a case in onClick,
	 * so a new control must be added to both.
	 */
	private static final int[] CLICK_IDS = {R.id.iv_header_left, R.id.iv_activity_type, R.id.content_activity_type,
		R.id.content_activity_highlight, R.id.ll_activity_start_date, R.id.ll_activity_start_time, R.id.iv_participants_no_limit,
		R.id.iv_district_mainland, R.id.tv_district_mainland, R.id.iv_district_foreign, R.id.tv_district_foreign,
		R.id.tv_province, R.id.iv_province_down, R.id.tv_city, R.id.iv_city_down, R.id.tv_district,
		R.id.content_activity_detail_address, R.id.iv_activity_photo1, R.id.iv_activity_photo2, R.id.iv_activity_photo3,
		R.id.content_activity_fee, R.id.content_activity_fee_desc, R.id.content_activity_remark, R.id.iv_half_day_event,
		R.id.iv_whole_day_event, R.id.ll_add_day_plan, R.id.content_activity_activity_notice, R.id.content_activity_equipments,
		R.id.tv_create_activity_save, R.id.tv_create_activity_preview, R.id.tv_create_activity_discard};
	/**
	 * These ids repeat in every day-plan block. They are wired per block in bindDayPlans, and
	 * their plan is told apart by tag, not by id.
	 */
	private static final int[] DAY_PLAN_CLICK_IDS = {R.id.ll_activity_day_plan_begin, R.id.ll_activity_day_plan_end,
		R.id.btn_clear_day_activity, R.id.content_activity_day_theme, R.id.content_activity_day_place,
		R.id.content_activity_day_activities, R.id.iv_activity_day_photo1, R.id.iv_activity_day_photo2, R.id.iv_activity_day_photo3};

	/**
	 * Static like PersonalInfoDetailFragment.has_edited: the main activity reads it on Back, and
	 * CustomRatingBar sets it.
	 */
	static public boolean has_edited;
	/**
	 * Custom type text that every new GridCircleImage shows in its "other" field.
	 */
	static public String otherType;

	ImageView ivActivityType, ivNoLimit, ivHalfDay, ivWholeDay, ivLocal, ivForeign, ivPicView;
	ImageView[] ivPhotos;
	TextView tvSubHeader, tvTypeOther, tvYear, tvMonth, tvDay, tvStartTime, tvLocal, tvForeign, tvProvince, tvCity, tvDistrict;
	EditText etMin, etMax;
	LinearLayout llChinaAddress, llExtraDayPlan;
	CustomRatingBar mRatingBar;

	/**
	 * Supplies the token and the guide id for the upload.
	 */
	ObjectClass.LoginResultObject loginResult;
	/**
	 * Every section reads from and writes to this object; it is what gets uploaded and passed to
	 * the preview.
	 */
	ObjectClass.ActivityDetailObject mActivityDetailObject;
	/**
	 * Null until their fetch succeeds; showTextSelectDialog retries while they are missing.
	 */
	ObjectClass.TextSelectionArrays mSloganArrays, mEquipmentArrays;
	ObjectClass.ActivityDayPlanningObject mPicDayPlan;
	int whichImage;
	/**
	 * isCreateEventFragment is true from onActivityCreated until onDestroyView, while the views
	 * exist. isRecreate marks a copy being published as a new activity.
	 */
	boolean isCreateEventFragment, isRecreate;
	/**
	 * Only one of each is kept, so opening another one replaces the previous one.
	 */
	AlertDialog savingDialog, addressSelectionDialog;
	TextInputDialog mTextInputDialog;
	TextSelectDialog mTextSelectDialog;

	ConnectionManager.UploadActivityDetailTask mUploadActivityDetailTask;
	ConnectionManager.GetSloganTask mGetSloganTask;
	ConnectionManager.GetEquipmentTask mGetEquipmentTask;
	ConnectionManager.GetCachedImageTask mGetCachedImageTask;

	/**
	 * Without a bundle the fragment has no arguments, and initActivityObject starts a blank
	 * activity.
	 */
	public static BaseFragment newInstance(Bundle bundle) {
		BaseFragment fragment = new CreateEventFragment();
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_create_activity;
	}

	/**
	 * Runs inside onCreateView, before the object exists, so it only finds views and sets
	 * listeners. bindViews shows the values later.
	 */
	@Override
	protected void connectViews() {
		tvSubHeader = (TextView) findViewById(R.id.tv_lordavo_guide_main_subheader);
		ivActivityType = (ImageView) findViewById(R.id.iv_activity_type);
		tvTypeOther = (TextView) findViewById(R.id.tv_activity_type_other);
		mRatingBar = (CustomRatingBar) findViewById(R.id.custom_rating_bar);
		tvYear = (TextView) findViewById(R.id.tv_activity_year);
		tvMonth = (TextView) findViewById(R.id.tv_activity_month);
		tvDay = (TextView) findViewById(R.id.tv_activity_day);
		tvStartTime = (TextView) findViewById(R.id.tv_activity_start_time);
		etMin = (EditText) findViewById(R.id.et_activity_participants_min_value);
		etMax = (EditText) findViewById(R.id.et_activity_participants_max_value);
		ivNoLimit = (ImageView) findViewById(R.id.iv_participants_no_limit);
		ivLocal = (ImageView) findViewById(R.id.iv_district_mainland);
		tvLocal = (TextView) findViewById(R.id.tv_district_mainland);
		ivForeign = (ImageView) findViewById(R.id.iv_district_foreign);
		tvForeign = (TextView) findViewById(R.id.tv_district_foreign);
		llChinaAddress = (LinearLayout) findViewById(R.id.ll_china_address);
		tvProvince = (TextView) findViewById(R.id.tv_province);
		tvCity = (TextView) findViewById(R.id.tv_city);
		tvDistrict = (TextView) findViewById(R.id.tv_district);
		ivPhotos = new ImageView[] {(ImageView) findViewById(R.id.iv_activity_photo1),
				(ImageView) findViewById(R.id.iv_activity_photo2), (ImageView) findViewById(R.id.iv_activity_photo3)};
		ivHalfDay = (ImageView) findViewById(R.id.iv_half_day_event);
		ivWholeDay = (ImageView) findViewById(R.id.iv_whole_day_event);
		llExtraDayPlan = (LinearLayout) findViewById(R.id.ll_extra_day_plan);
		for (int id : CLICK_IDS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void setTextLang() {
		tvSubHeader.setText(getResources().getString(R.string.create_activity));
		for (int[] row : ROWS) {
			((CreateActivitySubTitleView) findViewById(row[0])).setTitleAndError(row[1], row[2], row[2] != 0);
			if (row[3] != 0) {
				((CreateActivitySubTitleContentView) findViewById(row[3])).setContentAndHint(0, row[4]);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be LordavoGuideMainActivity.
		loginResult = ((LordavoGuideMainActivity) mParentActivity).getLoginInfo();
		// A view re-created from the back stack keeps the object and the edit flag.
		if (mActivityDetailObject == null) {
			initActivityObject();
		}
		isCreateEventFragment = true;
		// The views are new each time, so rebinding is what brings back the form's values.
		bindViews();
		// Fetches only the lists that have not loaded yet.
		getTextSelections();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Saves the participant counts and the rating while the views still exist, so they are
		// kept until the view is rebuilt.
		collectViews();
		// From here on, upload and image callbacks skip their view updates.
		isCreateEventFragment = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stale statics would shadow PersonalInfoDetailFragment's Back check and the next grid.
		has_edited = false;
		otherType = null;
	}

	private void initActivityObject() {
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("bundle_create_activity_object")) {
			// The deserialized object is edited directly.
			mActivityDetailObject = (ObjectClass.ActivityDetailObject) bundle.getSerializable("bundle_create_activity_object");
			isRecreate = bundle.getBoolean("bundle_recreate_activity", false);
		} else {
			mActivityDetailObject = new ObjectClass.ActivityDetailObject(-1, -1);
			Calendar c = Calendar.getInstance();
			// A blank activity starts today at the current time. DayObj takes day, month and year
			// with Calendar's 0-based month, and end_date begins as the same instance as
			// start_date.
			mActivityDetailObject.start_date = new ObjectClass.DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			mActivityDetailObject.end_date = mActivityDetailObject.start_date;
			// Stored as HH:mm on a 24-hour clock, e.g. 09:05.
			mActivityDetailObject.start_time = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}
		// The upload iterates the day plans, so the list must exist even for a draft.
		if (mActivityDetailObject.alDayPlannings == null) {
			mActivityDetailObject.alDayPlannings = new ArrayList<ObjectClass.ActivityDayPlanningObject>();
		}
		if (mActivityDetailObject.alDayPlannings.isEmpty()) {
			// One empty plan means the form always shows a block to fill in; the upload drops it
			// again if it stays empty.
			mActivityDetailObject.alDayPlannings.add(new ObjectClass.ActivityDayPlanningObject());
		}
		// A republished copy counts as unsaved from the start, so leaving asks first. A new or
		// edited activity starts clean.
		has_edited = isRecreate;
	}

	private void bindViews() {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		// The root from getView(), which is already set once onActivityCreated runs.
		View root = getView();
		setContent(root, R.id.content_activity_type, o.title);
		// The chosen slogans and the free text show as one line, but the object keeps them apart.
		setContent(root, R.id.content_activity_highlight, joinText(o.slogan, o.other_slogan));
		setContent(root, R.id.content_activity_fee, o.fee);
		setContent(root, R.id.content_activity_fee_desc, o.fee_desc);
		setContent(root, R.id.content_activity_remark, o.remark);
		setContent(root, R.id.content_activity_activity_notice, o.activity_notice);
		setContent(root, R.id.content_activity_equipments, joinText(o.equipment, o.other_equipment));
		mRatingBar.setRating(o.strength);
		bindType();
		bindDate();
		bindParticipants();
		bindAddress();
		// A null plan means the three highlight pictures; the number picks the slot.
		bindPicture(ivPhotos[0], null, 1, o.highlight_pic1, o.highlight_pic1_link);
		bindPicture(ivPhotos[1], null, 2, o.highlight_pic2, o.highlight_pic2_link);
		bindPicture(ivPhotos[2], null, 3, o.highlight_pic3, o.highlight_pic3_link);
		bindDayPlans();
		// Added after the values are shown, so binding does not count as an edit.
		etMin.addTextChangedListener(mParticipantsWatcher);
		etMax.addTextChangedListener(mParticipantsWatcher);
	}

	/**
	 * Copies the values that have no callback of their own into the object.
	 */
	private void collectViews() {
		// Missing or non-numeric text becomes 0, which checkInput reports as missing.
		mActivityDetailObject.participants_min = parseNumber(etMin.getText().toString());
		mActivityDetailObject.participants_max = parseNumber(etMax.getText().toString());
		mActivityDetailObject.strength = mRatingBar.getRating();
	}

	TextWatcher mParticipantsWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Fires on every change, including bindParticipants' setText after the first bind. So
			// each keystroke marks the form as edited and copies both numbers into the object.
			has_edited = true;
			collectViews();
		}
	};

	private void bindType() {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		((GradientDrawable) ivActivityType.getBackground().mutate()).setColor(o.getColor());
		tvTypeOther.setVisibility(View.INVISIBLE);
		// A valid type index shows its icon. Otherwise a custom type shows as text over a blank
		// icon, and with neither the select-category prompt shows. E.g. activity_type -1 with
		// other_activity_type set shows that text.
		if (o.activity_type >= 0 && o.activity_type < Configure.activityIcons.length) {
			ivActivityType.setImageResource(Configure.activityIcons[o.activity_type]);
		} else if (!TextUtils.isEmpty(o.other_activity_type)) {
			ivActivityType.setImageResource(0);
			tvTypeOther.setText(o.other_activity_type);
			tvTypeOther.setVisibility(View.VISIBLE);
		} else {
			ivActivityType.setImageResource(R.drawable.icn_select_cat);
		}
	}

	private void bindDate() {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		tvYear.setText(o.start_date.year + "");
		// DayObj months are 0-based like Calendar's, so month 0 shows as 1.
		tvMonth.setText((o.start_date.month + 1) + "");
		tvDay.setText(o.start_date.day + "");
		tvStartTime.setText(o.start_time);
		// The two buttons are exclusive: exactly one of them gets the "on" image.
		ivHalfDay.setImageResource(o.is_half_day_event ? R.drawable.btn_today_event_on : R.drawable.btn_today_event_off);
		ivWholeDay.setImageResource(o.is_half_day_event ? R.drawable.btn_wholeday_off : R.drawable.btn_wholeday_on);
	}

	private void bindParticipants() {
		etMin.setText(mActivityDetailObject.participants_min + "");
		etMax.setText(mActivityDetailObject.participants_max + "");
		// With no limit, the maximum cannot be edited, and checkInput ignores it.
		etMax.setEnabled(!mActivityDetailObject.unlimited_ppl);
		ivNoLimit.setImageResource(mActivityDetailObject.unlimited_ppl ? R.drawable.btn_ppl_limit_on : R.drawable.btn_ppl_limit_off);
	}

	private void bindAddress() {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		// The chosen side gets the header colour and the green tick; the other side is greyed.
		int on = getResources().getColor(R.color.guide_header_bg), off = getResources().getColor(R.color.horizontal_line_stroke);
		ivLocal.setImageResource(o.is_overseas ? R.drawable.btn_tick_grey : R.drawable.btn_tick_green);
		ivForeign.setImageResource(o.is_overseas ? R.drawable.btn_tick_green : R.drawable.btn_tick_grey);
		tvLocal.setTextColor(o.is_overseas ? off : on);
		tvForeign.setTextColor(o.is_overseas ? on : off);
		// Province, city and district apply only to the mainland; an overseas activity uses the
		// venue text alone.
		llChinaAddress.setVisibility(o.is_overseas ? View.GONE : View.VISIBLE);
		// Empty values show their field labels instead.
		tvProvince.setText(TextUtils.isEmpty(o.address_province) ? getResources().getString(R.string.province) : o.address_province);
		tvCity.setText(TextUtils.isEmpty(o.address_city) ? getResources().getString(R.string.city) : o.address_city);
		tvDistrict.setText(TextUtils.isEmpty(o.address_district) ? getResources().getString(R.string.district) : o.address_district);
		setContent(getView(), R.id.content_activity_detail_address, o.address_exact_venue);
	}

	/**
	 * One block per day plan. Each block and its tappable views carry the plan as their tag.
	 */
	private void bindDayPlans() {
		// The blocks are rebuilt from scratch on each change, so their order always matches the
		// list order, which checkInput relies on.
		llExtraDayPlan.removeAllViews();
		String theDay = getResources().getString(R.string.the_day);
		for (ObjectClass.ActivityDayPlanningObject plan : mActivityDetailObject.alDayPlannings) {
			View block = getActivity().getLayoutInflater().inflate(R.layout.layout_create_activity_day_planning, llExtraDayPlan, false);
			block.setTag(plan);
			((TextView) block.findViewById(R.id.tv_activity_day_plan_start_day)).setText(String.format(theDay, plan.from_day));
			((TextView) block.findViewById(R.id.tv_activity_day_plan_end)).setText(String.format(theDay, plan.to_day));
			((CreateActivitySubTitleView) block.findViewById(R.id.subtitle_activity_day_theme)).setTitleAndError(R.string.theme, R.string.error_input_theme, true);
			((CreateActivitySubTitleView) block.findViewById(R.id.subtitle_activity_day_place)).setTitleAndError(R.string.place, 0, false);
			((CreateActivitySubTitleView) block.findViewById(R.id.subtitle_activity_day_activities)).setTitleAndError(R.string.activity_content, 0, false);
			((CreateActivitySubTitleView) block.findViewById(R.id.subtitle_activity_day_pictures)).setTitleAndError(R.string.activity_content_pics, 0, false);
			for (int id : DAY_PLAN_CLICK_IDS) {
				View v = block.findViewById(id);
				// Clicks look up the plan from this tag. llExtraDayPlan.findViewWithTag(plan)
				// returns the block itself, since a view is tested before its children.
				v.setTag(plan);
				v.setOnClickListener(this);
				// Only the text fields among these ids are content views, and they all get the
				// 20-word hint.
				if (v instanceof CreateActivitySubTitleContentView) {
					((CreateActivitySubTitleContentView) v).setContentAndHint(0, R.string.hint_word_limit_20);
				}
			}
			setContent(block, R.id.content_activity_day_theme, plan.theme);
			setContent(block, R.id.content_activity_day_place, plan.place);
			setContent(block, R.id.content_activity_day_activities, plan.activity_content);
			bindPicture((ImageView) block.findViewById(R.id.iv_activity_day_photo1), plan, 1, plan.activity_pics1, plan.activity_pics1_link);
			bindPicture((ImageView) block.findViewById(R.id.iv_activity_day_photo2), plan, 2, plan.activity_pics2, plan.activity_pics2_link);
			bindPicture((ImageView) block.findViewById(R.id.iv_activity_day_photo3), plan, 3, plan.activity_pics3, plan.activity_pics3_link);
			llExtraDayPlan.addView(block);
		}
	}

	/**
	 * A picked picture (base64) is shown as it is; otherwise the stored link is loaded.
	 */
	private void bindPicture(ImageView iv, ObjectClass.ActivityDayPlanningObject plan, int which, String pic, String link) {
		// Picked pictures are held as base64 until the upload, so they decode here without the
		// network.
		if (!TextUtils.isEmpty(pic)) {
			byte[] data = Base64.decode(pic, Base64.DEFAULT);
			iv.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		} else if (!TextUtils.isEmpty(link)) {
			getImage(link, iv, plan, which);
		}
	}

	/**
	 * The upload sends only base64 pictures, so a republished copy keeps the downloaded ones as
	 * its own.
	 */
	private void getImage(String url, final ImageView iv, final ObjectClass.ActivityDayPlanningObject plan, final int which) {
		// The field holds only the latest task. Earlier tasks still run and deliver to their own
		// ImageView.
		mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(mParentActivity, url) {
			@Override
			public void onPostExecute(Bitmap result) {
				// The result is dropped if the download failed or the views are gone by the time
				// it finishes.
				if (result == null || !isCreateEventFragment) {
					return;
				}
				iv.setImageBitmap(result);
				if (isRecreate) {
					setPicture(plan, which, Utility.encodeBitmap(result));
				}
			}
		};
		mGetCachedImageTask.execute();
	}

	private void setPicture(ObjectClass.ActivityDayPlanningObject plan, int which, String pic) {
		// Any value of which other than 1 or 2 writes slot 3.
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		if (plan == null) {
			if (which == 1) o.highlight_pic1 = pic;
			else if (which == 2) o.highlight_pic2 = pic;
			else o.highlight_pic3 = pic;
		} else {
			if (which == 1) plan.activity_pics1 = pic;
			else if (which == 2) plan.activity_pics2 = pic;
			else plan.activity_pics3 = pic;
		}
	}

	@Override
	public void onClick(View v) {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		// Day-plan views carry their plan as the tag; the other views carry none.
		ObjectClass.ActivityDayPlanningObject plan = v.getTag() instanceof ObjectClass.ActivityDayPlanningObject
				? (ObjectClass.ActivityDayPlanningObject) v.getTag() : null;
		switch (v.getId()) {
		case R.id.iv_header_left:
			// With unsaved edits the user is asked first; otherwise the host's Back runs directly.
			if (has_edited) {
				checkHasEdited();
			} else {
				getActivity().onBackPressed();
			}
			break;
		case R.id.iv_activity_type:
			showTypeDialog();
			break;
		case R.id.content_activity_type:
			// The arguments are the current text, the id the result comes back with, the title,
			// the word limit and whether only digits are allowed (true only for the fee).
			showTextInputDialog(o.title, v.getId(), R.string.activity_theme, WORD_LIMIT_SHORT, false, null);
			break;
		case R.id.content_activity_highlight:
			showTextSelectDialog(true);
			break;
		case R.id.content_activity_equipments:
			showTextSelectDialog(false);
			break;
		case R.id.content_activity_fee:
			showTextInputDialog(o.fee, v.getId(), R.string.activity_fees, WORD_LIMIT_SHORT, true, null);
			break;
		case R.id.content_activity_fee_desc:
			showTextInputDialog(o.fee_desc, v.getId(), R.string.activity_fee_desc, WORD_LIMIT_LONG, false, null);
			break;
		case R.id.content_activity_remark:
			showTextInputDialog(o.remark, v.getId(), R.string.activity_remark, WORD_LIMIT_LONG, false, null);
			break;
		case R.id.content_activity_activity_notice:
			showTextInputDialog(o.activity_notice, v.getId(), R.string.activity_attention, WORD_LIMIT_LONG, false, null);
			break;
		case R.id.content_activity_detail_address:
			showTextInputDialog(o.address_exact_venue, v.getId(), R.string.detail_address, WORD_LIMIT_LONG, false, null);
			break;
		case R.id.ll_activity_start_date:
			showDatePicker();
			break;
		case R.id.ll_activity_start_time:
			showTimePicker();
			break;
		case R.id.iv_participants_no_limit:
			has_edited = true;
			// Toggles the limit. bindParticipants then sets etMax's text, which the watcher also
			// sees.
			o.unlimited_ppl = !o.unlimited_ppl;
			bindParticipants();
			break;
		case R.id.iv_district_mainland:
		case R.id.tv_district_mainland:
		case R.id.iv_district_foreign:
		case R.id.tv_district_foreign:
			has_edited = true;
			// The tick and its label both select the same side.
			o.is_overseas = v.getId() == R.id.iv_district_foreign || v.getId() == R.id.tv_district_foreign;
			bindAddress();
			break;
		case R.id.tv_province:
		case R.id.iv_province_down:
			// These pickers skip lists of one item or none. The province handler fills a single
			// city by itself.
			showAddressSelectionDialog(LordavoGuideMainActivity.alProvinces, tvProvince);
			break;
		case R.id.tv_city:
		case R.id.iv_city_down:
			// Cities of the chosen province; when no list exists for it, nothing opens.
			showAddressSelectionDialog(LordavoGuideMainActivity.mapCities.get(o.address_province), tvCity);
			break;
		case R.id.tv_district:
			showAddressSelectionDialog(LordavoGuideMainActivity.mapDistricts.get(o.address_city), tvDistrict);
			break;
		case R.id.iv_activity_photo1:
		case R.id.iv_activity_day_photo1:
			// plan is null for the highlight photos and is the block's plan for day-plan photos.
			getImageFromGallery(plan, 1, (ImageView) v);
			break;
		case R.id.iv_activity_photo2:
		case R.id.iv_activity_day_photo2:
			getImageFromGallery(plan, 2, (ImageView) v);
			break;
		case R.id.iv_activity_photo3:
		case R.id.iv_activity_day_photo3:
			getImageFromGallery(plan, 3, (ImageView) v);
			break;
		case R.id.iv_half_day_event:
		case R.id.iv_whole_day_event:
			has_edited = true;
			o.is_half_day_event = v.getId() == R.id.iv_half_day_event;
			// A half-day activity is one day, so every plan covers day 1.
			if (o.is_half_day_event) {
				for (ObjectClass.ActivityDayPlanningObject p : o.alDayPlannings) {
					p.from_day = 1;
					p.to_day = 1;
				}
			}
			// Rebinding the plans shows the forced day 1 values.
			bindDate();
			bindDayPlans();
			break;
		case R.id.ll_add_day_plan:
			addDayPlan();
			break;
		case R.id.ll_activity_day_plan_begin:
		case R.id.ll_activity_day_plan_end:
			// Tells the picker whether the start day or the end day is being set.
			showDayPicker(plan, v.getId() == R.id.ll_activity_day_plan_begin);
			break;
		case R.id.btn_clear_day_activity:
			has_edited = true;
			// Removing the last plan leaves none, which checkInput reports as a missing day-plan
			// theme.
			o.alDayPlannings.remove(plan);
			bindDayPlans();
			break;
		case R.id.content_activity_day_theme:
			// The block found by tag comes back to onSave, so the result lands in this plan and in
			// this block's own view.
			showTextInputDialog(plan.theme, v.getId(), R.string.theme, WORD_LIMIT_SHORT, false, llExtraDayPlan.findViewWithTag(plan));
			break;
		case R.id.content_activity_day_place:
			showTextInputDialog(plan.place, v.getId(), R.string.place, WORD_LIMIT_SHORT, false, llExtraDayPlan.findViewWithTag(plan));
			break;
		case R.id.content_activity_day_activities:
			showTextInputDialog(plan.activity_content, v.getId(), R.string.activity_content, WORD_LIMIT_SHORT, false, llExtraDayPlan.findViewWithTag(plan));
			break;
		case R.id.tv_create_activity_save:
			save();
			break;
		case R.id.tv_create_activity_preview:
			// Unlike saving, preview always validates, even for a draft.
			collectViews();
			if (checkInput()) {
				uploadActivity(true);
			}
			break;
		case R.id.tv_create_activity_discard:
			// Cleared before Back so the host does not ask about unsaved changes again.
			has_edited = false;
			getActivity().onBackPressed();
			break;
		}
	}

	/**
	 * Activity types on the upper grid (its "other" field takes a custom type), colours below.
	 */
	private void showTypeDialog() {
		final ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		// Read by each GridCircleImage while it is built, so it must be set before inflating.
		otherType = o.activity_type < 0 ? o.other_activity_type : null;
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_customize_color, null);
		final GridCircleImage gridActivities = (GridCircleImage) view.findViewById(R.id.grid_activities);
		final GridCircleImage gridColor = (GridCircleImage) view.findViewById(R.id.grid_color);
		ArrayList<GridCircleImageAdapter.TextnColor> alTypes = new ArrayList<GridCircleImageAdapter.TextnColor>();
		for (int i = 0; i < Configure.activityIconsOn.length; i++) {
			GridCircleImageAdapter.TextnColor item = new GridCircleImageAdapter.TextnColor();
			item.bg_image = Configure.activityIconsOff[i];
			item.selected_image = Configure.activityIconsOn[i];
			alTypes.add(item);
		}
		gridActivities.needInputOthers = true;
		gridActivities.setData(alTypes);
		// The current type is preselected; the confirm handler decides what a new choice means.
		gridActivities.setSelected(o.activity_type);
		ArrayList<GridCircleImageAdapter.TextnColor> alColors = new ArrayList<GridCircleImageAdapter.TextnColor>();
		// Stays -1 if the stored colour code matches none of the configured codes.
		int selectedColor = -1;
		for (int i = 0; i < Configure.activityColorCode.length; i++) {
			GridCircleImageAdapter.TextnColor item = new GridCircleImageAdapter.TextnColor();
			item.bgColor = Configure.activityColorCode[i];
			// Codes are compared without regard to letter case.
			if (item.bgColor.equalsIgnoreCase(o.colorCode)) {
				selectedColor = i;
			}
			alColors.add(item);
		}
		gridColor.setData(alColors, true);
		gridColor.setSelected(selectedColor);
		gridColor.setGridViewHeightToWrapContent();

		new AlertDialog.Builder(getContext()).setView(view).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				has_edited = true;
				// getSelectedPos() is 0 when nothing is selected, so the typed text and the
				// selection array are checked first.
				String other = gridActivities.getOtherActivityType();
				if (other != null) {
					o.activity_type = -1;
					o.other_activity_type = other;
				} else if (gridActivities.getSelectedPosArray().length > 0) {
					o.activity_type = gridActivities.getSelectedPos();
					o.other_activity_type = null;
				}
				int[] colors = gridColor.getSelectedPosArray();
				if (colors.length > 0) {
					// Only the first selected colour is used; with none selected, the colour is
					// kept.
					o.colorCode = Configure.activityColorCode[colors[0]];
				}
				// Kept in step with the object so the next grid starts from the saved custom type.
				otherType = o.activity_type < 0 ? o.other_activity_type : null;
				bindType();
				dialog.dismiss();
			}
		}).show();
	}

	private void showDatePicker() {
		ObjectClass.DayObj d = mActivityDetailObject.start_date;
		// DayObj uses the picker's 0-based month, so the values pass through unchanged.
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				has_edited = true;
				// A new DayObj replaces the old one, so end_date, which may share the old
				// instance, is not changed here; uploadActivity recomputes it.
				mActivityDetailObject.start_date = new ObjectClass.DayObj(day, month, year);
				bindDate();
			}
		}, d.year, d.month, d.day).show();
	}

	private void showTimePicker() {
		int hour = 0, minute = 0;
		// A start_time that cannot be parsed opens the picker at 00:00.
		try {
			String[] time = mActivityDetailObject.start_time.split(":");
			hour = Integer.parseInt(time[0]);
			minute = Integer.parseInt(time[1]);
		} catch (Exception e) {
		}
		new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int min) {
				has_edited = true;
				// "HH:mm", which the calendar splits on ":".
				mActivityDetailObject.start_time = String.format("%02d:%02d", hourOfDay, min);
				bindDate();
			}
		}, hour, minute, true).show();
	}

	/**
	 * A new plan starts on the day after the last planned day (day 1 for a half-day activity).
	 */
	private void addDayPlan() {
		ObjectClass.ActivityDayPlanningObject plan = new ObjectClass.ActivityDayPlanningObject();
		if (!mActivityDetailObject.is_half_day_event) {
			// Example: plans ending on days 1 and 3 give a new plan on day 4. When the last day is
			// already 30, the new plan also gets 30.
			plan.from_day = Math.min(getLastDay() + 1, MAX_DAYS);
			plan.to_day = plan.from_day;
		}
		has_edited = true;
		mActivityDetailObject.alDayPlannings.add(plan);
		bindDayPlans();
	}

	private int getLastDay() {
		// Returns 0 with no plans, so the next plan starts on day 1.
		int last = 0;
		for (ObjectClass.ActivityDayPlanningObject plan : mActivityDetailObject.alDayPlannings) {
			last = Math.max(last, plan.to_day);
		}
		return last;
	}

	private void showDayPicker(final ObjectClass.ActivityDayPlanningObject plan, final boolean from) {
		// Half-day plans are fixed to day 1 and cannot be changed.
		if (mActivityDetailObject.is_half_day_event) {
			return;
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_number_picker, null);
		final NumberPicker picker = (NumberPicker) view.findViewById(R.id.num_picker);
		picker.setMinValue(1);
		picker.setMaxValue(MAX_DAYS);
		picker.setValue(from ? plan.from_day : plan.to_day);
		new AlertDialog.Builder(getContext()).setTitle(from ? R.string.str_from : R.string.str_to).setView(view)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				has_edited = true;
				// Keeps 1 <= from_day <= to_day.
				if (from) {
					// E.g. with from 2 and to 3, picking start 5 moves the end to 5, and picking
					// end 1 moves the start to 1.
					plan.from_day = picker.getValue();
					plan.to_day = Math.max(plan.to_day, plan.from_day);
				} else {
					plan.to_day = picker.getValue();
					plan.from_day = Math.min(plan.from_day, plan.to_day);
				}
				bindDayPlans();
				dialog.dismiss();
			}
		}).show();
	}

	private void getImageFromGallery(ObjectClass.ActivityDayPlanningObject plan, int which, ImageView iv) {
		// Kept for onActivityResult: the plan (null for the highlights), the slot and its view.
		mPicDayPlan = plan;
		whichImage = which;
		ivPicView = iv;
		// Any app that returns image content can answer. The result arrives in onActivityResult
		// under SELECT_PICTURE.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.profile_choose)), SELECT_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or an unreadable image leaves the slot unchanged.
		if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
			// Subsampled by a power of two while both sides stay at least 1200. E.g. a 4800x3600
			// picture decodes at 2400x1800, because halving again would give 1200x900.
			Bitmap bmp = Utility.decodeSampledBitmapFromUri(getActivity().getContentResolver(), data.getData(),
					BITMAP_WIDTH, BITMAP_WIDTH);
			if (bmp != null) {
				has_edited = true;
				// Stored as base64 in the slot chosen by getImageFromGallery, then shown in the
				// view that was tapped.
				setPicture(mPicDayPlan, whichImage, Utility.encodeBitmap(bmp));
				ivPicView.setImageBitmap(bmp);
			}
		}
	}

	private void showAddressSelectionDialog(final ArrayList<String> alItems, final TextView tv) {
		// A list with one entry or none opens nothing.
		if (alItems == null || alItems.size() <= 1) {
			return;
		}
		// Closes a list still open from an earlier tap.
		if (addressSelectionDialog != null) {
			addressSelectionDialog.cancel();
			addressSelectionDialog = null;
		}
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_listview, null);
		ListView listView = (ListView) dialogView.findViewById(R.id.listview);
		listView.setBackgroundColor(Color.WHITE);
		StringListAdapter adapter = new StringListAdapter(getContext(), R.layout.item_text_view_uni);
		adapter.setValueList(alItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				has_edited = true;
				ObjectClass.ActivityDetailObject o = mActivityDetailObject;
				String item = alItems.get(position);
				// A new province resets the city (a province with one city gets that city) and
				// district; a new city resets the district.
				if (tv == tvProvince) {
					ArrayList<String> cities = LordavoGuideMainActivity.mapCities.get(item);
					o.address_province = item;
					// E.g. a province whose list holds one city gets that city at once, since its
					// city picker will not open.
					o.address_city = cities != null && cities.size() == 1 ? cities.get(0) : null;
					o.address_district = null;
				} else if (tv == tvCity) {
					o.address_city = item;
					o.address_district = null;
				} else {
					o.address_district = item;
				}
				bindAddress();
				// Closes the list after every pick.
				addressSelectionDialog.dismiss();
			}
		});
		addressSelectionDialog = new AlertDialog.Builder(getContext()).create();
		addressSelectionDialog.setView(dialogView, 0, 0, 0, 0);
		addressSelectionDialog.setCanceledOnTouchOutside(true);
		addressSelectionDialog.show();
	}

	private void showTextInputDialog(String text, int view_id, int title_id, int word_limit, boolean numOnly, View parent) {
		// A dialog still open from an earlier tap is cancelled first.
		if (mTextInputDialog != null) {
			mTextInputDialog.cancel();
		}
		String title = getResources().getString(title_id);
		mTextInputDialog = new TextInputDialog(word_limit, getContext());
		// Day-plan blocks repeat the same ids, so their block comes back as the parent.
		mTextInputDialog.setTextInputListener(mTextInputDialogOnSaveListener, view_id, parent);
		mTextInputDialog.setText(text);
		mTextInputDialog.setIsNumOnly(numOnly);
		mTextInputDialog.setTitle(title);
		mTextInputDialog.setHint(String.format(getResources().getString(R.string.hint_text_input), title));
		mTextInputDialog.show();
	}

	TextInputDialog.TextInputDialogOnSaveListener mTextInputDialogOnSaveListener = new TextInputDialog.TextInputDialogOnSaveListener() {
		@Override
		public void onSave(String result, int input_view_id, View parent) {
			has_edited = true;
			// A null result is stored as an empty string, which checkInput treats as missing.
			if (result == null) {
				result = "";
			}
			ObjectClass.ActivityDetailObject o = mActivityDetailObject;
			if (parent != null) {
				// The block's tag is its plan. Any id other than theme or place writes
				// activity_content.
				ObjectClass.ActivityDayPlanningObject plan = (ObjectClass.ActivityDayPlanningObject) parent.getTag();
				if (input_view_id == R.id.content_activity_day_theme) {
					plan.theme = result;
				} else if (input_view_id == R.id.content_activity_day_place) {
					plan.place = result;
				} else {
					plan.activity_content = result;
				}
				// Updates the view inside this block, since the same id exists in every block.
				setContent(parent, input_view_id, result);
				return;
			}
			switch (input_view_id) {
			case R.id.content_activity_type:
				o.title = result;
				break;
			case R.id.content_activity_fee:
				o.fee = result;
				break;
			case R.id.content_activity_fee_desc:
				o.fee_desc = result;
				break;
			case R.id.content_activity_remark:
				o.remark = result;
				break;
			case R.id.content_activity_activity_notice:
				o.activity_notice = result;
				break;
			case R.id.content_activity_detail_address:
				o.address_exact_venue = result;
				break;
			}
			// Ids not handled above only update the view and leave the object as it was.
			setContent(getView(), input_view_id, result);
		}
	};

	/**
	 * The slogans (one "highlight" group) or the equipment groups from the server. The current
	 * choice is marked first; the dialog writes the new one back into the same arrays.
	 */
	private void showTextSelectDialog(boolean slogan) {
		ObjectClass.TextSelectionArrays data = slogan ? mSloganArrays : mEquipmentArrays;
		// The list has not loaded, so another fetch starts and the user is told about the network.
		if (data == null) {
			getTextSelections();
			showNoNetworkConnection();
			return;
		}
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		String current = slogan ? o.slogan : o.equipment;
		// Pattern.quote makes the separator match literally, even if it holds regex characters.
		// E.g. with a separator of ";", "Hike;Camp" marks both Hike and Camp.
		List<String> selected = Arrays.asList((current == null ? "" : current).split(
				Pattern.quote(getResources().getString(R.string.activity_display_text_separator))));
		for (String key : data.keyOrder) {
			for (ObjectClass.TextSelectionItem item : data.mapTextSelection.get(key)) {
				item.isSelected = selected.contains(item.text);
			}
		}
		// The free text travels in the same arrays object so the dialog can show and edit it.
		data.others = slogan ? o.other_slogan : o.other_equipment;
		if (mTextSelectDialog != null) {
			mTextSelectDialog.cancel();
		}
		mTextSelectDialog = new TextSelectDialog(getContext(),
				getResources().getString(slogan ? R.string.activity_hightlight : R.string.activity_equipment),
				getResources().getString(slogan ? R.string.hightlight_other_hint : R.string.activity_equipment_other_hint));
		mTextSelectDialog.setData(data);
		// The view id comes back in onSave and tells slogan from equipment.
		mTextSelectDialog.setTextSelectedListener(mTextSelectDialogOnSaveListener,
				slogan ? R.id.content_activity_highlight : R.id.content_activity_equipments);
		mTextSelectDialog.show();
	}

	TextSelectDialog.TextSelectDialogOnSaveListener mTextSelectDialogOnSaveListener = new TextSelectDialog.TextSelectDialogOnSaveListener() {
		@Override
		public void onSave(int viewID) {
			has_edited = true;
			ObjectClass.ActivityDetailObject o = mActivityDetailObject;
			boolean slogan = viewID == R.id.content_activity_highlight;
			ObjectClass.TextSelectionArrays data = slogan ? mSloganArrays : mEquipmentArrays;
			String separator = getResources().getString(R.string.activity_display_text_separator);
			String text = "";
			// Selected items are joined in keyOrder and list order, so the stored text follows the
			// server's order, not the order of taps.
			for (String key : data.keyOrder) {
				for (ObjectClass.TextSelectionItem item : data.mapTextSelection.get(key)) {
					if (item.isSelected) {
						text = text.isEmpty() ? item.text : text + separator + item.text;
					}
				}
			}
			if (slogan) {
				o.slogan = text;
				o.other_slogan = data.others;
			} else {
				o.equipment = text;
				o.other_equipment = data.others;
			}
			// The display joins the choices and the free text, while the object keeps them in
			// separate fields.
			setContent(getView(), viewID, joinText(text, data.others));
		}
	};

	private void getTextSelections() {
		if (mSloganArrays == null) {
			// A fetch still running is cancelled before a new one starts.
			if (mGetSloganTask != null) {
				mGetSloganTask.cancel(true);
			}
			mGetSloganTask = new ConnectionManager.GetSloganTask() {
				@Override
				public void onPostExecute(ObjectClass.TextSelectionArrays result) {
					super.onPostExecute(result);
					// A failed fetch leaves the field null, so the next opening of the dialog
					// tries again.
					if (result != null) {
						mSloganArrays = result;
					}
				}
			};
			mGetSloganTask.setParams();
			mGetSloganTask.execute();
		}
		if (mEquipmentArrays == null) {
			if (mGetEquipmentTask != null) {
				mGetEquipmentTask.cancel(true);
			}
			mGetEquipmentTask = new ConnectionManager.GetEquipmentTask() {
				@Override
				public void onPostExecute(ObjectClass.TextSelectionArrays result) {
					super.onPostExecute(result);
					if (result != null) {
						mEquipmentArrays = result;
					}
				}
			};
			mGetEquipmentTask.setParams();
			mGetEquipmentTask.execute();
		}
	}

	/**
	 * Reports only the first problem, in the order of ActivityDetailObject.isDataComplete, and
	 * marks its section.
	 */
	private boolean checkInput() {
		ObjectClass.ActivityDetailObject o = mActivityDetailObject;
		// No plans at all counts as a missing theme.
		boolean planThemeMissing = o.alDayPlannings.isEmpty();
		// Every block's theme error is set, not only the first. Blocks follow list order, as
		// bindDayPlans builds them.
		for (int i = 0; i < o.alDayPlannings.size(); i++) {
			boolean missing = TextUtils.isEmpty(o.alDayPlannings.get(i).theme);
			((CreateActivitySubTitleView) llExtraDayPlan.getChildAt(i).findViewById(R.id.subtitle_activity_day_theme)).setShowError(missing);
			planThemeMissing |= missing;
		}
		// Used below: a mainland address needs a city only when its province has more than one.
		ArrayList<String> cities = LordavoGuideMainActivity.mapCities.get(o.address_province);
		// msg 0 means valid. subtitle 0 marks no section, as for the type and day-plan checks.
		int msg = 0, subtitle = 0;
		if (o.activity_type < 0 && TextUtils.isEmpty(o.other_activity_type)) {
			msg = R.string.create_activity_type_missing;
		} else if (TextUtils.isEmpty(o.title)) {
			msg = R.string.create_activity_theme_missing;
			subtitle = R.id.subtitle_activity_type;
		} else if (TextUtils.isEmpty(o.slogan) && TextUtils.isEmpty(o.other_slogan)) {
			msg = R.string.create_activity_slogan_missing;
			subtitle = R.id.subtitle_activity_highlight;
		} else if (o.participants_min <= 0) {
			msg = R.string.create_activity_participant_min_missing;
			subtitle = R.id.subtitle_activity_participants_num;
		} else if (!o.unlimited_ppl && o.participants_max <= 0) {
			msg = R.string.create_activity_participant_max_missing;
			subtitle = R.id.subtitle_activity_participants_num;
		} else if (!o.unlimited_ppl && o.participants_max < o.participants_min) {
			msg = R.string.create_activity_participant_num_error;
			subtitle = R.id.subtitle_activity_participants_num;
		} else if (o.is_overseas ? TextUtils.isEmpty(o.address_exact_venue) : (TextUtils.isEmpty(o.address_province)
				|| (TextUtils.isEmpty(o.address_city) && cities != null && cities.size() > 1))) {
			msg = R.string.create_activity_address_missing;
			subtitle = R.id.subtitle_activity_ddress;
		} else if (TextUtils.isEmpty(o.highlight_pic1) && TextUtils.isEmpty(o.highlight_pic1_link) && TextUtils.isEmpty(o.highlight_pic2)
				&& TextUtils.isEmpty(o.highlight_pic2_link) && TextUtils.isEmpty(o.highlight_pic3) && TextUtils.isEmpty(o.highlight_pic3_link)) {
			msg = R.string.create_activity_highlight_pic_missing;
			subtitle = R.id.subtitle_activity_picture;
		} else if (TextUtils.isEmpty(o.fee)) {
			msg = R.string.create_activity_fee_missing;
			subtitle = R.id.subtitle_activity_fee;
		} else if (planThemeMissing) {
			msg = R.string.create_activity_day_plan_theme_missing;
		} else if (TextUtils.isEmpty(o.activity_notice)) {
			msg = R.string.create_activity_notice_missing;
			subtitle = R.id.subtitle_activity_attentions;
		} else if (TextUtils.isEmpty(o.equipment) && TextUtils.isEmpty(o.other_equipment)) {
			msg = R.string.create_activity_eq_missing;
			subtitle = R.id.subtitle_activity_equipments;
		}
		// Clears every section mark except the one that failed.
		for (int[] row : ROWS) {
			((CreateActivitySubTitleView) findViewById(row[0])).setShowError(row[0] == subtitle);
		}
		if (msg != 0) {
			showAlert(getResources().getString(msg));
			return false;
		}
		return true;
	}

	/**
	 * A draft may be saved incomplete; a published activity is checked first, since saving
	 * updates the live one.
	 */
	private void save() {
		// collectViews runs first, so the validation sees the numbers typed last.
		collectViews();
		// A draft (published false) uploads as it is.
		if (!mActivityDetailObject.published || checkInput()) {
			uploadActivity(false);
		}
	}

	private void uploadActivity(final boolean preview) {
		if (Utility.isConnectedToNetwork(getContext())) {
			// An upload still running is cancelled and its saving dialog closed before the new one
			// starts.
			if (mUploadActivityDetailTask != null) {
				mUploadActivityDetailTask.cancel(true);
			}
			if (savingDialog != null) {
				savingDialog.dismiss();
			}
			final ObjectClass.ActivityDetailObject o = mActivityDetailObject;
			// Plans left untouched are not sent.
			int plans = o.alDayPlannings.size();
			// Runs backwards so that removals do not shift the indexes still to be checked.
			for (int i = plans - 1; i >= 0; i--) {
				if (o.alDayPlannings.get(i).isEmpty()) {
					o.alDayPlannings.remove(i);
				}
			}
			// The blocks are rebuilt only when something was removed.
			if (plans != o.alDayPlannings.size()) {
				bindDayPlans();
			}
			// There is no end-date field: the activity ends on its last planned day.
			Calendar c = Calendar.getInstance();
			c.set(o.start_date.year, o.start_date.month, o.start_date.day);
			// Example: a start on day 28 of a 30-day month with plans up to day 4 adds 3 days and
			// ends on day 1 of the next month. Half-day activities and activities with no plans
			// end on the start day.
			c.add(Calendar.DAY_OF_MONTH, o.is_half_day_event ? 0 : Math.max(getLastDay(), 1) - 1);
			o.end_date = new ObjectClass.DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));

			mUploadActivityDetailTask = new ConnectionManager.UploadActivityDetailTask() {
				@Override
				public void onPreExecute() {
					super.onPreExecute();
					// Shown on the UI thread before the request. It cannot be cancelled, so it
					// stays up until onPostExecute.
					showSavingDialog();
				}

				@Override
				public void onPostExecute(ObjectClass.UploadResult result) {
					super.onPostExecute(result);
					if (savingDialog != null) {
						savingDialog.dismiss();
					}
					// The id is kept even if the screen has gone, so a later save updates the
					// same activity.
					if (result != null && result.success) {
						o.activity_id = result.activity_id;
						o.preview_link = result.preview_link;
						o.activity_link = result.activity_link;
						o.sharePic = result.image1;
						has_edited = false;
						// The application context is used because this may run after the fragment
						// has detached.
						Preferences.setHasCreatedActivity(AppApplication.getAppContext(), true);
					}
					// If the views are gone, the object is updated but no alert or navigation
					// follows.
					if (!isCreateEventFragment) {
						return;
					}
					if (result == null) {
						showAlert(getResources().getString(R.string.upload_failure));
					} else if (!result.success) {
						showAlert(result.error);
					} else if (preview) {
						Bundle b = new Bundle();
						// The preview gets the same object, now carrying the ids and links from
						// the server.
						b.putSerializable("bundle_create_activity_object", o);
						((LordavoGuideMainActivity) mParentActivity).startPreviewFragment(b);
					} else {
						// Not cancelable, so the screen is left only through its button.
						Utility.showAlert(getContext(), null, getResources().getString(R.string.save_success_msg),
								getResources().getString(R.string.save_success_pos), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								getActivity().onBackPressed();
							}
						}, null, false);
					}
				}
			};
			// Requires a login that has guide info.
			mUploadActivityDetailTask.setParams(o, loginResult.token, loginResult.guide_info.guide_id, preview);
			mUploadActivityDetailTask.execute();
		} else {
			showNoNetworkConnection();
		}
	}

	/**
	 * Asks whether to save or discard. Saving runs the same flow as the save button; discarding
	 * leaves without saving.
	 */
	public void checkHasEdited() {
		// With no unsaved edits, nothing is shown.
		if (has_edited) {
			showAlert(getResources().getString(R.string.activity_not_yet_saved_msg),
					getResources().getString(R.string.activity_not_yet_saved_pos),
					getResources().getString(R.string.activity_not_yet_saved_neg),
					new DialogInterface.OnClickListener() {// pos
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// For a published activity, save may stop at validation, which leaves the user
					// on the form with the error shown.
					save();
				}
			},
			new DialogInterface.OnClickListener() {// neg
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cleared before Back so the host lets the screen close.
					has_edited = false;
					getActivity().onBackPressed();
				}
			});
		}
	}

	private void showSavingDialog() {
		savingDialog = new AlertDialog.Builder(getContext()).setMessage(R.string.saving).create();
		// Stays up until the upload's onPostExecute dismisses it.
		savingDialog.setCancelable(false);
		savingDialog.show();
	}

	private void showNoNetworkConnection() {
		showAlert(getResources().getString(R.string.no_network_connection_error));
	}

	private void showAlert(String msg) {
		Utility.showAlert(getContext(), null, msg, getResources().getString(R.string.confirm),
				null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null, true);
	}

	private static void setContent(View parent, int id, String text) {
		((CreateActivitySubTitleContentView) parent.findViewById(id)).setContent(text);
	}

	private String joinText(String first, String second) {
		// Example: ("A", "B") gives A, the separator, then B; ("", "B") gives "B". If both are
		// empty, the second is returned, and it may be null.
		if (TextUtils.isEmpty(first)) {
			return second;
		}
		if (TextUtils.isEmpty(second)) {
			return first;
		}
		return first + getResources().getString(R.string.activity_display_text_separator) + second;
	}

	private static int parseNumber(String s) {
		try {
			// " 12 " gives 12. Empty, non-numeric or out-of-range text gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
