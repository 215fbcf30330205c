/*
 * Builds and runs the app's server requests as small background tasks, one nested class per
 * request, plus tasks that download images. A caller creates a task, whose constructor binds it to
 * a URL (a Configure constant, or the image address passed in). It then calls setParams or a
 * sibling setter, which turns the arguments into a list of name-value pairs handed to
 * setHttpEntity, and then runs the task. In doInBackground the request tasks post mURL and
 * mHttpEntity over HTTPS through one of two inherited helpers, log the raw reply, feed it to a
 * JSONManager parser and return that parser's result, or null when the reply is not valid JSON.
 * The image tasks instead fetch a bitmap with an HTTPS GET, and GetCachedImageTask first looks in
 * Cache and saves fresh downloads back to it.
 */
package com.lordavo.guide.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lordavo.guide.AppApplication;
import com.lordavo.guide.Cache;
import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;
import com.lordavo.guide.Utility;
import com.lordavo.guide.base.BaseNetworkManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * The tasks are static nested classes, so they can be created and run without a ConnectionManager
 * instance. The helpers they call as ConnectionManager.httpsPostfromURLwithAuthorization,
 * getStringFromHttpsPost and getInputStreamFromHttpsGet are inherited from BaseNetworkManager,
 * since this class declares none of them.
 */
public class ConnectionManager extends BaseNetworkManager {
	
	/**
	 * Requests a guide's profile. The reply is read by the same LoginResultParser that the login
	 * and registration tasks use, so the result is a LoginResultObject rather than a separate
	 * profile type.
	 */
	public static class GetGuideInfoTask extends BaseAsyncTask<Void, Void, ObjectClass.LoginResultObject>{
		public GetGuideInfoTask(){
			super();
			setURL(Configure.API_GET_GUIDE_INFO);
		}
		
		/**
		 * Both fields are always added, even when null. The guide id is written to the log but the
		 * token is not.
		 */
		public void setParams(String token, String guideID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Utility.Log("guideID:"+guideID);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			setHttpEntity(params);
		}
		
		/**
		 * Posts the body through httpsPostfromURLwithAuthorization, logs the raw reply and parses
		 * it. Only a JSONException is caught and turned into a null result, so callers must treat
		 * null as "no usable reply"; any other exception thrown by the helper or the parser is not
		 * caught here.
		 */
		@Override
		protected ObjectClass.LoginResultObject doInBackground(Void... args) {
			JSONManager.LoginResultParser parser = new JSONManager.LoginResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("GetGuideInfoTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				// Clearing the result discards anything the parser filled in before it failed, so
				// a partly parsed reply is never returned.
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Creates or updates an activity from an ActivityDetailObject and returns the parsed
	 * UploadResult. The request names an existing activity only when activity_id is non-empty;
	 * otherwise no activity_id field is sent at all.
	 */
	public static class UploadActivityDetailTask extends BaseAsyncTask<Void, Void, ObjectClass.UploadResult>{
		public UploadActivityDetailTask(){
			super();
			setURL(Configure.API_CREATE_ACTIVITY);
		}
		
		/**
		 * Flattens the form object into request fields. mObj and its alDayPlannings list must be
		 * non-null, because they are read without checks. Most other string fields, such as title
		 * or remark, are added as they are, null included, while the image fields, fee_desc and
		 * activity_id are skipped when absent.
		 */
		public void setParams(ObjectClass.ActivityDetailObject mObj, String token, String guide_id,boolean keyPreview){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("title", mObj.title));  
			
			// keyPreview only adds preview=1; when it is false the field is left out rather than
			// sent as 0.
			if(keyPreview){
				params.add(new BasicNameValuePair("preview", "1"));  
			}
			if(mObj.activity_id != null && mObj.activity_id.length()>0)
				params.add(new BasicNameValuePair("activity_id", mObj.activity_id));  
			// The published flag picks the action value: true sends "published" and false sends
			// "save".
			if(mObj.published)
				params.add(new BasicNameValuePair("action", "published")); 
			else
				params.add(new BasicNameValuePair("action", "save")); 
			// A null slogan becomes an empty string, so the field is still sent. Otherwise every
			// occurrence of the activity_display_text_separator string resource is replaced with
			// activity_api_text_separator. Both resources are looked up through the application
			// context on each call.
			String api_slogan="";
			if(mObj.slogan != null)
				api_slogan = mObj.slogan.replace(AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator), 
						AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator));
			params.add(new BasicNameValuePair("slogan", api_slogan));
			params.add(new BasicNameValuePair("other_slogan", mObj.other_slogan));  
			// The type index is shifted by one before sending: activity_type 0 is sent as "1" and
			// 3 as "4". Any change to the local numbering has to keep this offset in step.
			params.add(new BasicNameValuePair("type", (mObj.activity_type+1)+""));
			params.add(new BasicNameValuePair("other_type", mObj.other_activity_type));  
			params.add(new BasicNameValuePair("color", mObj.colorCode)); 
			// String.valueOf on a boolean yields "true" or "false", not "1" or "0". The same holds
			// for oversea, is_half_day_activity and is_departure below, unlike
			// UpdateGuideInfoTask, which sends oversea as "0" or "1".
			params.add(new BasicNameValuePair("unlimit_ppl", String.valueOf(mObj.unlimited_ppl))); 
			params.add(new BasicNameValuePair("min_ppl", mObj.participants_min+""));
			params.add(new BasicNameValuePair("max_ppl", mObj.participants_max+""));  
			params.add(new BasicNameValuePair("fee", mObj.fee));
			if(mObj.fee_desc != null)
				params.add(new BasicNameValuePair("fee_desc", mObj.fee_desc));
			params.add(new BasicNameValuePair("activity_notice", mObj.activity_notice));  		
			params.add(new BasicNameValuePair("oversea", String.valueOf(mObj.is_overseas)));
			params.add(new BasicNameValuePair("venue", mObj.address_exact_venue));  
			params.add(new BasicNameValuePair("province", mObj.address_province));
			params.add(new BasicNameValuePair("city", mObj.address_city));  
			params.add(new BasicNameValuePair("area", mObj.address_district));  
			params.add(new BasicNameValuePair("is_half_day_activity", String.valueOf(mObj.is_half_day_event)));  
			// The dates come from getStartDate and getEndDate on the detail object, so the text
			// sent is whatever format those produce, while start_time is sent straight from its
			// field.
			params.add(new BasicNameValuePair("start_date", mObj.getStartDate()));  
			params.add(new BasicNameValuePair("start_time", mObj.start_time)); 
			params.add(new BasicNameValuePair("end_date", mObj.getEndDate()));  
			params.add(new BasicNameValuePair("remark", mObj.remark)); 
			// Equipment goes through the same null-to-empty step and separator replacement as the
			// slogan.
			String api_eq="";
			if(mObj.equipment != null)
				api_eq = mObj.equipment.replace(AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator), 
						AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator));
			params.add(new BasicNameValuePair("equipment", api_eq)); 
			params.add(new BasicNameValuePair("other_equipment", mObj.other_equipment)); 
			params.add(new BasicNameValuePair("toughness", mObj.strength+"")); 
			params.add(new BasicNameValuePair("is_departure", String.valueOf(mObj.is_departure))); 
			// Each highlight picture is sent only when present and non-empty, as image1 to image3,
			// with its value passed through unchanged.
			if(mObj.highlight_pic1 != null && mObj.highlight_pic1.length()>0)
				params.add(new BasicNameValuePair("image1", mObj.highlight_pic1)); 
			if(mObj.highlight_pic2 != null && mObj.highlight_pic2.length()>0)
				params.add(new BasicNameValuePair("image2", mObj.highlight_pic2)); 
			if(mObj.highlight_pic3 != null && mObj.highlight_pic3.length()>0)
				params.add(new BasicNameValuePair("image3", mObj.highlight_pic3)); 
			
