/*
 * Turns JSON text from the server, plus one already-parsed QQ login object, into the app's model
 * objects, with one static nested parser class per kind of response. Each parser is used the same
 * way: construct it, call parseJson (or parseObject for QQ) with the response, then read its
 * public result field. A null input leaves result as it was, while any exception during parsing is
 * printed and sets result to null, so callers must treat null as failure. Absent scalar keys don't
 * fail, since optString, optInt and optBoolean give an empty string, 0 or false. The two activity
 * parsers share one field mapping, swap the API text separator for the display separator from app
 * resources, and turn yyyy-MM-dd dates into DayObj values with a zero-based month.
 */
package com.lordavo.guide.api;

import com.lordavo.guide.AppApplication;
import com.lordavo.guide.ObjectClass.ActivityDayPlanningObject;
import com.lordavo.guide.ObjectClass.ActivityDetailObject;
import com.lordavo.guide.ObjectClass.AttendanceObject;
import com.lordavo.guide.ObjectClass.BackgroundsList;
import com.lordavo.guide.ObjectClass.BonusPointItem;
import com.lordavo.guide.ObjectClass.BonusPointsObject;
import com.lordavo.guide.ObjectClass.DayObj;
import com.lordavo.guide.ObjectClass.GuideInfo;
import com.lordavo.guide.ObjectClass.LoginResultObject;
import com.lordavo.guide.ObjectClass.SendSMSResult;
import com.lordavo.guide.ObjectClass.SocialMediaLoginObject;
import com.lordavo.guide.ObjectClass.TextSelectionArrays;
import com.lordavo.guide.ObjectClass.TextSelectionItem;
import com.lordavo.guide.ObjectClass.UploadResult;
import com.lordavo.guide.ObjectClass.VersionObject;
import com.lordavo.guide.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the nested parser classes and keeps no state of its own; each parser owns its result.
 */
public class JSONManager {
	
	/**
	 * Reads has_created_activity as plain text; an absent key gives an empty string rather than
	 * null, and the value is not turned into a boolean, so callers compare the text themselves.
	 */
	public static class HasCreatedActivityParser {
		public String result;
		
