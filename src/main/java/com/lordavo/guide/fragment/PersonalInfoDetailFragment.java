/*
 * Lets a logged-in guide view and edit their profile. onActivityCreated fills the fields from the
 * activity's login info, and the user edits them through inline fields, pop-up dialogs and image
 * pickers. checkInput validates the fields in a fixed order, then prepareUpdate sends them as one
 * update request. A successful update starts a one-time bonus request and a refetch of the guide
 * info, which is stored back on the activity before the screen closes. Every edit raises the
 * static has_edited flag, which the back button checks before leaving. Account binding runs
 * separately: it patches loginResult and the icons once the server confirms, and each network task
 * is kept in a field so that a newer request, or onDestroyView, can cancel it.
 */
package com.lordavo.guide.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.Preferences;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.adapter.StringListAdapter;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.api.JSONManager;
import com.lordavo.guide.base.BaseFragment;
import com.lordavo.guide.dialog.TextInputDialog;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.share.SocialMediaHelper;
import com.lordavo.guide.share.WeiboHelper;
import com.lordavo.guide.widget.CustomEditText;
import com.lordavo.guide.widget.CustomTextSelectView;
import com.lordavo.guide.widget.LabelEditText;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One OnClickListener serves every clickable view registered in connectViews, and onClick
 * dispatches on the view id.
 */