			// Each day plan is flattened into fields suffixed with its 1-based position. With two
			// plans, k=0 yields from_day_1 through detail_1 and k=1 yields the _2 set. The
			// suffixes follow list order, so reordering alDayPlannings renumbers the plans in the
			// request.
			for(int k=0;k < mObj.alDayPlannings.size();k++){
				// plan_id is sent only for plans that already carry a non-empty id, so a plan
				// without one is sent with its other fields alone.
				if(mObj.alDayPlannings.get(k).plan_id != null && !mObj.alDayPlannings.get(k).plan_id.isEmpty())
					params.add(new BasicNameValuePair("plan_id_"+(k+1), mObj.alDayPlannings.get(k).plan_id));
				params.add(new BasicNameValuePair("from_day_"+(k+1), mObj.alDayPlannings.get(k).from_day+"")); 
				params.add(new BasicNameValuePair("to_day_"+(k+1), mObj.alDayPlannings.get(k).to_day+"")); 
				params.add(new BasicNameValuePair("theme_"+(k+1), mObj.alDayPlannings.get(k).theme)); 
				params.add(new BasicNameValuePair("venue_"+(k+1), mObj.alDayPlannings.get(k).place)); 
				params.add(new BasicNameValuePair("detail_"+(k+1), mObj.alDayPlannings.get(k).activity_content)); 
				// Per-day pictures use the form imageN_k; for example, image2_3 is the second
				// picture of the third plan. Each is skipped when null or empty.
				if(mObj.alDayPlannings.get(k).activity_pics1 != null && mObj.alDayPlannings.get(k).activity_pics1.length()>0)
					params.add(new BasicNameValuePair("image1_"+(k+1), mObj.alDayPlannings.get(k).activity_pics1)); 
				if(mObj.alDayPlannings.get(k).activity_pics2 != null && mObj.alDayPlannings.get(k).activity_pics2.length()>0)
					params.add(new BasicNameValuePair("image2_"+(k+1), mObj.alDayPlannings.get(k).activity_pics2)); 
				if(mObj.alDayPlannings.get(k).activity_pics3 != null && mObj.alDayPlannings.get(k).activity_pics3.length()>0)
					params.add(new BasicNameValuePair("image3_"+(k+1), mObj.alDayPlannings.get(k).activity_pics3)); 
			}
			setHttpEntity(params);
		}
		
		/**
		 * Posts through getStringFromHttpsPost rather than the helper GetGuideInfoTask uses, and
		 * parses the reply with UploadActivityReslutParser; a malformed reply yields null.
		 */
		@Override
		protected ObjectClass.UploadResult doInBackground(Void... args) {
			JSONManager.UploadActivityReslutParser parser = new JSONManager.UploadActivityReslutParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("upload activity result:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Saves a guide's edited profile fields. The reply is parsed by ForgetPasswordResultParser
	 * into a String, the parser that many String-returning tasks here reuse.
	 */
	public static class UpdateGuideInfoTask extends BaseAsyncTask<Void, Void, String>{
		public UpdateGuideInfoTask(){
			super();
			setURL(Configure.API_UPDATE_GUIDE_INFO);
		}
		
		/**
		 * ad1 and ad2 are address parts whose meaning depends on isOverseas. The ID images are
		 * expected as bare base64 text, because the data-URI prefix is added here. The remaining
		 * string fields are always sent, null or not.
		 */
		public void setParams(String token, String guideID, String nickname, String realname, String mobile, String email, String idNumber,
				String location,String skill_id,String emergencyName, String emergencyPhone, String idImage1, String idImage2, String other_skill,
				String experience, String gender, boolean isOverseas, String ad1, String ad2, boolean hasEditedIDImage){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("other_skill", other_skill));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("realname", realname));
			params.add(new BasicNameValuePair("mobile", mobile));  	
			params.add(new BasicNameValuePair("email", email));  	
			params.add(new BasicNameValuePair("id_number", idNumber));  
			params.add(new BasicNameValuePair("skill_id", skill_id));  	
			params.add(new BasicNameValuePair("emergency_name", emergencyName));  
			params.add(new BasicNameValuePair("emergency_phone", emergencyPhone));  
			params.add(new BasicNameValuePair("experience", experience));  		
			// A domestic guide sends oversea "0", with ad1 as province and ad2 as city. An
			// overseas guide sends oversea "1" with ad1 as location, and ad2 is not sent at all.
			if(!isOverseas){
				params.add(new BasicNameValuePair("oversea", "0"));
				params.add(new BasicNameValuePair("province", ad1));  	
				params.add(new BasicNameValuePair("city", ad2));
			}else{
				params.add(new BasicNameValuePair("oversea", "1"));
				params.add(new BasicNameValuePair("location", ad1));
			}
			// gender is left out entirely when null rather than sent as an empty value.
			if(gender != null)
				params.add(new BasicNameValuePair("gender", gender)); 
			// The ID images are sent only when hasEditedIDImage is true and both images are
			// present; if either is null, neither is sent. Each is wrapped as a JPEG data URI, so
			// "abc" becomes "data:image/jpeg;base64,abc".
			if(hasEditedIDImage){
				if(idImage1 != null && idImage2 != null){
					params.add(new BasicNameValuePair("id_image_1", "data:image/jpeg;base64,"+idImage1));
					params.add(new BasicNameValuePair("id_image_2", "data:image/jpeg;base64,"+idImage2));
				}
			}
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("UpdateGuideInfoTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Replaces the guide's profile picture and returns the String parsed by
	 * UpdateImageResultParser, posting with the authorization helper.
	 */
	public static class UpdateGuideImageTask extends BaseAsyncTask<Void, Void, String>{
		public UpdateGuideImageTask(){
			super();
			setURL(Configure.API_UPDATE_GUIDE_IMAGE);
		}
		
		public void setParams(String token, String guideID, String image){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			// The caller passes bare base64 and the JPEG data-URI prefix is added here. Because of
			// string concatenation, a null image is sent as the text "data:image/jpeg;base64,null"
			// rather than being omitted.
			params.add(new BasicNameValuePair("profile_image", "data:image/jpeg;base64,"+image));
			
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.UpdateImageResultParser parser = new JSONManager.UpdateImageResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("UpdateGuideImageTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Links a social-media account to the guide, sending the account id and the tokens obtained
	 * from that service. The reply is parsed into a String.
	 */
	public static class UpdateGuideSocialInfoTask extends BaseAsyncTask<Void, Void, String>{
		public UpdateGuideSocialInfoTask(){
			super();
			setURL(Configure.API_UPDATE_GUIDE_SOCIAL_INFO);
		}
		
		public void setParams(String token, String guideID, String socialType, String socialID, String access_token, String expire_in, String refresh_token){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The log shows the identifiers and the expiry, but not the session token, access
			// token or refresh token.
			Utility.Log("guideID:"+guideID+" socialType:"+socialType+" socialID:"+socialID+" expire_in:"+expire_in);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("social_type", socialType));
			params.add(new BasicNameValuePair("social_id", socialID));
			params.add(new BasicNameValuePair("access_token", access_token));
			// expire_in and refresh_token are optional, and a null skips the field entirely.
			// access_token is always sent, even when null.
			if(expire_in != null)
				params.add(new BasicNameValuePair("expire_in", expire_in));
			if(refresh_token != null)
				params.add(new BasicNameValuePair("refresh_token", refresh_token));
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("UpdateGuideSocialInfoTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Changes the guide's password. The old and new passwords both go in the body together with
	 * Configure.ROLE.
	 */
	public static class UpdatePasswordTask extends BaseAsyncTask<Void, Void, String>{
		public UpdatePasswordTask(){
			super();
			setURL(Configure.API_UPDATE_PASSWORD);
		}
		
		public void setParams(String token, String guideID, String oldPw, String newPw){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the guide id is logged; neither password nor the token is.
			Utility.Log("guideID:"+guideID);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("old_password", oldPw));
			params.add(new BasicNameValuePair("new_password", newPw));  
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("UpdatePasswordTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Sends the guide's current location as one string, alongside the token and guide id.
	 */
	public static class UpdateGuideLocationTask extends BaseAsyncTask<Void, Void, String>{
		public UpdateGuideLocationTask(){
			super();
			setURL(Configure.API_UPDATE_GUIDE_LOCATION);
		}
		
		public void setParams(String token, String guideID, String location){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Utility.Log("guideID:"+guideID+" location:"+location);
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("location", location));
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("UpdateGuideLocationTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Signs a guide in, either by mobile number and password or through a social account, and
	 * returns the LoginResultObject parsed from the reply.
	 */
	public static class LoginTask extends BaseAsyncTask<Void, Void, ObjectClass.LoginResultObject>{
		/**
		 * Not sent to the server. It only records which kind of login the task was set up for, so
		 * code holding the task can read it back through getIsSocialMediaLogin.
		 */
		boolean isSocialMediaLogin;
		public void setSocialMediaLogin(boolean val){
			isSocialMediaLogin = val;
		}
		
		public boolean getIsSocialMediaLogin(){
			return isSocialMediaLogin;
		}
		
		public LoginTask(){
			super();
			setURL(Configure.API_LOGIN);
		}
		
		/**
		 * Builds the password-login body. Call either this or setSocialLoginParams, since each
		 * builds a complete body of its own and passes it to setHttpEntity.
		 */
		public void setParams(String mobile, String pwd, String device_id){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The log line includes the mobile number and device id but not the password.
			Utility.Log("login:"+mobile+" "+device_id);
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			
			setHttpEntity(params);
		}
		
		/**
		 * Builds the social-login body. The social account's id and tokens take the place of
		 * mobile and password, and a fixed api_password value is sent. expire_in and refresh_token
		 * are omitted when null; role is always added last.
		 */
		public void setSocialLoginParams(String social_type, String social_id, String device_id, String access_token, String expire_in, String refresh_token){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("social_type", social_type));
			params.add(new BasicNameValuePair("social_id", social_id));
			params.add(new BasicNameValuePair("api_password", "API_PASSWORD_PLACEHOLDER"));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("access_token", access_token));
			if(expire_in != null)
				params.add(new BasicNameValuePair("expire_in", expire_in));
			if(refresh_token != null)
				params.add(new BasicNameValuePair("refresh_token", refresh_token));
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			
			setHttpEntity(params);
		}
		
		@Override
		protected ObjectClass.LoginResultObject doInBackground(Void... args) {
			// Uses the same helper and parser pair as GetGuideInfoTask and RegistrationTask, so
			// all three yield the same result type and the same null on a malformed reply.
			JSONManager.LoginResultParser parser = new JSONManager.LoginResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("Login Result:",(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
     
	/**
	 * Ends the session on the server. The reply is parsed by LogoutResultParser into a String.
	 */
	public static class LogoutTask extends BaseAsyncTask<Void, Void, String>{
		public LogoutTask(){
			super();
			setURL(Configure.API_LOGOUT);
		}
		
		public void setParams(String token){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// A null token is left out, so the request can still be sent without a session; role
			// is always included.
			if(token != null)
				params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.LogoutResultParser parser = new JSONManager.LogoutResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);
            Utility.Log("Logout:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Reports the app's version code to the server and returns the reply parsed into a
	 * VersionObject, or null when it is not valid JSON.
	 */
	public static class CheckVersionTask extends BaseAsyncTask<Void, Void, ObjectClass.VersionObject>{
		public CheckVersionTask(){
			super();
			setURL(Configure.API_CHECK_VERSION);
		}
		
		public void setParams(String versionCode){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("version", versionCode));
			// 1+"" is simply the string "1", sent as a fixed platform value; WriteCommentTask
			// sends the same value.
			params.add(new BasicNameValuePair("platform", 1+""));
			
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.VersionObject doInBackground(Void... args) {
			JSONManager.CheckVersionParser parser = new JSONManager.CheckVersionParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("CheckVersion:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Fetches the slogan choices and returns them as TextSelectionArrays, the same type
	 * GetEquipmentTask returns.
	 */
	public static class GetSloganTask extends BaseAsyncTask<Void, Void, ObjectClass.TextSelectionArrays>{
		public GetSloganTask(){
			super();
			setURL(Configure.API_GET_SLOGAN);
		}
		
		/**
		 * The request carries no fields. The empty list is still handed to setHttpEntity before
		 * the post.
		 */
		public void setParams(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.TextSelectionArrays doInBackground(Void... args) {
			JSONManager.SloganParser parser = new JSONManager.SloganParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetSloganTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Fetches the equipment choices with an empty request body, mirroring GetSloganTask but
	 * parsing with EquipmentParser.
	 */
	public static class GetEquipmentTask extends BaseAsyncTask<Void, Void, ObjectClass.TextSelectionArrays>{
		public GetEquipmentTask(){
			super();
			setURL(Configure.API_GET_EQUIPMENT);
		}
		
		public void setParams(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.TextSelectionArrays doInBackground(Void... args) {
			JSONManager.EquipmentParser parser = new JSONManager.EquipmentParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Get Equipment:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Fetches the about-the-app text, parsed by AboutAppParser into a String array, with an empty
	 * request body.
	 */
	public static class GetAboutTheAppTask extends BaseAsyncTask<Void, Void, String[]>{
		public GetAboutTheAppTask(){
			super();
			setURL(Configure.API_ABOUT_APP);
		}
		
		public void setParams(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			setHttpEntity(params);
		}
		@Override
		protected String[] doInBackground(Void... args) {
			JSONManager.AboutAppParser parser = new JSONManager.AboutAppParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Get About App Task:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Fetches the professional skill names as a list of strings, with an empty request body.
	 */
	public static class GetProfessionalSkillsTask extends BaseAsyncTask<Void, Void, ArrayList<String>>{
		public GetProfessionalSkillsTask(){
			super();
			setURL(Configure.API_GET_PROFESSIONAL_SKILLS);
		}
		
		public void setParams(){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			setHttpEntity(params);
		}
		@Override
		protected ArrayList<String> doInBackground(Void... args) {
			JSONManager.ProfessionalSkillsParser parser = new JSONManager.ProfessionalSkillsParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Professional Skills:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Fetches the list of backgrounds, parsed by GetBackgroundsResultParser into a
	 * BackgroundsList. The request body is an empty list.
	 */
	public static class GetBackgroundsTask extends BaseAsyncTask<Void, Void, ObjectClass.BackgroundsList>{
		public GetBackgroundsTask(){
			super();
			setURL(Configure.API_GET_BACKGROUNDS);
		}
		
		public void setParams(String token){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.BackgroundsList doInBackground(Void... args) {
			JSONManager.GetBackgroundsResultParser parser = new JSONManager.GetBackgroundsResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetBackgroundsTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Asks whether the guide has created an activity. The answer is the String produced by
	 * HasCreatedActivityParser, or null on a malformed reply.
	 */
	public static class HasCreatedActivityTask extends BaseAsyncTask<Void, Void, String>{
		public HasCreatedActivityTask(){
			super();
			setURL(Configure.API_HAS_CREATED_ACTIVITY);
		}
		
		public void setParams(String token, String guideID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.HasCreatedActivityParser parser = new JSONManager.HasCreatedActivityParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("HasCreatedActivityTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Loads the attendance records of one activity as a list of AttendanceObject entries.
	 */
	public static class GetAttendanceTask extends BaseAsyncTask<Void, Void, ArrayList<ObjectClass.AttendanceObject>>{
		public GetAttendanceTask(){
			super();
			setURL(Configure.API_GET_ATTENDANCE);
		}
		
		public void setParams(String token, String guideID,String activity_id){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			
			setHttpEntity(params);
		}
		@Override
		protected ArrayList<ObjectClass.AttendanceObject> doInBackground(Void... args) {
			JSONManager.AttendanceListParser parser = new JSONManager.AttendanceListParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetAttendanceTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	

	
	/**
	 * Searches the guide's past activities with optional filters. Each filter is sent only when it
	 * is non-null and non-empty, so a search with no filters sends just token, guide_id and
	 * status.
	 */
	public static class GetActivityHistoryTask extends BaseAsyncTask<Void, Void, ArrayList<ObjectClass.ActivityDetailObject>>{
		public GetActivityHistoryTask(){
			super();
			setURL(Configure.API_GET_ACTIVITY_HISTORY);
		}
		
		public void setParams(String token, String guide_id, String activity_type, String province, String city, 
				String keyword, String start_date, String end_date){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			// status is always "0" for this search; setParams offers no way to change it.
			params.add(new BasicNameValuePair("status", "0"));
			// activity_type is also dropped when it ends in "-1", so a value of "-1" sends no type
			// filter at all.
			if(activity_type != null && !activity_type.isEmpty() && !activity_type.endsWith("-1"))
				params.add(new BasicNameValuePair("activity_type", activity_type));
			if(province != null && !province.isEmpty())
				params.add(new BasicNameValuePair("province", province));
			if(city != null && !city.isEmpty())
				params.add(new BasicNameValuePair("city", city));
			if(keyword != null && !keyword.isEmpty())
				params.add(new BasicNameValuePair("keyword", keyword));
			if(start_date != null && !start_date.isEmpty())
				params.add(new BasicNameValuePair("start_date", start_date));
			if(end_date != null && !end_date.isEmpty())
				params.add(new BasicNameValuePair("end_date", end_date));
			for(int i=0;i<params.size();i++){
				// the session token is masked in the log
				Utility.Log("Get History Task Params: ", params.get(i).getName()+"="
						+("token".equals(params.get(i).getName()) ? "***" : params.get(i).getValue()));
			}
			setHttpEntity(params);
		}
		@Override
		protected ArrayList<ObjectClass.ActivityDetailObject> doInBackground(Void... args) {
			// This task and GetActivityDetailTask both parse with GetActivityDetailParser, so both
			// return a list of ActivityDetailObject.
			JSONManager.GetActivityDetailParser parser = new JSONManager.GetActivityDetailParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetFinishedActivitiesTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Loads the guide's activities for one month; year and month are passed as strings exactly as
	 * given.
	 */
	public static class GetActivityDetailTask extends BaseAsyncTask<Void, Void, ArrayList<ObjectClass.ActivityDetailObject>>{
		public GetActivityDetailTask(){
			super();
			setURL(Configure.API_GET_ACTIVITY);
		}
		
		public void setParams(String token, String guideID, String year, String month){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("year", year));
			params.add(new BasicNameValuePair("month", month));
			
			
			setHttpEntity(params);
		}
		@Override
		protected ArrayList<ObjectClass.ActivityDetailObject> doInBackground(Void... args) {
			JSONManager.GetActivityDetailParser parser = new JSONManager.GetActivityDetailParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetActivityTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Deletes one of the guide's activities by id. The String result comes from
	 * ForgetPasswordResultParser.
	 */
	public static class DeleteActivityTask extends BaseAsyncTask<Void, Void, String>{
		public DeleteActivityTask(){
			super();
			setURL(Configure.API_DELETE_ACTIVITY);
		}
		
		public void setParams(String token, String guideID, String activityID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activityID));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("DeleteActivityTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	
	/**
	 * Sends the same token, guide id, year and month fields as GetActivityDetailTask, but to
	 * API_ADD_EDIT_ACTIVITY, and parses the reply as a String.
	 */
	public static class AddEditActivityTask extends BaseAsyncTask<Void, Void, String>{
		public AddEditActivityTask(){
			super();
			setURL(Configure.API_ADD_EDIT_ACTIVITY);
		}
		
		public void setParams(String token, String guideID, String year, String month){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("year", year));
			params.add(new BasicNameValuePair("month", month));
			
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("GetActivityTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Exchanges a WeChat authorization code for tokens by posting to API_GET_WECHAT_TOKEN. The
	 * reply is parsed by WechatAccessTokenParser into a SocialMediaLoginObject, or null when it is
	 * not valid JSON.
	 */
	public static class GetWechatToken extends BaseAsyncTask<Void, Void, ObjectClass.SocialMediaLoginObject>{
		public GetWechatToken(){
			super();
			setURL(Configure.API_GET_WECHAT_TOKEN);
		}
		
		/**
		 * code is the authorization code. grant_type is fixed to "authorization_code".
		 */
		public void setParams(String appid, String secret, String code){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("appid", appid));
			params.add(new BasicNameValuePair("secret", secret));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("grant_type", "authorization_code"));
			
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.SocialMediaLoginObject doInBackground(Void... args) {
			JSONManager.WechatAccessTokenParser parser = new JSONManager.WechatAccessTokenParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Get Wechat Token:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Puts a cache in front of GetImageTask. It derives a file name from the URL and returns the
	 * cached bitmap when one loads; otherwise it downloads through the parent's doInBackground and
	 * stores the result.
	 */
	public static class GetCachedImageTask extends GetImageTask{
		/**
		 * The Context is held weakly, so a pending task does not keep it alive. Once the Context
		 * is collected, getContext returns null and the cache read is skipped.
		 */
		private WeakReference<Context> mContext;

		/**
		 * This field hides GetImageTask's public mImageName. setImageName and getImageName on the
		 * parent read and write the parent's field, not this one, which is the name the cache
		 * logic uses.
		 */
		protected String mImageName;
		
		public GetCachedImageTask(Context context, String thumbnail) {
			super(thumbnail);
			mContext = new WeakReference<Context>(context);
			// The cache name is fixed once, at construction, from the thumbnail URL; later URL
			// changes do not rename it.
			mImageName = getImageNameFromURL(thumbnail);
			mURL = thumbnail;
			
		}

		protected Context getContext(){
			if(mContext != null)
				return mContext.get();
			else
				return null;
		}
		
		@Override
		protected Bitmap doInBackground(Void... args) {
			Bitmap bm = null;
			try {
				// The cache is read only when the Context still exists and Cache reports the name
				// as present.
				if(getContext() != null && Cache.isImageCached(getContext(), mImageName)){

					bm = Cache.getImage(getContext(), mImageName);
					Utility.Log("Try to getThumbnailTask get image from cache");
				}
				
				// A null here covers three cases: no Context, no cache entry, or a cache entry
				// that failed to load. All three fall through to a fresh download.
				if (bm == null) {
					Utility.Log("get image from cache failed");
					bm = super.doInBackground(args);
					// Only a non-null bitmap with positive width and height is written to the
					// cache, so a failed or empty download is never stored.
					if (bm != null && bm.getWidth() > 0 && bm.getHeight() > 0) {
						Cache.saveImage(getContext(), mImageName, bm);
						Utility.Log("GetThumbnailTask save image to cache");
					}
				}
				
			} catch (Exception e) {
				// Any exception from the cache or the download ends with a null result rather than
				// a partly loaded bitmap.
				e.printStackTrace();
				Utility.Error("Error in GetThumbnailTask!");
				bm = null;
			}

			return bm;
		}
		protected String getImageNameFromURL(String url){
			if(url == null)
				return null;
			else
				return url.replace("http://", "").replaceAll("/", "_");
		}
	}
	
	/**
	 * This task always closes its streams after decoding, even when decoding fails.
	 */
	public static class GetImageTaskFromURLFile extends BaseAsyncTask<Void, Void, Bitmap>{
		/**
		 * Unlike the request tasks, the URL is the image address passed in by the caller.
		 */
		public GetImageTaskFromURLFile(String thumbnail)
		{
			super();
			setURL(thumbnail);
		}
		
		/**
		 * isOffline, like the view, position and name fields below, is never read by
		 * doInBackground. These fields only travel with the task, so the code that started it can
		 * read them back.
		 */
		public boolean isOffline;
		
		public ImageView mImageView;
		public void setImageView(ImageView im)
		{
			mImageView = im;
		}
		
		public ImageView getImageView()
		{
			return mImageView;
		}

		public int mPosition;
		public void setPosition(int i)
		{
			mPosition = i;
		}
		
		public int getPosition()
		{
			return mPosition;
		}
		
		public String mImageName;
		public void setImageName(String st)
		{
			mImageName = st;
		}
		
		public String getImageName()
		{
			return mImageName;
		}
		
		/**
		 * Downloads with an HTTPS GET and decodes through a BufferedInputStream. An exception
		 * while opening or reading leaves image null. Both streams are then closed in the finally
		 * block, the raw stream first and then its buffered wrapper.
		 */
		protected Bitmap doInBackground(Void... params) {	
			Bitmap image = null; 
				
			InputStream is = null;
			BufferedInputStream bis = null;	        
			try {
				is = ConnectionManager.getInputStreamFromHttpsGet(mURL);
				bis = new BufferedInputStream(is);
				// BitmapFactory.decodeStream returns null rather than throwing when the bytes are
				// not an image, so a reachable URL with non-image content still yields null.
				image = BitmapFactory.decodeStream(bis);
			}catch (Exception e) {
				e.printStackTrace();
				}
			finally {
				// a stream that fails to close discards the decoded image
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						return null;
					}
				}
			}
			return image;
		}
	}
	
	/**
	 * Downloads a bitmap from the given URL with no caching; GetCachedImageTask builds on this
	 * class.
	 */
	public static class GetImageTask extends BaseAsyncTask<Void, Void, Bitmap>{
		public GetImageTask(String thumbnail)
		{
			super();
			setURL(thumbnail);
		}


		/**
		 * As in GetImageTaskFromURLFile, the view, position, name and isOffline fields are carried
		 * for the caller and are not used by doInBackground.
		 */
		public ImageView mImageView;
		public void setImageView(ImageView im)
		{
			mImageView = im;
		}
		
		public ImageView getImageView()
		{
			return mImageView;
		}
		
		public boolean isOffline;
					

		public int mPosition;
		public void setPosition(int i)
		{
			mPosition = i;
		}
		
		public int getPosition()
		{
			return mPosition;
		}

		public String mImageName;
		public void setImageName(String st)
		{
			mImageName = st;
		}
		
		public String getImageName()
		{
			return mImageName;
		}
		
		/**
		 * A null or empty URL returns null at once, without any network call.
		 */
		protected Bitmap doInBackground(Void... params) {	
			Bitmap image = null; 
			
			if(mURL == null || mURL.isEmpty())
				return null;
			
			try {
				Utility.Log("Get Image Task", "image not exists->downloading...");
				InputStream is = ConnectionManager.getInputStreamFromHttpsGet(mURL);
				// Decodes straight from the network stream without buffering, yielding null for
				// non-image data. Any exception, including one from close, is printed and leaves
				// image as it was, so a close failure after a good decode still returns the
				// bitmap.
				image = BitmapFactory.decodeStream(is);  
				is.close();
			}catch (Exception e) {
				e.printStackTrace();
				}
			return image;
		}
	}
	
	/**
	 * Records attendance for one user of an activity. The id and attend values kept on the task
	 * are not part of the request.
	 */
	public static class TakeAttendanceTask extends BaseAsyncTask<Void, Void, String>{
		/**
		 * The id is chosen by the caller and stored only for reading back through getID; it is
		 * never added to the request body.
		 */
		private int id;
		public TakeAttendanceTask(){
			super();
			setURL(Configure.API_TAKE_ATTENDANCE);
		}
		
		public void setID(int val){
			id = val;
		}
		
		public int getID(){
			return id;
		}
		
		/**
		 * Likewise stored only for getAttend and not added to the request body.
		 */
		private boolean attend;
		public void setAttend(boolean val){
			attend = val;
		}
		
		public boolean getAttend(){
			return attend;
		}
		
		public void setParams(String token, String guideID, String activityID, String userID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activityID));
			params.add(new BasicNameValuePair("user_id", userID));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("TakeAttendanceTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Records attendance from a scanned QR code, sending the code text along with the user and
	 * activity ids. The reply is parsed by StatusResultParser.
	 */
	public static class TakeAttendanceQRCodeTask extends BaseAsyncTask<Void, Void, String>{
		public TakeAttendanceQRCodeTask(){
			super();
			setURL(Configure.API_TAKE_ATTENDANCE_QRCODE);
		}
		
		public void setParams(String token, String guide_id, String activity_id, String user_id, String qrcode){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			params.add(new BasicNameValuePair("user_id", user_id));
			params.add(new BasicNameValuePair("qrcode", qrcode));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.StatusResultParser parser = new JSONManager.StatusResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Take Attendance QRCODE Task:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Sends a text message to the participants of one activity; content is passed through
	 * unchanged.
	 */
	public static class SendSMSToParticipantsTask extends BaseAsyncTask<Void, Void, String>{
		public SendSMSToParticipantsTask(){
			super();
			setURL(Configure.API_SEND_SMS_TO_PARTICIPANTS);
		}
		
		public void setParams(String token, String guideID, String activityID, String content){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activityID));
			params.add(new BasicNameValuePair("content", content));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("SendSMSToParticipants:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Reports that an activity was shared, sending the socialMedia argument as social_type, and
	 * returns the parsed String result.
	 */
	public static class SharedToSocialMediaTask extends BaseAsyncTask<Void, Void, String>{
		public SharedToSocialMediaTask(){
			super();
			setURL(Configure.API_ACTIVITY_SHARED_TO_SOCIAL_MEDIA);
		}
		
		public void setParams(String token, String guideID, String activityID, String socialMedia){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activityID));
			params.add(new BasicNameValuePair("social_type", socialMedia));
			Utility.Log("guide_id: "+guideID+"activity_id: "+activityID+"social media: "+socialMedia);
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("SharedToSocialMediaTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Requests the profile-completion bonus. It posts with the authorization helper and parses the
	 * reply with StatusParser.
	 */
	public static class SetProfileCompleteBonusTask extends BaseAsyncTask<Void, Void, String>{
		public SetProfileCompleteBonusTask(){
			super();
			setURL(Configure.API_PROFILE_COMPLETE_BONUS_POINT);
		}
		
		public void setParams(String token, String guideID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.StatusParser parser = new JSONManager.StatusParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("SetProfileCompleteBonusTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Resets a password using an SMS code. The mobile number, device id, new password and the
	 * code, sent as mobile_code, go in one request with no session token.
	 */
	public static class ForgetPasswordTask extends BaseAsyncTask<Void, Void, String>{
		public ForgetPasswordTask(){
			super();
			setURL(Configure.API_FORGET_PASSWORD);
		}
		
		public void setParams(String mobile, String pwd, String sms, String device_id){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("password", pwd));
			params.add(new BasicNameValuePair("mobile_code", sms));
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("ForgetPassword:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Sends feedback text with the device id and the fixed platform "1", without a token; the
	 * reply is parsed by StatusParser.
	 */
	public static class WriteCommentTask extends BaseAsyncTask<Void, Void, String>{
		public WriteCommentTask(){
			super();
			setURL(Configure.API_WRITE_COMMENT);
		}
		
		public void setParams(String comment, String device_id){
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("platform", 1+""));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("comment", comment));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.StatusParser parser = new JSONManager.StatusParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("Write Comment:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Registers a guide either by mobile number and SMS code or with a social account. The reply
	 * is parsed into a LoginResultObject, as for login.
	 */
	public static class RegistrationTask extends BaseAsyncTask<Void, Void, ObjectClass.LoginResultObject>{
		public RegistrationTask(){
			super();
			setURL(Configure.API_REGISTRATION);
		}
		
		public void setParams(String mobile, String sms, String pwd, String device_id, String referMobile){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("mobile_code", sms));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("password", pwd));
			// refer_mobile is sent only when non-empty; a null or empty value means no referrer
			// field.
			if(referMobile != null && referMobile.length()>0)
				params.add(new BasicNameValuePair("refer_mobile", referMobile));
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			
			setHttpEntity(params);
		}
		
		/**
		 * Builds the social registration body. Like setSocialLoginParams, it sends the fixed
		 * api_password and omits a null expire_in or refresh_token, but it also carries the mobile
		 * number and SMS code. Call only one of the two setters, because each builds a full body.
		 */
		public void setSocialParams(String social_type, String social_id, String device_id, String mobile, String sms, String referMobile,
				String access_token, String expire_in, String refresh_token){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("social_type", social_type));
			params.add(new BasicNameValuePair("social_id", social_id));
			params.add(new BasicNameValuePair("api_password", "API_PASSWORD_PLACEHOLDER"));
			params.add(new BasicNameValuePair("device_id", device_id));

			params.add(new BasicNameValuePair("mobile", mobile));
			params.add(new BasicNameValuePair("mobile_code", sms));
			// Here refer_mobile is always added, even when null or empty, unlike in setParams.
			params.add(new BasicNameValuePair("refer_mobile", referMobile));
			params.add(new BasicNameValuePair("access_token", access_token));
			if(expire_in != null)
				params.add(new BasicNameValuePair("expire_in", expire_in));
			if(refresh_token != null)
				params.add(new BasicNameValuePair("refresh_token", refresh_token));
			params.add(new BasicNameValuePair("role", Configure.ROLE));
			setHttpEntity(params);
		}
		@Override
		protected ObjectClass.LoginResultObject doInBackground(Void... args) {
			JSONManager.LoginResultParser parser = new JSONManager.LoginResultParser();
            String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);     
            Utility.Log("Registration:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Asks the server to export an activity's attendance list. The reply is the String from
	 * StatusResultParser, or null on a malformed reply.
	 */
	public static class ExportAttendanceListTask extends BaseAsyncTask<Void, Void, String>{
		public ExportAttendanceListTask()
		{
			super();
			setURL(Configure.API_EXPORT_ATTENDANCE_LIST);
		}
		
		public void setParams(String token, String guide_id, String activity_id){		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			JSONManager.StatusResultParser parser = new JSONManager.StatusResultParser();
			String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);
			Utility.Log("Export Attendance List Task:"+(stringResponse));
			try {                                                
				// transfer parse the json string here                                              
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result =null;
				e.printStackTrace();
			}
			
			return parser.result;
		}
	}
	
	/**
	 * Loads the guide's bonus points as a BonusPointsObject, posting with the authorization
	 * helper.
	 */
	public static class GetBonusPointsTask extends BaseAsyncTask<Void, Void, ObjectClass.BonusPointsObject>{
		public GetBonusPointsTask(){
			super();
			setURL(Configure.API_BONUS_POINTS);
		}
		
		public void setParams(String token, String guide_id){		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			
			setHttpEntity(params);
		}
		
		@Override
		protected ObjectClass.BonusPointsObject doInBackground(Void... params) {
			JSONManager.BonusPointsParser parser = new JSONManager.BonusPointsParser();
			String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);
			Utility.Log("GetBonusPointsTask:"+(stringResponse));
			try {                                                
				// transfer parse the json string here                                              
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result =null;
				e.printStackTrace();
			}
			
			return parser.result;
		}
	}
	
	/**
	 * Sends the departure request for one activity and parses the reply with
	 * ForgetPasswordResultParser.
	 */
	public static class SetActivityDepartureTask extends BaseAsyncTask<Void, Void, String>{
		public SetActivityDepartureTask(){
			super();
			setURL(Configure.API_ACTIVITY_DEPARTURE);
		}
		
		public void setParams(String token, String guideID, String activityID){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guideID));
			params.add(new BasicNameValuePair("activity_id", activityID));
			
			setHttpEntity(params);
		}
		@Override
		protected String doInBackground(Void... args) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
            String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);     
            Utility.Log("SetActivityDepartureTask:"+(stringResponse));
            try {
				// transfer parse the json string here
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}
			return parser.result;
		}
	}
	
	/**
	 * Loads one activity by id. SingleActivityDetailParser returns a single ActivityDetailObject
	 * rather than the list the other detail tasks return.
	 */
	public static class GetSingleActivityDetailTask extends BaseAsyncTask<Void, Void, ObjectClass.ActivityDetailObject>{
		public GetSingleActivityDetailTask(){
			super();
			setURL(Configure.API_SINGLE_ACTIVITY_DETAIL);
		}
		
		public void setParams(String token, String guide_id, String activity_id){		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			
			
			setHttpEntity(params);
		}
		
		@Override
		protected ObjectClass.ActivityDetailObject doInBackground(Void... params) {
			JSONManager.SingleActivityDetailParser parser = new JSONManager.SingleActivityDetailParser();
			String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);
			Utility.Log("GetSingleActivityDetailTask:"+(stringResponse));
			try {                                                
				// transfer parse the json string here                                              
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result =null;
				e.printStackTrace();
			}
			
			return parser.result;
		}
	}
	
	/**
	 * Removes one user from an activity, returning the String from ForgetPasswordResultParser.
	 */
	public static class RemoveActivityUserTask extends BaseAsyncTask<Void, Void, String>{
		public RemoveActivityUserTask()
		{
			super();
			setURL(Configure.API_REMOVE_USER);
		}
		
		public void setParams(String token, String guide_id, String activity_id, String user_id)
		{		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			params.add(new BasicNameValuePair("user_id", user_id));
			
			
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			JSONManager.ForgetPasswordResultParser parser = new JSONManager.ForgetPasswordResultParser();
			String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);
			Utility.Log("TakeAttendanceTask:"+(stringResponse));
			try {                                                
				// transfer parse the json string here                                              
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result =null;
				e.printStackTrace();
			}
			
			return parser.result;
		}
	}
	
	/**
	 * Sends one user id for an activity to API_RESTORE_USER and parses the reply with
	 * StatusResultParser.
	 */
	public static class RestoreUsersTask extends BaseAsyncTask<Void, Void, String>{
		public RestoreUsersTask()
		{
			super();
			setURL(Configure.API_RESTORE_USER);
		}
		
		public void setParams(String token, String guide_id, String activity_id, String user_id)
		{		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("guide_id", guide_id));
			params.add(new BasicNameValuePair("activity_id", activity_id));
			params.add(new BasicNameValuePair("user_id", user_id));
			
			setHttpEntity(params);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			JSONManager.StatusResultParser parser = new JSONManager.StatusResultParser();
			String stringResponse = ConnectionManager.getStringFromHttpsPost(mURL, mHttpEntity);
			Utility.Log("Restore Users Task:"+(stringResponse));
			try {                                                
				// transfer parse the json string here                                              
				parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result =null;
				e.printStackTrace();
			}
			
			return parser.result;
		}
	}
	
	/**
	 * Requests an SMS code for a mobile number. for_reg is sent unchanged as for_registration, and
	 * the reply is parsed into a SendSMSResult, or null when it is not valid JSON.
	 */
	public static class	SendSMSTask extends BaseAsyncTask<Void, Void, ObjectClass.SendSMSResult>{
		public SendSMSTask()
		{
			super();					
			setURL(Configure.API_SEND_SMS);
		}

		public void setParams(String phone_number, String for_reg)
		{		
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("mobile", phone_number));
			params.add(new BasicNameValuePair("for_registration", for_reg));

			setHttpEntity(params);
		}
		
		@Override
		protected ObjectClass.SendSMSResult doInBackground(Void... arg0) {
			JSONManager.SMSResultParser parser = new JSONManager.SMSResultParser();
			String stringResponse = ConnectionManager.httpsPostfromURLwithAuthorization(mURL, mHttpEntity);					
			Utility.Log("SMS:"+(stringResponse));
			
			try {       
			// transfer parse the json string here
			parser.parseJson(stringResponse);
			} catch (JSONException e) {
				parser.result = null;
				e.printStackTrace();
			}

			return parser.result;
		}

	}
}