		public HasCreatedActivityParser () {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					JSONObject jObj = new JSONObject(jsonStream);
					result = jObj.optString("has_created_activity");
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Builds a BackgroundsList of image paths from two parts of one response: a "registration"
	 * array and a "calendar" object whose entries use numbered keys.
	 */
	public static class GetBackgroundsResultParser {
		
		public BackgroundsList result;
		
		public GetBackgroundsResultParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					result = new BackgroundsList();
					
					// If "registration" is absent or not an array, optJSONArray returns null and
					// the length call throws, so the whole result becomes null rather than a
					// partial list.
					JSONArray reg = tempJsonObject.optJSONArray("registration");
					result.alRegistration = new ArrayList<String>(reg.length());
					for (int i=0; i < reg.length(); i++) {
						// Removes every backslash character from each entry, so a value that still
						// reads a\/b after JSON decoding is stored as a/b.
						result.alRegistration.add(reg.optString(i).replace("\\", ""));
					}
					
					// The 12 is only an initial capacity; the list grows to as many entries as the
					// calendar object has keys.
					result.alCalendar = new ArrayList<String>(12);
					JSONObject cal = tempJsonObject.optJSONObject("calendar");
					// calendar entries are keyed "1", "2", ...
					for (int j=1; j <=cal.length(); j++) {
						// The loop runs from 1 up to the key count, so keys "1", "2", "3" give
						// three entries in that order; a number in that range with no key adds an
						// empty string, and keys above the count are never read.
						result.alCalendar.add(cal.optString(""+j).replace("\\", ""));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Parses a top-level JSON array of attendee objects into AttendanceObject entries in array
	 * order; an empty array gives an empty list, not null.
	 */
	public static class AttendanceListParser {
		
		public ArrayList<AttendanceObject> result;
		
		public AttendanceListParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					JSONArray listObj = new JSONArray(jsonStream);
					
					result = new ArrayList<AttendanceObject>(listObj.length());
					
					for (int i=0; i < listObj.length(); i++) {
						// optJSONObject returns null for an element that is not an object, and the
						// field read after it then throws, which discards the whole list.
						JSONObject jsonObj = listObj.optJSONObject(i);
						
						AttendanceObject attendance = new AttendanceObject();
						attendance.user_id = jsonObj.optString("user_id");
						attendance.nickname = jsonObj.optString("nickname");
						
						attendance.gender = jsonObj.optString("gender");
						// The text "null" for gender is stored as an empty string, so display code
						// never shows the literal word.
						if (attendance.gender == null || attendance.gender.equalsIgnoreCase("null")) {
							attendance.gender = "";
						}
						
						// optInt reads a number or a numeric string; only 1 marks the attendee
						// removed, and an absent key reads as 0, meaning not removed.
						int removed = jsonObj.optInt("is_removed");
						if (removed == 1) {
							attendance.is_removed = true;
						}
						else {
							attendance.is_removed = false;
						}
						
						// is_attend of 1, whether sent as a number or a string, reads as "1" here;
						// any other value or an absent key marks the attendee as not present.
						if (jsonObj.optString("is_attend").equals("1")) {
							attendance.isPresent = true;
						}
						else {
							attendance.isPresent = false;
						}
						attendance.phone_num = jsonObj.optString("mobile");
						attendance.name = jsonObj.optString("name");
						attendance.join_date = jsonObj.optString("join_date");
						
						// The name gets the same "null" rule as gender, while mobile and join_date
						// are kept exactly as received.
						if (attendance.name == null || attendance.name.equalsIgnoreCase("null")) {
							attendance.name = "";
						}
						
						result.add(attendance);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Leaves one string in result that is either the new profile image value or an error message,
	 * depending on the "ok" flag.
	 */
	public static class UpdateImageResultParser {
		
		public String result;
		
		public UpdateImageResultParser () {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					result = tempJsonObject.optString("ok");
					
					// Only an ok of "1" counts as success: {"ok":"1","profile_image":"p.jpg"}
					// gives "p.jpg", while any other value, including an absent key, gives the
					// "error" text, which is empty when that key is absent.
					if(result.equals("1")) {
						result = tempJsonObject.optString("profile_image");
					}
					else {
						result = tempJsonObject.optString("error");
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Copies show_alert and message into a VersionObject as raw strings; deciding whether to show
	 * an alert is left to the caller.
	 */
	public static class CheckVersionParser {
		
		public VersionObject result;
		
		public CheckVersionParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					result = new VersionObject();
					
					result.show_alert = tempJsonObject.optString("show_alert");
					result.message = tempJsonObject.optString("message");
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Parses a JSON array of activities into ActivityDetailObject entries;
	 * SingleActivityDetailParser applies the same mapping to a single object.
	 */
	public static class GetActivityDetailParser {
		public ArrayList<ActivityDetailObject> result;
		
		public GetActivityDetailParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					JSONArray activityArray = new JSONArray(jsonStream);
					
					// result is set before the loop, but any later exception resets it to null in
					// the catch, so callers never see a partly filled list.
					result = new ArrayList<ActivityDetailObject>(activityArray.length());
					
					for (int i=0; i < activityArray.length(); i++) {
						// getJSONObject throws for an element that is not an object, which ends
						// the whole parse with a null result.
						JSONObject jsonObj = activityArray.getJSONObject(i);
						
						ActivityDetailObject obj = new ActivityDetailObject(-1,-1);
						
						// Only an action of exactly "save" marks the activity unpublished; any
						// other value, including an absent key, counts as published.
						String action = jsonObj.optString("action");
						if (action.equals("save"))
							obj.published = false;
						else
							obj.published = true;
						
						obj.activity_type = jsonObj.optInt("type");
						// The server's type is shifted down by one: a type of 3 becomes 2, and an
						// absent type, read as 0, becomes -1.
						obj.activity_type--;
						
						obj.other_activity_type = jsonObj.optString("other_type");
						obj.colorCode = jsonObj.optString("color");
						obj.participants_min = jsonObj.optInt("min_ppl");
						obj.participants_max = jsonObj.optInt("max_ppl");
						// An absent unlimit_ppl reads as false, as do the other optBoolean flags
						// below.
						obj.unlimited_ppl = jsonObj.optBoolean("unlimit_ppl");
						obj.activity_id = jsonObj.optString("activity_id");
						obj.activity_link = jsonObj.optString("activity_link");
						obj.preview_link = jsonObj.optString("preview_link");
						obj.qr_link = jsonObj.optString("qr_link");
						// Every occurrence of the API separator string in the slogan is replaced
						// by the display separator, both read from app resources, so this line
						// needs AppApplication's context to be ready when parsing runs;
						// other_slogan is kept unchanged.
						obj.slogan = jsonObj.optString("slogan").replace(AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator), AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator));
						obj.other_slogan = jsonObj.optString("other_slogan");
						// Equipment gets the same separator rewrite as the slogan, while
						// other_equipment is stored unchanged.
						obj.equipment = jsonObj.optString("equipment").replace(AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator), AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator));
						obj.other_equipment = jsonObj.optString("other_equipment");
						// The server's "toughness" value is stored as strength; an absent key
						// gives 0.
						obj.strength = jsonObj.optInt("toughness");
						
						String start_date = jsonObj.optString("start_date");
						String end_date = jsonObj.optString("end_date");
						
						// dates come as yyyy-MM-dd; fall back to today when unparsable
						boolean failed_start = false;
						// The date is split on "-" into year, month and day, and a month of 3
						// becomes 2 to match the zero-based Calendar.MONTH used by the fallback;
						// an empty or short string throws NumberFormatException or an index error,
						// which sets the flag.
						try {
							String[] fields = start_date.split("-");
							int year = Integer.parseInt(fields[0]);
							int month = Integer.parseInt(fields[1]);
							int day = Integer.parseInt(fields[2]);
							obj.start_date = new DayObj(day, month-1 , year);
						}
						catch (Exception e) {
							failed_start = true;
						}
						
						if (failed_start) {
							// The fallback takes the device's current day; Calendar.MONTH is
							// already zero-based, so no shift is needed.
							Calendar c = Calendar.getInstance();
							obj.start_date = new DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						}
						
						// The end date is parsed on its own, so a bad end date falls back to today
						// even when the start date parsed.
						try {
							String[] end_date_fields = end_date.split("-");
							int year = Integer.parseInt(end_date_fields[0]);
							int month = Integer.parseInt(end_date_fields[1]);
							int day = Integer.parseInt(end_date_fields[2]);
							obj.end_date = new DayObj(day, month-1, year);
						}
						catch (Exception e) {
							Calendar c = Calendar.getInstance();
							obj.end_date = new DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						}
						
						// start_time, fee and fee_desc are kept as strings without any checks.
						obj.start_time = jsonObj.optString("start_time");
						obj.fee = jsonObj.optString("fee");
						obj.fee_desc = jsonObj.optString("fee_desc");
						obj.remark = jsonObj.optString("remark");
						obj.other_activity_type = jsonObj.optString("other_type");
						obj.joined_ppl = jsonObj.optInt("joined_ppl");
						obj.title = jsonObj.optString("title");
						// The "oversea" flag is stored, but province, city and area are read
						// whatever its value.
						obj.is_overseas = jsonObj.optBoolean("oversea");
						obj.address_exact_venue = jsonObj.optString("venue");
						obj.address_province = jsonObj.optString("province");
						obj.address_city = jsonObj.optString("city");
						obj.address_district = jsonObj.optString("area");
						obj.activity_notice = jsonObj.optString("activity_notice");
						obj.is_half_day_event = jsonObj.optBoolean("is_half_day_activity");
						obj.is_departure  = jsonObj.optBoolean("is_departure");
						
						obj.is_shared_qq = jsonObj.optBoolean("is_shared_qq");
						obj.is_shared_weibo = jsonObj.optBoolean("is_shared_weibo");
						obj.is_shared_wechat = jsonObj.optBoolean("is_shared_wechat");
						
						obj.highlight_pic1_link = jsonObj.optString("image1");
						obj.highlight_pic2_link = jsonObj.optString("image2");
						obj.highlight_pic3_link = jsonObj.optString("image3");
						
			            // If "plan" is absent or not an array, optJSONArray returns null and the
			            // loop's length call throws, so one activity without a plan discards the
			            // whole list.
			            JSONArray dayPlanArray = jsonObj.optJSONArray("plan");
			            obj.alDayPlannings = new ArrayList<ActivityDayPlanningObject>();
			            
			            // Plan entries keep their from_day and to_day range as sent and stay in
			            // server order; an element that is not an object makes optJSONObject
			            // return null and fails the parse.
			            for (int a = 0; a < dayPlanArray.length(); a++) {
			                JSONObject jsonDayPlan = dayPlanArray.optJSONObject(a);
			                ActivityDayPlanningObject dayPlanObj = new ActivityDayPlanningObject();
			                dayPlanObj.plan_id = jsonDayPlan.optString("plan_id");
			                dayPlanObj.from_day = jsonDayPlan.optInt("from_day");
			                dayPlanObj.to_day = jsonDayPlan.optInt("to_day");
			                dayPlanObj.theme = jsonDayPlan.optString("theme");
			                dayPlanObj.place = jsonDayPlan.optString("venue");
			                dayPlanObj.activity_content = jsonDayPlan.optString("detail");
			                dayPlanObj.activity_pics1_link = jsonDayPlan.optString("image1");
			                dayPlanObj.activity_pics2_link = jsonDayPlan.optString("image2");
			                dayPlanObj.activity_pics3_link = jsonDayPlan.optString("image3");
			                obj.alDayPlannings.add(dayPlanObj);
			            }
			            
			            result.add(obj);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Parses the reply to an activity upload into an UploadResult holding either the new
	 * activity's ids and links or an error message.
	 */
	public static class UploadActivityReslutParser {
		
		public UploadResult result;
		
		public UploadActivityReslutParser() {
		
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					String success = tempJsonObject.optString("success");
					
					result = new UploadResult();
					
					// Only a success of "1" fills the ids; the links and image1 lose every
					// backslash so escaped slashes become plain, while activity_id is copied as
					// is. Any other value, including an absent key, fills only error.
					if (success.equals("1")) {
						result.success = true;
						result.activity_id = tempJsonObject.optString("activity_id");
						result.activity_link = tempJsonObject.optString("activity_link").replace("\\", "");
						result.preview_link = tempJsonObject.optString("preview_link").replace("\\", "");
						result.image1 = tempJsonObject.optString("image1").replace("\\", "");
					}
					else {
						result.success = false;
						result.error = tempJsonObject.optString("error");
					}
					
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Parses the login reply into a LoginResultObject carrying either an error message or a token
	 * together with the guide's profile.
	 */
	public static class LoginResultParser {
		public LoginResultObject result;
		public LoginResultParser() {
			
		}
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					// result is created before the text is parsed, but a malformed body or any
					// later exception replaces it with null.
					result = new LoginResultObject();
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					String error = tempJsonObject.optString("error");
					
					// A non-empty error takes priority: token, hv_recommend and guide_info are
					// then left unset, so callers should check error first.
					if (!error.isEmpty()) {
						result.error = error;
					}
					else {
						result.token = tempJsonObject.optString("token");
						// hv_recommend is true only when the value reads as the number 1; an
						// absent key reads as 0 and gives false.
						result.hv_recommend = tempJsonObject.optInt("hv_recommend") == 1 ?true: false;
						
						// guide_info is always created on this path, even when the reply has no
						// guide_info object, in which case it keeps GuideInfo's own defaults.
						result.guide_info = new GuideInfo();
						JSONObject guideInfoObj = tempJsonObject.optJSONObject("guide_info");
						if (guideInfoObj != null) {
							
							result.guide_info.guide_id = guideInfoObj.optString("guide_id");
							
							int isGuide = guideInfoObj.optInt("is_guide");
							if (isGuide == 1) {
								result.guide_info.is_guide = true;
							}
							else {
								result.guide_info.is_guide = false;
							}
							
							result.guide_info.nickname = guideInfoObj.optString("nickname");
							// Both point balances are kept as strings exactly as sent.
							result.guide_info.point_balance = guideInfoObj.optString("point_balance");
							result.guide_info.point_in_transit_balance = guideInfoObj.optString("point_in_transit_balance");
							result.guide_info.profile_has_completed = guideInfoObj.optString("profile_has_completed");
							// An empty or absent profile_has_completed is stored as "0", so the
							// field always holds some value once guide_info is parsed.
							if (result.guide_info.profile_has_completed == null || result.guide_info.profile_has_completed.isEmpty()) {
								result.guide_info.profile_has_completed = "0";
							}
							result.guide_info.profile_image = guideInfoObj.optString("profile_image");
							
							result.guide_info.mobile = guideInfoObj.optString("mobile");
							result.guide_info.realname = guideInfoObj.optString("name");
							result.guide_info.email = guideInfoObj.optString("email");
							
							int oversea = guideInfoObj.optInt("oversea");
							if (oversea == 1) {
								result.guide_info.isOverseas = true;
							}
							else {
								result.guide_info.isOverseas = false;
							}
							
							// Overseas guides get a single free-text location in address1; others
							// get province, city and area in address1 to address3. On the overseas
							// path this method never assigns address2 or address3.
							if (result.guide_info.isOverseas) {
								result.guide_info.address1 = guideInfoObj.optString("location");
							}
							else {
								result.guide_info.address1 = guideInfoObj.optString("province");
								result.guide_info.address2 = guideInfoObj.optString("city");
								result.guide_info.address3 = guideInfoObj.optString("area");
							}
							result.guide_info.skill_id = guideInfoObj.optString("skill_id");
					        
							result.guide_info.id_number = guideInfoObj.optString("id_number");
							
							
							result.guide_info.emergency_name = guideInfoObj.optString("emergency_name");
							result.guide_info.emergency_phone = guideInfoObj.optString("emergency_phone");
							result.guide_info.experience = guideInfoObj.optString("experience");
							
							// Unlike the optString reads, getString throws JSONException if
							// other_skill or gender is absent, and the catch then turns the whole
							// login result into null.
							result.guide_info.other_skill = guideInfoObj.getString("other_skill");
							result.guide_info.gender = guideInfoObj.getString("gender");
							
							// the API returns the literal string "null" for missing values
							if (result.guide_info.gender.equals("null")) {
								result.guide_info.gender = null;
							}
							if (result.guide_info.email.equals("null")) {
								result.guide_info.email = null;
							}
							if (result.guide_info.realname.equals("null")) {
								result.guide_info.realname = null;
							}
							
							if (result.guide_info.emergency_name.equals("null")) {
								result.guide_info.emergency_name = null;
							}
							if (result.guide_info.emergency_phone.equals("null")) {
								result.guide_info.emergency_phone = null;
							}
							if (result.guide_info.experience.equals("null")) {
								result.guide_info.experience = null;
							}
							if (result.guide_info.id_number.equals("null")) {
								result.guide_info.id_number = null;
							}
							if (result.guide_info.other_skill.equals("null")) {
								result.guide_info.other_skill = null;
							}
							if (result.guide_info.skill_id.equals("null")) {
								result.guide_info.skill_id = null;
							}
							if (result.guide_info.address1.equals("null")) {
								result.guide_info.address1 = null;
							}
							// The reversed "null".equals form does not throw when address2 is
							// null, which matters because the overseas path never sets it here.
							if ("null".equals(result.guide_info.address2)) {
								result.guide_info.address2 = null;
							}
							
							if ("null".equals(result.guide_info.address3)) {
								result.guide_info.address3 = null;
							}
							
							
							// Social accounts arrive as objects with a type and an id; "qq",
							// "weixin" and "weibo" fill the matching fields, other types are
							// ignored, a repeated type keeps the last id, and an absent array
							// skips the loop.
							JSONArray socialArray = guideInfoObj.optJSONArray("social");
							
							if (socialArray != null && socialArray.length() > 0) {
							
								for (int i = 0; i < socialArray.length(); i++) {
									// An element that is not an object makes optJSONObject return
									// null and this call throw, which nulls the whole login
									// result.
									if (socialArray.optJSONObject(i).optString("type").equals("qq"))
										result.guide_info.social_media_qq = socialArray.optJSONObject(i).optString("id");
									else if (socialArray.optJSONObject(i).optString("type").equals("weixin"))
										result.guide_info.social_media_wechat = socialArray.optJSONObject(i).optString("id");
				
									else if (socialArray.optJSONObject(i).optString("type").equals("weibo"))
										result.guide_info.social_media_weibo = socialArray.optJSONObject(i).optString("id");
								}
							}
							
							// Both ID image values are copied as strings, after the "null" checks
							// above, so they are never turned into null.
							result.guide_info.id_image_1 = guideInfoObj.optString("id_image_1");
							result.guide_info.id_image_2 = guideInfoObj.optString("id_image_2");
							
							
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Parses the bonus-points history into a BonusPointsObject holding either a total with its
	 * items or an error message.
	 */
	public static class BonusPointsParser {
		
		public BonusPointsObject result;
		
		public BonusPointsParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					
					result = new BonusPointsObject();
					
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					String okResult = tempJsonObject.optString("ok");
					
					// Only an ok of "1" counts as success; the total and each item's points stay
					// strings.
					if ("1".equals(okResult)) {
						result.success = true;
						result.total_points = tempJsonObject.optString("total_point");
						
						// On success an absent "list" array throws, giving a null result rather
						// than an empty list.
						JSONArray listArray = tempJsonObject.optJSONArray("list");
						int size = listArray.length();
						
						result.alBonusPoints = new ArrayList<BonusPointItem>(size);
						
						for (int i = 0; i < size; i++) {
							BonusPointItem obj = new BonusPointItem();
							obj.created_at = listArray.optJSONObject(i).optString("created_at");
							obj.description = listArray.optJSONObject(i).optString("description");
							
							// is_awarded and is_in_transit are only ever set to true here; for any
							// other value they keep BonusPointItem's defaults.
							if (listArray.optJSONObject(i).optString("is_award").equals("1")) {
								obj.is_awarded = true;
							}
							
							if (listArray.optJSONObject(i).optString("is_in_transit").equals("1")) {
								obj.is_in_transit = true;
							}
							
							obj.points = listArray.optJSONObject(i).optString("point");
							
							result.alBonusPoints.add(obj);
						}
					}
					else {
						// On failure only error_message is filled and alBonusPoints is never
						// created, so callers must check success before reading the list.
						result.success = false;
						result.error_message = tempJsonObject.optString("error");
					}
					
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Unlike the other parsers, this one takes an already-parsed JSONObject instead of text, and
	 * it returns result as well as storing it.
	 */
	public static class QQLoginResultParser {
		
		public SocialMediaLoginObject result;
		
		public QQLoginResultParser() {
			
		}
		
		/**
		 * A null object skips parsing and returns the field's current value, which is null unless
		 * an earlier call on this instance filled it.
		 */
		public SocialMediaLoginObject parseObject(JSONObject object) {
			if (object != null) {
				result = new SocialMediaLoginObject();
				try {
					result.access_token = object.optString("access_token");
					// expires_in is read as an int here, while the WeChat parser reads the same
					// key with optLong.
					result.expires_in  = object.optInt("expires_in");
					result.openid = object.optString("openid");
					result.pay_token = object.optString("pay_token");
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
			
			return result;
		}
		
	}
	
	/**
	 * Parses a WeChat access-token reply into a SocialMediaLoginObject whose social type is fixed
	 * to "weixin".
	 */
	public static class WechatAccessTokenParser {
		
		public SocialMediaLoginObject result;
		
		public WechatAccessTokenParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream != null) {
				try {
					
					result = new SocialMediaLoginObject();
					
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					result.access_token = tempJsonObject.optString("access_token");
					result.expires_in = tempJsonObject.optLong("expires_in");
					result.refresh_token = tempJsonObject.optString("refresh_token");
					// The openid field is filled from unionid first; since both keys read as empty
					// strings when absent, the fallback below can still leave it empty.
					result.openid = tempJsonObject.optString("unionid");
					
					// fall back to openid when no unionid is given
					if (result.openid.length() == 0) {
						result.openid = tempJsonObject.optString("openid");
					}
					
					// social_type is set to a constant because this parser only handles WeChat
					// replies.
					result.social_type = "weixin";
					
					
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Wraps a flat array of slogan strings into a TextSelectionArrays with one group under the key
	 * "highlight".
	 */
	public static class SloganParser {
		
		public TextSelectionArrays result;
		
		public SloganParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					JSONArray sloganArray = new JSONArray(jsonStream);
					
					result = new TextSelectionArrays();
					
					// keyOrder holds that single key so the order list and the map agree; each
					// item starts unselected.
					result.keyOrder = new String[1];
					result.keyOrder[0] = "highlight";
					
					ArrayList<TextSelectionItem> alTextSelection = new ArrayList<TextSelectionItem>();
					
					result.mapTextSelection = new HashMap<String, ArrayList<TextSelectionItem>>();
					
					for (int i = 0; i < sloganArray.length(); i++) {
						TextSelectionItem item = new TextSelectionItem();
						item.text = sloganArray.optString(i);
						item.isSelected = false;
						alTextSelection.add(item);
					}
					
					// An empty array still yields the "highlight" key, mapped to an empty list.
					result.mapTextSelection.put("highlight", alTextSelection);
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Turns an array of groups, each with a "name" and an "options" array, into a
	 * TextSelectionArrays with one selectable list per group.
	 */
	public static class EquipmentParser {
		
		public TextSelectionArrays result;
		
		public EquipmentParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					JSONArray equipmentArrays = new JSONArray(jsonStream);
					
					result = new TextSelectionArrays();
					
					result.mapTextSelection = new HashMap<String, ArrayList<TextSelectionItem>>();
					
					// keyOrder records group names in array order because the HashMap keeps none;
					// [{"name":"A","options":["x","y"]}] gives keyOrder ["A"] with A mapped to
					// items x and y.
					result.keyOrder = new String[equipmentArrays.length()];
					
					for (int i = 0; i < equipmentArrays.length(); i++) {
						ArrayList<TextSelectionItem> alTextSelection = new ArrayList<TextSelectionItem>();
						
						String type = equipmentArrays.optJSONObject(i).optString("name");
						// A group without an options array makes the length call throw and nulls
						// the whole result.
						JSONArray eqArray = equipmentArrays.optJSONObject(i).optJSONArray("options");
						
						for (int k = 0; k < eqArray.length(); k++) {
							TextSelectionItem item = new TextSelectionItem();
							item.text = eqArray.optString(k);
							item.isSelected = false;
							alTextSelection.add(item);
						}
						
						result.keyOrder[i] = type;
						// If two groups share a name, the later list replaces the earlier one in
						// the map while keyOrder lists the name twice.
						result.mapTextSelection.put(type, alTextSelection);
					
					}
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Parses an array of skill names into a list of strings in array order; a non-string element
	 * is stored as its text form.
	 */
	public static class ProfessionalSkillsParser {
			
			public ArrayList<String> result;
			
			public ProfessionalSkillsParser() {
				
			}
			
			public void parseJson(String jsonStream) throws JSONException {
				try {
					if (jsonStream != null) {
						JSONArray skillsArray = new JSONArray(jsonStream);
						
						result = new ArrayList<String>(skillsArray.length());
						
						for (int i = 0; i < skillsArray.length(); i++) {
							result.add(skillsArray.optString(i));
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	
	/**
	 * result holds either the success value or the error text: {"success":"1"} gives "1", and
	 * {"success":"0","error":"bad"} gives "bad".
	 */
	public static class LogoutResultParser {
		
		public String result;
		
		public LogoutResultParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					String success = tempJsonObject.optString("success");
					
					// An absent success key is treated like "0", and if "error" is also absent,
					// result ends up as an empty string.
					if(success.isEmpty() || success.equals("0")) {
						result = tempJsonObject.optString("error");
					}
					else {
						result = success;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
		
	}
	
	/**
	 * Uses the same rule as the logout parser: a non-zero success value is returned as is,
	 * otherwise the error text, which may be empty.
	 */
	public static class ForgetPasswordResultParser {
		
		public String result;
		
		public ForgetPasswordResultParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					String success = tempJsonObject.optString("success");
					if(success.isEmpty() || success.equals("0")) {
						result = tempJsonObject.optString("error");
					}
					else {
						result = success;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	

	
	/**
	 * result[0] holds the title and result[1] the content, each an empty string when its key is
	 * absent.
	 */
	public static class AboutAppParser {
		
		public String[] result;
		
		public AboutAppParser() {

		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					// The array is created before parsing, but a malformed body still ends with a
					// null result through the catch.
					result = new String[2];
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					result[0] = tempJsonObject.optString("title");
					result[1] = tempJsonObject.optString("content");
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * result holds the success value, except that a "0" is replaced by the error text when that
	 * text is non-empty.
	 */
	public static class StatusResultParser {
		
		public String result;
		
		public StatusResultParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					result = tempJsonObject.optString("success");
					
					// {"success":"0"} leaves "0", while {"success":"0","error":"x"} gives "x";
					// unlike the logout parser, an absent success stays an empty string.
					if("0".equals(result)) {
						String error = tempJsonObject.optString("error");
						
						if (!error.isEmpty())
							result = error;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Returns the raw success value and ignores any error text; an absent key gives an empty
	 * string.
	 */
	public static class StatusParser {
		
		public String result;
		
		public StatusParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					result = tempJsonObject.optString("success");
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
	
	/**
	 * Applies the same field mapping as GetActivityDetailParser to a single activity object.
	 */
	public static class SingleActivityDetailParser {
		public ActivityDetailObject result;
		
		public SingleActivityDetailParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			try {
				if (jsonStream != null) {
					JSONObject jsonObj = new JSONObject(jsonStream);
						
						// Fields fill a local object and result is set only at the end, so any
						// exception on the way leaves result null through the catch.
						ActivityDetailObject obj = new ActivityDetailObject(-1,-1);
						
						String action = jsonObj.optString("action");
						if (action.equals("save"))
							obj.published = false;
						else
							obj.published = true;
						
						obj.activity_type = jsonObj.optInt("type");
						obj.activity_type--;
						
						obj.other_activity_type = jsonObj.optString("other_type");
						obj.colorCode = jsonObj.optString("color");
						obj.participants_min = jsonObj.optInt("min_ppl");
						obj.participants_max = jsonObj.optInt("max_ppl");
						obj.unlimited_ppl = jsonObj.optBoolean("unlimit_ppl");
						obj.activity_id = jsonObj.optString("activity_id");
						obj.activity_link = jsonObj.optString("activity_link");
						obj.preview_link = jsonObj.optString("preview_link");
						obj.qr_link = jsonObj.optString("qr_link");
						obj.slogan = jsonObj.optString("slogan").replace(AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator), AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator));
						obj.other_slogan = jsonObj.optString("other_slogan");
						obj.equipment = jsonObj.optString("equipment").replace(AppApplication.getAppContext().getResources().getString(R.string.activity_api_text_separator), AppApplication.getAppContext().getResources().getString(R.string.activity_display_text_separator));
						obj.other_equipment = jsonObj.optString("other_equipment");
						obj.strength = jsonObj.optInt("toughness");
						
						String start_date = jsonObj.optString("start_date");
						String end_date = jsonObj.optString("end_date");
						
						// dates come as yyyy-MM-dd; fall back to today when unparsable
						try {
							String[] fields = start_date.split("-");
							int year = Integer.parseInt(fields[0]);
							int month = Integer.parseInt(fields[1]);
							int day = Integer.parseInt(fields[2]);
							obj.start_date = new DayObj(day, month-1 , year);
						}
						catch (Exception e) {
							Calendar c = Calendar.getInstance();
							obj.start_date = new DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						}
						
						// The end date is parsed on its own, so each date can fall back to today
						// independently.
						try {
							String[] end_date_fields = end_date.split("-");
							int year = Integer.parseInt(end_date_fields[0]);
							int month = Integer.parseInt(end_date_fields[1]);
							int day = Integer.parseInt(end_date_fields[2]);
							obj.end_date = new DayObj(day, month-1, year);
						}
						catch (Exception e) {
							Calendar c = Calendar.getInstance();
							obj.end_date = new DayObj(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
						}
						
						obj.start_time = jsonObj.optString("start_time");
						obj.fee = jsonObj.optString("fee");
						obj.fee_desc = jsonObj.optString("fee_desc");
						obj.remark = jsonObj.optString("remark");
						obj.other_activity_type = jsonObj.optString("other_type");
						obj.joined_ppl = jsonObj.optInt("joined_ppl");
						obj.title = jsonObj.optString("title");
						obj.is_overseas = jsonObj.optBoolean("oversea");
						obj.address_exact_venue = jsonObj.optString("venue");
						obj.address_province = jsonObj.optString("province");
						obj.address_city = jsonObj.optString("city");
						obj.address_district = jsonObj.optString("area");
						obj.activity_notice = jsonObj.optString("activity_notice");
						obj.is_half_day_event = jsonObj.optBoolean("is_half_day_activity");
						obj.is_departure  = jsonObj.optBoolean("is_departure");
						
						obj.is_shared_qq = jsonObj.optBoolean("is_shared_qq");
						obj.is_shared_weibo = jsonObj.optBoolean("is_shared_weibo");
						obj.is_shared_wechat = jsonObj.optBoolean("is_shared_wechat");
						
						obj.highlight_pic1_link = jsonObj.optString("image1");
						obj.highlight_pic2_link = jsonObj.optString("image2");
						obj.highlight_pic3_link = jsonObj.optString("image3");
						
			            // As in the list parser, an absent or non-array "plan" throws, so the
			            // whole result is null.
			            JSONArray dayPlanArray = jsonObj.optJSONArray("plan");
			            obj.alDayPlannings = new ArrayList<ActivityDayPlanningObject>();
			            
			            for (int a = 0; a < dayPlanArray.length(); a++) {
			                JSONObject jsonDayPlan = dayPlanArray.optJSONObject(a);
			                ActivityDayPlanningObject dayPlanObj = new ActivityDayPlanningObject();
			                dayPlanObj.plan_id = jsonDayPlan.optString("plan_id");
			                dayPlanObj.from_day = jsonDayPlan.optInt("from_day");
			                dayPlanObj.to_day = jsonDayPlan.optInt("to_day");
			                dayPlanObj.theme = jsonDayPlan.optString("theme");
			                dayPlanObj.place = jsonDayPlan.optString("venue");
			                dayPlanObj.activity_content = jsonDayPlan.optString("detail");
			                dayPlanObj.activity_pics1_link = jsonDayPlan.optString("image1");
			                dayPlanObj.activity_pics2_link = jsonDayPlan.optString("image2");
			                dayPlanObj.activity_pics3_link = jsonDayPlan.optString("image3");
			                obj.alDayPlannings.add(dayPlanObj);
			            }
			            
			            result = obj;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = null;
			}
		}
	}
	
	/**
	 * Parses an SMS request reply into a SendSMSResult with its ok flag, error text and resend
	 * countdown.
	 */
	public static class SMSResultParser {
		
		public SendSMSResult result;
		
		public SMSResultParser() {
			
		}
		
		public void parseJson(String jsonStream) throws JSONException {
			if (jsonStream!= null) {
				try {
					result = new SendSMSResult();
					JSONObject tempJsonObject = new JSONObject(jsonStream);
					
					// error is copied whatever the ok value, so on success it is usually the empty
					// string of an absent key.
					result.error = tempJsonObject.optString("error");
					result.ok = tempJsonObject.optString("ok");
					
					// The countdown is read only when ok is "1": {"ok":"1","countdown":60} gives
					// 60, and any other ok gives 0.
					if (result.ok.equals("1")) {
						result.countdown = tempJsonObject.optInt("countdown");
					}
					else {
						result.countdown = 0;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					result = null;
				}
			}
		}
	}
}