public class PersonalInfoDetailFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Character limits handed to TextInputDialog: 500 for the CV text and 100 for the other-skills
	 * text.
	 */
	private static final int WORD_LIMIT_CV = 500;
	private static final int WORD_LIMIT_OTHER_SKILLS = 100;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell gallery
	 * picks, thumbnail photos and full-size photos apart.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int CAMERA_REQUEST = 2;
	private static final int CAMERA_REQUEST_LARGE = 3;
	/**
	 * Used as both the target width and the target height when picked or captured images are
	 * decoded with sampling.
	 */
	private static final int BITMAP_WIDTH = 1200;

	ImageView ivBack, ivID1, ivID2, ivMale, ivFemale, ivQQ, ivWechat, ivWeibo, ivLocal, ivForeign,
	ivProvinceDown, ivCityDown, ivForeignDivideLine;
	TextView tvIDLabel, tvFemale, tvMale, tvGenderLabel, tvSocialMediaLabel, tvLocal, tvForeign,
	tvProvince, tvCity, tvDistrictLabel, tvSkillsLabel;
	LabelEditText etNickName, etRealName, etEmail, etIDNum, etOtherSkill, etEmergencyContactPPL,
	etEmergencyContactNum, etCV;
	Button btnUpdate;
	LinearLayout llChinaAddress;
	RelativeLayout rlOtherSkill, rlCV;
	CustomTextSelectView mCustomTextSelectView;
	CustomEditText etAddress;

	/**
	 * bmpID1 and bmpID2 hold the two ID pictures, either downloaded by getProfileImage or picked
	 * by the user; checkInput refuses to submit while either is null.
	 */
	Bitmap bmpID1, bmpID2,bmpCV1,bmpCV2,bmpCV3,bmpCV4;

	/**
	 * Taken from the activity when the fragment is created; updateSocialInfo writes newly bound
	 * account ids into its guide_info.
	 */
	ObjectClass.LoginResultObject loginResult;
	/**
	 * gender_selected stays false until the stored gender is non-empty or the user taps a gender;
	 * checkInput blocks the update until it is true.
	 */
	private boolean gender_selected, isOverseas, isMale;
	/**
	 * True while the update request or the follow-up refetch is running.
	 */
	boolean updating;
	AlertDialog updatingDialog;
	/**
	 * Holds one entry per item of Configure.skill_array. An entry's index is the skill id that is
	 * parsed from and written back to the pipe-joined skill_id string.
	 */
	ArrayList<ObjectClass.TextSelectionItem> alSkillList;
	/**
	 * List positions recorded by the address dialog; picking a province resets the city and
	 * district positions to 0.
	 */
	int selected_province, selected_city, selected_dist;
	/**
	 * Static, so the unsaved-changes flag is shared by all instances of this fragment; each new
	 * instance clears it in onActivityCreated.
	 */
	static public boolean has_edited;
	private boolean address_type_selected;
	/**
	 * Set once a newly picked or captured picture replaces either ID image, and passed as the last
	 * parameter of the update request.
	 */
	private boolean hasEditedIDImage;
	AlertDialog addressSelectionDialog;
	TextInputDialog mTextInputDialog;
	Tencent mTencent;
	WeiboHelper mWeiboHelper;
	CustomTextSelectView mSkillSelectView;
	/**
	 * Id of the ID image view that the next picked image should go to; onClick sets it just after
	 * opening the source chooser.
	 */
	int whichImage;
	/**
	 * File Uri that the full-size camera capture is written to; grabImage decodes it after the
	 * camera returns.
	 */
	Uri mImageUri;

	/**
	 * Each task is kept so that starting a new one, or destroying the view, can cancel the one
	 * still running.
	 */
	ConnectionManager.GetGuideInfoTask mGetGuideInfoTask;
	ConnectionManager.UpdateGuideInfoTask mUpdateGuideInfoTask;
	ConnectionManager.SetProfileCompleteBonusTask mSetProfileCompleteBonusTask;
	ConnectionManager.UpdateGuideSocialInfoTask mUpdateGuideSocialInfoTask;
	ConnectionManager.GetCachedImageTask mGetCachedImageTask;

	/**
	 * The bundle is attached as arguments only when it is non-null.
	 */
	public static BaseFragment newInstance(Bundle bundle){
		BaseFragment fragment = new PersonalInfoDetailFragment();
		if(bundle!=null){
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	protected int setLayoutId() {
		return R.layout.fragment_personal_info_detail;
	}

	@Override
	protected void connectViews() {
		ivBack = (ImageView)findViewById(R.id.iv_header_left);
		etNickName = (LabelEditText)findViewById(R.id.let_coach_nick_name);
		etNickName.showEditTextClearButton(true);
		etRealName = (LabelEditText)findViewById(R.id.let_coach_real_name);
		etRealName.showEditTextClearButton(true);
		etEmail = (LabelEditText)findViewById(R.id.let_coach_email);
		etEmail.showEditTextClearButton(true);
		etEmail.setIsEmail(true);
		etIDNum = (LabelEditText)findViewById(R.id.let_coach_id);
		etIDNum.showEditTextClearButton(true);
		etOtherSkill = (LabelEditText)findViewById(R.id.let_coach_other_skill);
		etEmergencyContactPPL = (LabelEditText)findViewById(R.id.let_coach_emergency_contact);
		etEmergencyContactPPL.showEditTextClearButton(true);
		etEmergencyContactNum = (LabelEditText)findViewById(R.id.let_coach_emergency_contact_mobile);
		etEmergencyContactNum.showEditTextClearButton(true);
		etCV = (LabelEditText)findViewById(R.id.let_coach_cv);
		etEmergencyContactNum.setIsPhone(true);
		// Other skills and CV are not typed inline: their edit text is disabled, and the click
		// listeners below open a word-limited TextInputDialog instead.
		etOtherSkill.setDisableEditText(true);
		etCV.setDisableEditText(true);
		rlOtherSkill = (RelativeLayout)findViewById(R.id.rl_coach_other_skill);
		rlCV = (RelativeLayout)findViewById(R.id.rl_coach_cv);
		tvIDLabel = (TextView)findViewById(R.id.tv_coach_id_pic_label);
		tvSocialMediaLabel = (TextView)findViewById(R.id.tv_coach_social_media);
		tvDistrictLabel = (TextView)findViewById(R.id.tv_district_label);
		tvSkillsLabel = (TextView)findViewById(R.id.tv_coach_skills);
		ivID1 = (ImageView)findViewById(R.id.iv_coach_id_pic1);
		ivID2 = (ImageView)findViewById(R.id.iv_coach_id_pic2);
		ivQQ = (ImageView)findViewById(R.id.iv_coach_qq);
		ivWechat = (ImageView)findViewById(R.id.iv_coach_wechat);
		ivWeibo = (ImageView)findViewById(R.id.iv_coach_weibo);
		tvProvince = (TextView)findViewById(R.id.tv_province);
		tvCity = (TextView)findViewById(R.id.tv_city);
		ivProvinceDown = (ImageView)findViewById(R.id.iv_province_down);
		ivCityDown = (ImageView)findViewById(R.id.iv_city_down);
		ivMale = (ImageView)findViewById(R.id.iv_gender_male);
		ivFemale = (ImageView)findViewById(R.id.iv_gender_female);
		ivLocal = (ImageView)findViewById(R.id.iv_district_mainland);
		ivForeign = (ImageView)findViewById(R.id.iv_district_foreign);
		tvMale = (TextView)findViewById(R.id.tv_gender_male);
		tvFemale = (TextView)findViewById(R.id.tv_gender_female);
		tvGenderLabel = (TextView)findViewById(R.id.tv_gender_label);
		tvForeign = (TextView)findViewById(R.id.tv_district_foreign);
		tvLocal = (TextView)findViewById(R.id.tv_district_mainland);
		llChinaAddress = (LinearLayout)findViewById(R.id.ll_china_address);
		mCustomTextSelectView = (CustomTextSelectView)findViewById(R.id.text_selection_skills);
		mCustomTextSelectView.setIsPersonalInfoDetail(true);
		etAddress = (CustomEditText)findViewById(R.id.et_foreign_address);
		ivForeignDivideLine = (ImageView)findViewById(R.id.iv_foreign_address_divide_line);
		btnUpdate = (Button)findViewById(R.id.btn_update);

		// Province and city labels open the address list. The tick images and labels switch gender
		// and address type, and the ID images start image picking.
		tvLocal.setOnClickListener(this);
		tvForeign.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		ivID1.setOnClickListener(this);
		ivID2.setOnClickListener(this);
		ivQQ.setOnClickListener(this);
		ivWechat.setOnClickListener(this);
		ivWeibo.setOnClickListener(this);
		tvProvince.setOnClickListener(this);
		tvCity.setOnClickListener(this);
		ivFemale.setOnClickListener(this);
		ivMale.setOnClickListener(this);
		ivLocal.setOnClickListener(this);
		ivForeign.setOnClickListener(this);
		// Taps on the disabled inner edit text open the same dialog as a tap on the surrounding
		// row, with the current text preloaded.
		etOtherSkill.setEditTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			showTextInputDialog(etOtherSkill.getInput(), R.id.rl_coach_other_skill, getResources().getString(R.string.coach_detail_other_skills), WORD_LIMIT_OTHER_SKILLS);
				
			}
		});
		etCV.setEditTextClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			showTextInputDialog(etCV.getInput(), R.id.rl_coach_cv, getResources().getString(R.string.coach_detail_cv), WORD_LIMIT_CV);
				
			}
		});

		ivBack.setOnClickListener(this);
		rlCV.setOnClickListener(this);
		rlOtherSkill.setOnClickListener(this);
		
	}

	
	@Override
	protected void setTextLang() {
		SpannableString span = new SpannableString (getResources().getString(R.string.coach_detail_nickname));
		int end = span.length();
		// The span covers [length-1, length), so only the final character is colored; for a
		// 9-character label that is index 8.
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etNickName.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_realname));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etRealName.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_email));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etEmail.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_ids));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etIDNum.setHint(span);
		// The ID label joins two strings. Only the first gets the red last character, and
		// TextUtils.concat keeps that span while appending the unstyled size note.
		SpannableString span_left = new SpannableString (getResources().getString(R.string.id_backup));
		end = span_left.length();
		span_left.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		tvIDLabel.setText(TextUtils.concat(span_left, new SpannableString (getResources().getString(R.string.id_backup_size))));
		span = new SpannableString (getResources().getString(R.string.coach_detail_address));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		tvDistrictLabel.setText(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_skills));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		tvSkillsLabel.setText(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_other_skills));
		etOtherSkill.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_cv));
		etCV.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_emergency_contact));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etEmergencyContactPPL.setHint(span);
		span = new SpannableString (getResources().getString(R.string.coach_detail_emergency_contact_mobile));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		etEmergencyContactNum.setHint(span);
		span = new SpannableString (getResources().getString(R.string.gender));
		end = span.length();
		span.setSpan(new ForegroundColorSpan(Color.RED), end -1 , end, 0);
		tvGenderLabel.setText(span);
		tvSocialMediaLabel.setText(getResources().getString(R.string.social_media));
		tvProvince.setText(getResources().getString(R.string.province));
		tvCity.setText(getResources().getString(R.string.city));
		etNickName.setUpView();
		etRealName.setUpView();
		etEmail.setUpView();
		etIDNum.setUpView();
		etEmergencyContactPPL.setUpView();
		etEmergencyContactNum.setUpView();
		etAddress.setHint(getResources().getString(R.string.foreign_address_hint));
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after connectViews, so every view exists. It resets the edit flags, then copies the
		// stored guide info into the fields.
		super.onActivityCreated(savedInstanceState);
		// Reset on each creation, so only images chosen and edits made during this visit count
		// as edited (LabelEditText on the password screen also raises has_edited).
		hasEditedIDImage = false;
		has_edited = false;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext().getApplicationContext());
		// Requires the host to be LordavoGuideMainActivity and its login info to carry guide_info,
		// because every field below reads from it.
		loginResult = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();
		// The skill list is rebuilt from Configure.skill_array on every creation, so selections
		// from an earlier visit are not carried over; if the array is null, the list stays empty.
		alSkillList = new ArrayList<ObjectClass.TextSelectionItem>();
		if(Configure.skill_array!=null){
			for(int j = 0;j<Configure.skill_array.size();j++){
				ObjectClass.TextSelectionItem mTextSelectionItem = new ObjectClass.TextSelectionItem();
				mTextSelectionItem.text = Configure.skill_array.get(j);
				alSkillList.add(mTextSelectionItem);
			}
		}

		etNickName.setInputText(loginResult.guide_info.nickname);
		etRealName.setInputText(loginResult.guide_info.realname);
		etEmail.setInputText(loginResult.guide_info.email);
		etIDNum.setInputText(loginResult.guide_info.id_number);
		isOverseas = loginResult.guide_info.isOverseas;
		// setAddressLayout clears the foreign address and resets the province and city labels, so
		// the stored address has to be written after it, as below.
		setAddressLayout();
		// For an overseas guide, address1 holds the whole foreign address. For a mainland guide,
		// address1 is the province and address2 the city, and the city is only shown when a
		// province is present.
		if(loginResult.guide_info.isOverseas){
			etAddress.setVisibility(View.VISIBLE);
			ivForeignDivideLine.setVisibility(View.VISIBLE);
			etAddress.setText(loginResult.guide_info.address1);
			llChinaAddress.setVisibility(View.GONE);
		}else{
			etAddress.setVisibility(View.GONE);
			ivForeignDivideLine.setVisibility(View.GONE);
			llChinaAddress.setVisibility(View.VISIBLE);
			if(loginResult.guide_info.address1!=null
					&&!loginResult.guide_info.address1.isEmpty()){
				tvProvince.setText(loginResult.guide_info.address1);
				if(loginResult.guide_info.address2!=null
						&&!loginResult.guide_info.address2.isEmpty()){
					tvCity.setText(loginResult.guide_info.address2);
				}
			}
		}
		// skill_id is pipe-joined indexes: "0|3|5" becomes "0 3 5" and splits into 0, 3 and 5, and
		// each index marks that entry of alSkillList. A single id such as "4" has no space and is
		// used as-is.
		if(loginResult.guide_info.skill_id!=null
				&&!loginResult.guide_info.skill_id.isEmpty()){
			try{
				String skills;
				String[] array;
				skills = loginResult.guide_info.skill_id.replace("|", " ");
				if(skills.contains(" ")){
					array = skills.split(" ");
				}else{
					array = new String[]{loginResult.guide_info.skill_id};
				}
				// A non-numeric or out-of-range index throws. The catch then stops the loop there,
				// and entries marked before the bad one stay selected.
				for (int i=0;i<array.length;i++){
					alSkillList.get(Integer.parseInt(array[i])).isSelected = true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		// Given the list only after the stored selections are marked, so the view starts with
		// those skills ticked.
		mCustomTextSelectView.setData(alSkillList);
		etEmergencyContactNum.setInputText(loginResult.guide_info.emergency_phone);
		etEmergencyContactPPL.setInputText(loginResult.guide_info.emergency_name);
		etOtherSkill.setInputText(loginResult.guide_info.other_skill);
		// The ID images download asynchronously; bmpID1 and bmpID2 stay null until each download
		// completes, so checkInput can still report them missing before that.
		getProfileImage(loginResult.guide_info.id_image_1, ivID1);
		getProfileImage(loginResult.guide_info.id_image_2, ivID2);
		// An account counts as bound when its stored id is non-empty; its icon then switches to
		// the "on" image.
		if(loginResult.guide_info.social_media_qq!=null&&!loginResult.guide_info.social_media_qq.isEmpty()){
			ivQQ.setImageResource(R.drawable.icn_qq_on);
		}
		if(loginResult.guide_info.social_media_wechat!=null&&!loginResult.guide_info.social_media_wechat.isEmpty()){
			ivWechat.setImageResource(R.drawable.icn_wechat_on);
		}
		if(loginResult.guide_info.social_media_weibo!=null&&!loginResult.guide_info.social_media_weibo.isEmpty()){
			ivWeibo.setImageResource(R.drawable.icn_weibo_on);
		}
		// "M" means male, and any other non-empty value is treated as female. A null or empty
		// gender leaves both options unticked and gender_selected false.
		if(loginResult.guide_info.gender!=null&& !loginResult.guide_info.gender.isEmpty()){
			gender_selected = true;
			if(loginResult.guide_info.gender.equals("M")){
				isMale=true;
			}else{
				isMale=false;
			}
			setGenderLayout();
		}
		etCV.setInputText(loginResult.guide_info.experience);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_header_left:
			// With pending edits, the back arrow asks whether to save; otherwise it leaves at
			// once.
			if(has_edited){
				checkHasEdited();
			}else{
				getActivity().onBackPressed();
			}
			break;
		case R.id.tv_province:
		case R.id.iv_province_down:
			showAddressSelectionDialog(LordavoGuideMainActivity.alProvinces, tvProvince);
			break;
		case R.id.tv_city:
		case R.id.iv_city_down:
			// The city list is looked up by the province label's current text. When no city list
			// exists for that text, showAddressSelectionDialog returns without showing anything.
			showAddressSelectionDialog(LordavoGuideMainActivity.mapCities.get(tvProvince.getText().toString()), tvCity);
			break;
		case R.id.btn_update:
			checkInput();
			break;

		case R.id.iv_district_mainland:
		case R.id.tv_district_mainland:
			// Tapping the type that is already active changes nothing, so a typed foreign address
			// or a chosen province is not cleared by a repeated tap.
			address_type_selected = true;
			if(isOverseas){
				has_edited = true;
				isOverseas = false;
				setAddressLayout();
			}
			break;
		case R.id.iv_district_foreign:
		case R.id.tv_district_foreign:
			address_type_selected = true;
			if(!isOverseas){
				has_edited = true;
				isOverseas = true;
				setAddressLayout();
			}
			break;
		case R.id.iv_gender_male:
			// A gender tap always counts as an edit, even when the same gender is tapped again.
			has_edited = true;
			isMale = true;
			gender_selected = true;
			setGenderLayout();
			break;
		case R.id.iv_gender_female:
			has_edited = true;
			isMale = false;
			gender_selected = true;
			setGenderLayout();
			break;
		case R.id.iv_coach_id_pic1:
			// chooseImageSource only shows the dialog and returns, so whichImage is set before any
			// image result can arrive.
			chooseImageSource();
			whichImage = R.id.iv_coach_id_pic1;
			break;
		case R.id.iv_coach_id_pic2:
			chooseImageSource();
			whichImage = R.id.iv_coach_id_pic2;
			break;
		case R.id.iv_coach_qq:
			// only bind an account that is not linked yet
			if(loginResult.guide_info.social_media_qq==null||loginResult.guide_info.social_media_qq.isEmpty()){
				qqLogin();
			}
			break;
		case R.id.iv_coach_wechat:
			if(loginResult.guide_info.social_media_wechat==null||loginResult.guide_info.social_media_wechat.isEmpty()){
				wechatLogin();
			} 
			break;
		case R.id.iv_coach_weibo:
			if(loginResult.guide_info.social_media_weibo==null||loginResult.guide_info.social_media_weibo.isEmpty()){
				weiboLogin();
			}
			break;

			
		case R.id.rl_coach_other_skill:
		case R.id.let_coach_other_skill:
			showTextInputDialog(etOtherSkill.getInput(), R.id.rl_coach_other_skill, getResources().getString(R.string.coach_detail_other_skills), WORD_LIMIT_OTHER_SKILLS);
			break;

		case R.id.rl_coach_cv:
		case R.id.let_coach_cv:
			showTextInputDialog(etCV.getInput(), R.id.rl_coach_cv, getResources().getString(R.string.coach_detail_cv), WORD_LIMIT_CV);
			break;

		}
	}

	/**
	 * The chosen gender gets the green tick, header color and bold text; the other option is reset
	 * to a grey tick and normal text.
	 */
	private void setGenderLayout(){
		if(isMale){
			ivMale.setImageResource(R.drawable.btn_tick_green);
			tvMale.setTextColor(getResources().getColor(R.color.guide_header_bg));
			tvMale.setTypeface(null, Typeface.BOLD);
			ivFemale.setImageResource(R.drawable.btn_tick_grey);
			tvFemale.setTextColor(getResources().getColor(R.color.horizontal_line_stroke));
			tvFemale.setTypeface(null, Typeface.NORMAL);
		}else{
			ivFemale.setImageResource(R.drawable.btn_tick_green);
			tvFemale.setTextColor(getResources().getColor(R.color.guide_header_bg));
			tvFemale.setTypeface(null, Typeface.BOLD);
			ivMale.setImageResource(R.drawable.btn_tick_grey);
			tvMale.setTextColor(getResources().getColor(R.color.horizontal_line_stroke));
			tvMale.setTypeface(null, Typeface.NORMAL);
		}
	}
	/**
	 * Switching type also resets the other mode's input. Going overseas empties the foreign
	 * address, and going mainland puts the province and city placeholders back, which checkInput
	 * then treats as not chosen.
	 */
	private void setAddressLayout(){
		if(isOverseas){
			ivForeign.setImageResource(R.drawable.btn_tick_green);
			tvForeign.setTextColor(getResources().getColor(R.color.guide_header_bg));
			tvForeign.setTypeface(null, Typeface.BOLD);
			ivLocal.setImageResource(R.drawable.btn_tick_grey);
			tvLocal.setTextColor(getResources().getColor(R.color.horizontal_line_stroke));
			tvLocal.setTypeface(null, Typeface.NORMAL);
			llChinaAddress.setVisibility(View.GONE);
			etAddress.setText("");
			etAddress.setVisibility(View.VISIBLE);
			ivForeignDivideLine.setVisibility(View.VISIBLE);

		}else{
			ivLocal.setImageResource(R.drawable.btn_tick_green);
			tvLocal.setTextColor(getResources().getColor(R.color.guide_header_bg));
			tvLocal.setTypeface(null, Typeface.BOLD);
			ivForeign.setImageResource(R.drawable.btn_tick_grey);
			tvForeign.setTextColor(getResources().getColor(R.color.horizontal_line_stroke));
			tvForeign.setTypeface(null, Typeface.NORMAL);
			llChinaAddress.setVisibility(View.VISIBLE);
			etAddress.setVisibility(View.GONE);
			ivForeignDivideLine.setVisibility(View.GONE);
			tvProvince.setText(getResources().getString(R.string.province));
			tvCity.setText(getResources().getString(R.string.city));
		}
	}
	/**
	 * Checks run in order, and only the first failure is shown: nickname, real name, gender, email
	 * presence and format, ID number, both ID images, address, skills, emergency contact name and
	 * number, then the number's format. prepareUpdate runs only when all of them pass.
	 */
	private void checkInput(){
		if(etNickName.getInput()==null||etNickName.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_nickname_missing));
		}else if(etRealName.getInput()==null||etRealName.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_realname_missing));
		}else if(!gender_selected){
			showAlert(getResources().getString(R.string.coach_detail_gender_missing));
		}else if(etEmail.getInput()==null||etEmail.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_email_missing));
		}else if (!Utility.validateEmailAddressPattern(etEmail.getInput())){
			showAlert(getResources().getString(R.string.coach_detail_email_format_error));
		}else if(etIDNum.getInput()==null||etIDNum.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_ids_missing));
		}else if(bmpID1==null||bmpID2==null){
			showAlert(getResources().getString(R.string.id_pic_missing));
		}else if(isOverseas
				&&(etAddress.getText() == null || etAddress.getText().toString().isEmpty())){
			showAlert(getResources().getString(R.string.coach_detail_foreign_address_missing));
		}else if(!isOverseas
				&&tvProvince.getText().toString().equals(getResources().getString(R.string.province))){
			showAlert(getResources().getString(R.string.coach_detail_address_missing));
		}else if(!isOverseas
				&&tvCity.getText().toString().equals(getResources().getString(R.string.city))
				&&LordavoGuideMainActivity.mapCities.get(tvProvince.getText().toString())!=null
				&&LordavoGuideMainActivity.mapCities.get(tvProvince.getText().toString()).size()>1){
			showAlert(getResources().getString(R.string.coach_detail_address_missing));
		}else if (mCustomTextSelectView.getNumOfSelectedItems()<=0){
			showAlert(getResources().getString(R.string.coach_detail_skills_missing));
		}else if(etEmergencyContactPPL.getInput()==null||etEmergencyContactPPL.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_emergency_contact_missing));
		}else if(etEmergencyContactNum.getInput()==null||etEmergencyContactNum.getInput().isEmpty()){
			showAlert(getResources().getString(R.string.coach_detail_emergency_contact_mobile_missing));
		}else{
			// If isMobileNO throws, the exception is only printed and the update still goes ahead.
			try{
				if(!Utility.isMobileNO(etEmergencyContactNum.getInput())){
					showAlert(getResources().getString(R.string.coach_detail_emergency_contact_mobile_error));
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
				prepareUpdate();
		}
	}
	private void showNoNetworkConnection() {
		Utility.showAlert(getContext(), null, getResources().getString(R.string.no_network_connection_error),
				getResources().getString(R.string.confirm), null,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null, false);
	}
	
	/**
	 * Without a network connection only an alert is shown. Otherwise any earlier update task is
	 * cancelled and a leftover dialog dismissed before the new request is built.
	 */
	private void prepareUpdate(){
		if(Utility.isConnectedToNetwork(getContext())){
			if(mUpdateGuideInfoTask!=null){
				mUpdateGuideInfoTask.cancel(true);
			}
			if(updatingDialog!=null){
				updatingDialog.dismiss();
			}
			mUpdateGuideInfoTask = new ConnectionManager.UpdateGuideInfoTask(){

				@Override
				public void onPreExecute() {
					updating = true;
					showUpdatingDialog();
					super.onPreExecute();	
				}
				@Override
				public void onPostExecute(String result) {
					super.onPostExecute(result);
					updating = false;
					if(result!=null&&result.equals("1")){
						has_edited = false;
						setBonus();
						getGuideInfo();	
					}else{
						if(updatingDialog!=null){
							updatingDialog.dismiss();
						}
						showAlert(result);
					}

				}
			};
			String nickname = etNickName.getInput();
			String realname = etRealName.getInput();
			String mobile = loginResult.guide_info.mobile;
			String email = etEmail.getInput();
			String id_number = etIDNum.getInput();
			// location always takes the foreign-address field's text, whatever the address type;
			// on the mainland that field is hidden.
			String location = etAddress.getText().toString();
			// Called before the isSelected flags of alSkillList are read below.
			mCustomTextSelectView.saveData();
			// selected skill indexes joined with "|"
			String skill_id ="";
			for(int i = 0; i< alSkillList.size();i++){
				if(alSkillList.get(i).isSelected){
					skill_id=skill_id+i;
					skill_id=skill_id+"|";
				}
			}
			// Drops the trailing separator: skills 1 and 4 give "1|4|" and then "1|4". checkInput
			// has already required at least one selected skill in the view.
			skill_id = skill_id.substring(0, skill_id.length()-1);
			
			String emergency_phone = etEmergencyContactNum.getInput();
			String emergency_name = etEmergencyContactPPL.getInput();
			String other_skill = etOtherSkill.getInput();
			String experience = etCV.getInput();
			String address1, address2;
			// Mainland sends the province and city label texts, with the city placeholder turned
			// into ""; overseas sends the foreign address as address1 and an empty address2.
			if(!isOverseas){
				address1 = tvProvince.getText().toString();
				address2 = tvCity.getText().toString();
				if(address2.equals(getResources().getString(R.string.city))){
					address2="";
				}
			}else{
				address1 = etAddress.getText().toString();
				address2 = "";
			}
			// gender stays null only when no gender was ever chosen, which checkInput has already
			// ruled out.
			String gender = null;
			if(gender_selected){
				if(isMale){
					gender="M";
				}else{
					gender="F";
				}
			}

			// Both pictures are encoded as strings for the request; checkInput has ensured that
			// neither bitmap is null.
			String id_pic_1 =null;
			if(bmpID1!=null){
				id_pic_1 = Utility.encodeBitmap(bmpID1);
			}
			String id_pic_2 = null;
			id_pic_2=Utility.encodeBitmap(bmpID2);

			mUpdateGuideInfoTask.setParams(loginResult.token, loginResult.guide_info.guide_id, 
				nickname, realname, mobile, email, id_number, location, skill_id, 
				emergency_name, emergency_phone, id_pic_1, id_pic_2,
				other_skill, experience, 
				gender, isOverseas, address1, address2,hasEditedIDImage);
				

			mUpdateGuideInfoTask.execute();
		}else{
			showNoNetworkConnection();
		}


	}
	/**
	 * The dialog cannot be cancelled by the user; it stays up until the result handlers or
	 * getGuideInfo dismiss it.
	 */
	private void showUpdatingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(null).setMessage(R.string.updating);
		updatingDialog = builder.create();
		updatingDialog.setCancelable(false);
		updatingDialog.show();
	}
	private void showAlert(String msg){
		Utility.showAlert(getContext(), null, msg, getResources().getString(R.string.confirm),
				null, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null, true);
	}
	/**
	 * Sent only while the stored bonus flag is not 1. A "1" reply stores 1, so later successful
	 * updates skip the request. It runs alongside the profile refetch.
	 */
	private void setBonus(){
		if(Preferences.getBonusReceived(mParentActivity)!=1){
			if(mSetProfileCompleteBonusTask!=null){
				mSetProfileCompleteBonusTask.cancel(true);
			}
			mSetProfileCompleteBonusTask = new ConnectionManager.SetProfileCompleteBonusTask(){

				@Override
				public void onPostExecute(String result) {
					if(result!=null&&result.equals("1")){
						Preferences.setBonusReceived(mParentActivity, 1);
					}
				}
			};
			mSetProfileCompleteBonusTask.setParams(loginResult.token, loginResult.guide_info.guide_id);
			mSetProfileCompleteBonusTask.execute();
		}
	}
	/**
	 * Runs after a successful update. On a result it replaces the activity's login info and shows
	 * a success alert whose button leaves the screen; a null result leaves without an alert.
	 */
	private void getGuideInfo(){
		if(mGetGuideInfoTask!=null){
			mGetGuideInfoTask.cancel(true);
		}
		if(updatingDialog!=null){
			updatingDialog.dismiss();
		}
		mGetGuideInfoTask = new ConnectionManager.GetGuideInfoTask(){
			@Override
			public void onPreExecute() {
				updating = true;
				super.onPreExecute();
			}
			@Override
			public void onPostExecute(ObjectClass.LoginResultObject result) {
				super.onPostExecute(result);
				if(updatingDialog!=null){
					updatingDialog.dismiss();
				}
				updating = false;
				if(result!=null){
					((LordavoGuideMainActivity)mParentActivity).setLoginInfo(result);
					Utility.showAlert(getContext(), null, getResources().getString(R.string.coach_detail_update_success), getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().onBackPressed();
							dialog.dismiss();
						}
					}, null, false);
				}else{
					getActivity().onBackPressed();
				}

			}
		};
		mGetGuideInfoTask.setParams(loginResult.token, loginResult.guide_info.guide_id);
		mGetGuideInfoTask.execute();
	}

	public void chooseImageSource(){
		// Item 0 opens the gallery and item 1 the camera; any other index does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.profile_get_image)
		.setItems(R.array.image_source_array, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){
					getImageFromGallery();
				}else if(which==1){
					getImageFromCamera();
				}
			}
		});
		builder.show();
	}

	protected void getImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 intent.setType("image/*");
		 intent.setAction(Intent.ACTION_GET_CONTENT);
		 startActivityForResult(Intent.createChooser(intent,
		 getResources().getString(R.string.profile_choose)), SELECT_PICTURE);
	}
	protected void getImageFromCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// full-size photo goes to a temp file; without one, only the thumbnail comes back in the result
		try{
			// The temp file is deleted right after creation so that only its path is reserved for
			// the camera to write into. If the file cannot be made, the plain capture returns just
			// a thumbnail under CAMERA_REQUEST.
			File f = createTemporaryFile("picture", ".jpg");
			f.delete();
			mImageUri = Uri.fromFile(f);	
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			startActivityForResult(cameraIntent, CAMERA_REQUEST_LARGE);	
		}catch(Exception e){
			Utility.Log("RegU", "Can't create file to take picture!");
			startActivityForResult(cameraIntent, CAMERA_REQUEST);			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.Log("onActivityResult");
		Bitmap temp = null;
		Uri selectedImageUri;
		if (resultCode == Activity.RESULT_OK) {
			has_edited = true;
			if(mWeiboHelper!=null){
				mWeiboHelper.onActivityResult(requestCode, resultCode, data);
			}
			if (requestCode == SELECT_PICTURE) {
				selectedImageUri = data.getData();
				// Gallery images and full-size photos are decoded with sampling bounded by 1200 by
				// 1200; the thumbnail comes back directly as the "data" extra.
				temp = Utility.decodeSampledBitmapFromUri(getActivity().getContentResolver(), selectedImageUri,
						BITMAP_WIDTH, BITMAP_WIDTH);
			} else if (requestCode == CAMERA_REQUEST) {
				temp = (Bitmap) data.getExtras().get("data");
			} else if (requestCode == CAMERA_REQUEST_LARGE) {
				temp = grabImage();
			}
			// A decoded image goes to the view named by whichImage. A null decode leaves both ID
			// images and hasEditedIDImage unchanged.
			if (temp != null) {
				if(whichImage == R.id.iv_coach_id_pic1){
					hasEditedIDImage = true;
					bmpID1 = temp;
					ivID1.setImageBitmap(bmpID1);
				}else if(whichImage== R.id.iv_coach_id_pic2){
					hasEditedIDImage = true;
					bmpID2 = temp;
					ivID2.setImageBitmap(bmpID2);
				}
			}

		}
	}

	/**
	 * Creates the file in a hidden ".temp" directory under the external storage root.
	 * createTempFile names it from the prefix, generated digits and the suffix, for example
	 * picture<digits>.jpg.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception
	{
		File storageDir = Environment.getExternalStorageDirectory();
		File tempDirectory = new File(storageDir.getAbsolutePath()+"/.temp/");
		if(!tempDirectory.exists()) { 
			tempDirectory.mkdir(); 
		}
		return File.createTempFile(part, ext, tempDirectory);        
	}

	/**
	 * Any decoding failure is caught and logged, and null is returned, which onActivityResult
	 * treats as no image.
	 */
	protected Bitmap grabImage() {
		this.getActivity().getContentResolver().notifyChange(mImageUri, null);
		ContentResolver cr = this.getActivity().getContentResolver();
		Bitmap bmp;
		try {
			bmp = Utility.decodeSampledBitmapFromUri(cr, mImageUri,
					BITMAP_WIDTH, BITMAP_WIDTH);
		} catch (Exception e) {
			bmp = null;
			Utility.Log("CreateActivityEvent", "Failed to load image in grabImage()");
			e.printStackTrace();
		}
		return bmp;
	}
	
	/**
	 * A null or empty url starts no download. When the bitmap arrives, it is stored in bmpID1 or
	 * bmpID2 by matching the target view, so checkInput sees it as present.
	 */
	public void getProfileImage(String url, ImageView iv){
		if(url!=null&&!url.isEmpty()){
			Utility.Log("image:"+url);
			mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(mParentActivity, url){
				@Override
				public void onPostExecute(Bitmap result) {
					Utility.Log("GetCachedImageTask onPostExecute");
					if(iv==ivID1){
						bmpID1 = result;
					}else if(iv==ivID2){
						bmpID2 = result;
					}
					iv.setImageBitmap(result);
				}

			};
			mGetCachedImageTask.execute();

		}
	}
	/**
	 * With a valid session a tap only logs out and binds nothing, so a further tap then starts the
	 * login. A completed login is parsed, tagged "qq" and sent to updateSocialInfo; a null parse
	 * does nothing.
	 */
	public void qqLogin(){
		if(!mTencent.isSessionValid()){
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError error) {
					Toast.makeText(getContext(), getResources().getString(R.string.qq_login_failed), Toast.LENGTH_LONG).show();	
				}

				@Override
				public void onComplete(Object response) {
					JSONManager.QQLoginResultParser parser = new JSONManager.QQLoginResultParser();
					ObjectClass.SocialMediaLoginObject	result = parser.parseObject((JSONObject)response);
					if(result!=null){
						result.social_type = "qq";
						updateSocialInfo(result);
					}
				}
				@Override
				public void onCancel() {
					Toast.makeText(getContext(), getResources().getString(R.string.user_cancelled), Toast.LENGTH_LONG).show();	
				}
			};
			mTencent.login(this, "get_user_info", listener);
		}else{
			mTencent.logout(getContext());
		}
	}
	/**
	 * Cancels any binding request still running, then sends the account data with the token and
	 * guide id from the activity's current login info.
	 */
	public void updateSocialInfo(ObjectClass.SocialMediaLoginObject obj) {
		if(mUpdateGuideSocialInfoTask != null) {
			mUpdateGuideSocialInfoTask.cancel(true);
			mUpdateGuideSocialInfoTask = null;
		}	
		ObjectClass.LoginResultObject result = ((LordavoGuideMainActivity)mParentActivity).getLoginInfo();//logged in user id and token
		mUpdateGuideSocialInfoTask = new ConnectionManager.UpdateGuideSocialInfoTask() {
			
			@Override
			public void onPreExecute(){
				super.onPreExecute();
			}

			@Override
			public void onPostExecute(String result) {
				super.onPostExecute(result);

				// A reply longer than one character is shown as a message. Exactly "1" is success;
				// any other single character does nothing.
				if(result != null){
					if(result.length()>1){
						Utility.showAlert(mParentActivity, null, result, getResources().getString(R.string.confirm),
								null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss() ;
								
							}
						}, null, true);
					}else if (result.equals("1")) {
						Utility.showAlert(getContext(), null, getResources().getString(R.string.socialmedia_reg_success), getResources().getString(R.string.confirm), null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, null, false);
						// The object's social_type decides which account field in loginResult gets
						// the openid and which icon switches on.
						if (obj.social_type == "qq"){
							loginResult.guide_info.social_media_qq = obj.openid;
							ivQQ.setImageResource(R.drawable.icn_qq_on);
						}else if(obj.social_type == "weibo"){
							loginResult.guide_info.social_media_weibo = obj.openid;
							ivWeibo.setImageResource(R.drawable.icn_weibo_on);
						}else if(obj.social_type=="weixin"){
							loginResult.guide_info.social_media_wechat = obj.openid;
							ivWechat.setImageResource(R.drawable.icn_wechat_on);
						}
					}
				}
			}
		};
		mUpdateGuideSocialInfoTask.setParams(result.token, result.guide_info.guide_id, obj.social_type, obj.openid, obj.access_token, obj.expires_in+"", obj.refresh_token);
		mUpdateGuideSocialInfoTask.execute();
	}

	private void weiboLogin(){
		mWeiboHelper = WeiboHelper.getInstance(getActivity());
		// The callback is registered first: with a saved token the helper answers at once.
		mWeiboHelper.setSocialMediaCallbackListener(mWeiboCallback);
		mWeiboHelper.weiboAuthorize();
	}
	/**
	 * Only onLoginSuccess acts: it turns the Weibo token into a binding object with uid, token and
	 * expiry. The other callbacks are empty.
	 */
	SocialMediaHelper.OnSocialMediaCallbackListener mWeiboCallback = new SocialMediaHelper.OnSocialMediaCallbackListener() {

		@Override
		public void onLoginSuccess(Object obj) {
			Oauth2AccessToken  token = (Oauth2AccessToken)obj;
			ObjectClass.SocialMediaLoginObject mSocialMediaLoginObject  = new ObjectClass.SocialMediaLoginObject();
			mSocialMediaLoginObject.social_type =  "weibo";
			mSocialMediaLoginObject.openid = token.getUid();
			mSocialMediaLoginObject.access_token = token.getToken();
			mSocialMediaLoginObject.expires_in = token.getExpiresTime();
			// updateSocialInfo switches the icon on once the server confirms the binding.
			updateSocialInfo(mSocialMediaLoginObject);
		}
		
		@Override
		public void onCompleted(SocialMediaHelper.SOCIAL_MEDIA media, String obj) {
		}

		@Override
		public void onShareSuccess(Object obj) {	
		}

		@Override
		public void onError(SocialMediaHelper.SOCIAL_MEDIA media, String eMsg) {
		}
		
	};

	/**
	 * Returns without a dialog when the list is null or has at most one entry, so a single-entry
	 * list is never offered. Any open list dialog is cancelled first.
	 */
	private void showAddressSelectionDialog(final ArrayList<String> alItems, final TextView tv){
		if(alItems==null||alItems.size()<=1){
			return;
		}
		if(addressSelectionDialog!=null){
			addressSelectionDialog.cancel();
			addressSelectionDialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.layout_listview, null);
		ListView listView = (ListView)dialogView.findViewById(R.id.listview);
		listView.setBackgroundColor(Color.WHITE);
		StringListAdapter adapter = new StringListAdapter(getContext(), R.layout.item_text_view_uni);
		adapter.setValueList(alItems);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Writes the picked text into the target label. Picking a province also resets the
				// city label to its placeholder, so a city from another province cannot remain.
				has_edited = true;
				tv.setText(alItems.get(position));
				if(tv == tvProvince){
					selected_province = position;
					selected_dist = 0;
					selected_city = 0;
					tvCity.setText(getResources().getString(R.string.city));
				}else if(tv == tvCity){
					selected_city = position;
					selected_dist = 0;
				}
				else{
					selected_dist = position;
				}
				// The listener reads the field set by builder.create below; that is safe because
				// clicks can only happen after show.
				addressSelectionDialog.dismiss();

			}
		});

		addressSelectionDialog = builder.create();
		// Zero spacing lets the list fill the dialog without padding.
		addressSelectionDialog.setView(dialogView, 0, 0, 0, 0);
		addressSelectionDialog.setCanceledOnTouchOutside(true);
		addressSelectionDialog.show();
	}

	

	/**
	 * Any open input dialog is cancelled first. view_id is handed to the save listener so it knows
	 * which field receives the text, and the hint is the format string filled with the title.
	 */
	private void showTextInputDialog(String text, int view_id, String title, int word_limit){
		if(mTextInputDialog != null){
			mTextInputDialog.cancel();
		}
		mTextInputDialog = new TextInputDialog(word_limit, getContext());
		mTextInputDialog.setTextInputListener(mTextInputDialogOnSaveListener, view_id, null);
		mTextInputDialog.setText(text);
		mTextInputDialog.setIsNumOnly(false);
		mTextInputDialog.setTitle(title);
		mTextInputDialog.setHint(String.format(getResources().getString(R.string.hint_text_input), title));
		mTextInputDialog.show();
	}
	TextInputDialog.TextInputDialogOnSaveListener mTextInputDialogOnSaveListener = new TextInputDialog.TextInputDialogOnSaveListener() {

		@Override
		public void onSave(String result, int input_view_id, View parent) {
			has_edited = true;
			switch(input_view_id){
			case R.id.rl_coach_other_skill:
				etOtherSkill.setInputText(result);
				break;
			case R.id.rl_coach_cv:
				etCV.setInputText(result);
				break;
			default:
				break;
			}
		}

	};
	
/**
 * The login is handed to the activity; the icon changes only if updateSocialInfo later receives a
 * "weixin" object.
 */
private void wechatLogin() {
		
		((LordavoGuideMainActivity)mParentActivity).getWechatLogin();
	}
	/**
	 * Does nothing when there are no edits. The positive button runs checkInput, so a valid form
	 * is saved and the screen closes after the refetch. The negative button discards the edits and
	 * goes back.
	 */
	public void checkHasEdited(){
		if(has_edited){
			showAlert(getResources().getString(R.string.pi_not_yet_saved_msg),
					getResources().getString(R.string.pi_not_yet_saved_pos),
					getResources().getString(R.string.pi_not_yet_saved_neg),
					new DialogInterface.OnClickListener() {//pos

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					checkInput();
				}
			},
			new DialogInterface.OnClickListener() {//neg

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cleared before going back, so the shared flag no longer reports unsaved
					// changes once they are discarded.
					has_edited = false;
					getActivity().onBackPressed();
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Leaving the page stops the requests whose callbacks reach the activity or resources.
		if(mUpdateGuideInfoTask!=null){
			mUpdateGuideInfoTask.cancel(true);
		}
		if(mGetGuideInfoTask!=null){
			mGetGuideInfoTask.cancel(true);
		}
		if(mSetProfileCompleteBonusTask!=null){
			mSetProfileCompleteBonusTask.cancel(true);
		}
		if(mUpdateGuideSocialInfoTask!=null){
			mUpdateGuideSocialInfoTask.cancel(true);
		}
	}
}
