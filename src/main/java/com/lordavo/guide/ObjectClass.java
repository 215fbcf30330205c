/*
 * Groups the app's data holders as static nested classes: the guide profile and login results,
 * social-media tokens, selectable text options, activity details with their day plans, bonus
 * points, SMS results and version alerts. Most of them are Serializable field bags, so they can be
 * passed between screens or stored. Several also carry checks that decide whether a form is
 * complete before it moves on. DayObj is the shared date value: ActivityDetailObject and
 * CalendarEventsObject hold it, and CalendarDay compares itself against it.
 */
package com.lordavo.guide;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;

import com.lordavo.guide.main.LordavoGuideMainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ObjectClass {
	/**
	 * Guide profile as received at login; the String fields are checked for content by
	 * isGuideProfileCompleted rather than used as typed values.
	 */
	public static class GuideInfo implements Serializable{
		private static final long serialVersionUID = -2930236494722724141L;
		public String nickname, realname, gender, profile_image,
				id_number, id_image_1, id_image_2, profile_has_completed, point_balance, point_in_transit_balance,
				address1, address2, address3, email, experience, skill_id, other_skill, emergency_name, emergency_phone, guide_id;
		public String social_media_wechat, social_media_qq, social_media_weibo;
		public String mobile;
		public boolean is_guide, isOverseas;
		public GuideInfo(){
			
		}
		
		/**
		 * Returns false as soon as any required field is blank, using isStringEmpty so that the
		 * text "null" counts as missing. Address2 only matters for non-overseas guides and only
		 * together with address1. Social media, mobile, experience and other_skill are never
		 * checked.
		 */
		public boolean isGuideProfileCompleted(){
			if(isStringEmpty(nickname)||isStringEmpty(realname)||isStringEmpty(email)||isStringEmpty(id_number)||
					isStringEmpty(id_image_1)||isStringEmpty(id_image_2)||isStringEmpty(address1)||
					(!isOverseas&&isStringEmpty(address1)&&isStringEmpty(address2))||
					isStringEmpty(skill_id)||isStringEmpty(emergency_name)||isStringEmpty(emergency_phone)||isStringEmpty(gender)
					){
				return false;
			}
			else
				return true;
		}
		
		/**
		 * A field counts as empty when it is null, has zero length, or holds the literal
		 * four-letter text "null". For example, "null" gives true and " " gives false, because
		 * whitespace is not trimmed.
		 */
		public boolean isStringEmpty(String testString){
			if(testString==null)
				return true;
			if(testString.equals("null"))
				return true;
			if(testString.length()==0)
				return true;
			return false;
		}
	}
	
	/**
	 * Login response; guide_info may be absent when the login failed and error is set.
	 */
	public static class LoginResultObject implements Serializable{
		private static final long serialVersionUID = -178359323212394757L;
		public String token, error;
		public boolean hv_recommend;
		public GuideInfo guide_info;
	}
			
	public static class SocialMediaLoginObject implements Serializable{
		private static final long serialVersionUID = -235351764249237059L;
		public String access_token, pay_token, refresh_token;
		public String openid, social_type;
		public long expires_in;
	}
		
	/**
	 * Option lists keyed by category; keyOrder gives the display order, because HashMap iteration
	 * order is not stable.
	 */
	public static class TextSelectionArrays implements Serializable{
		private static final long serialVersionUID = -6001460058186751298L;
		public HashMap<String, ArrayList<TextSelectionItem>> mapTextSelection;
		public String others;
		public String[] keyOrder;		
	}
	
	/**
	 * One selectable option with two flags, so that a selection can be edited and then either kept
	 * or thrown away.
	 */
	public static class TextSelectionItem implements Serializable{
		private static final long serialVersionUID = 1481063124343697557L;
		public String text, type;
		public boolean isSelected;
		public boolean tempSelect;
		
		/**
		 * Copy the committed state into tempSelect before editing begins; later toggles should
		 * change only tempSelect.
		 */
		public void prepareSelection(){
			tempSelect = isSelected;
		}
		
		/**
		 * Make the edited selection permanent; if this is never called, the edits in tempSelect
		 * are discarded.
		 */
		public void commitSelection(){
			isSelected = tempSelect;
		}
	}

	public static class BackgroundsList implements Serializable{
		private static final long serialVersionUID = -6479510269400702712L;
		public ArrayList<String> alRegistration;
		public ArrayList<String> alCalendar;
	}

	/**
	 * Calendar entry for one activity, spanning startDay to endDay.
	 */
	public static class CalendarEventsObject implements Serializable{
		private static final long serialVersionUID = -9212190570823578154L;
		public String event_name;
		public String start_time;
		public DayObj startDay, endDay;
		public long start_day_millis;
		public int event_icon_id;
		public int event_color;
		public boolean published, unlimited_ppl, completed, is_half_day_event;
		public int participants_max;
		public int participants_num;//the realtime number of participants
		
		public String otherType;
	}
	
	public static class AttendanceObject implements Serializable{
		private static final long serialVersionUID = -4047027011750105792L;
		public String user_id, name, nickname, join_date, gender, phone_num;
		public boolean is_removed;
		public boolean isPresent;
	}
	
	public static class ActivityDetailObject implements Serializable{
		private static final long serialVersionUID = -3436088550591242303L;
		public String title, fee_desc, fee, equipment, other_equipment, address_province, 
			address_city, address_district, address_exact_venue, activity_notice, 
			preview_link, highlight_pic1, highlight_pic2, highlight_pic3, highlight_pic1_link,highlight_pic2_link,highlight_pic3_link,
			remark, activity_id, other_activity_type, start_time, qr_link, sharePic, activity_link, other_slogan,slogan;
		/**
		 * A value of -1 means no predefined type was chosen; isDataComplete then requires
		 * other_activity_type instead.
		 */
		public int activity_type = -1;
		public int participants_min, participants_max, joined_ppl;
		public int guide_id;
		public boolean is_overseas, is_departure, published, is_shared_weibo, is_shared_wechat, is_shared_qq, is_half_day_event, unlimited_ppl;
		public DayObj start_date, end_date;
		public ArrayList<ActivityDayPlanningObject> alDayPlannings;
		public String colorCode;
		public int strength;//strength, 1 is the easiest
		
		/**
		 * Starts a draft with one participant as both minimum and maximum, the easiest strength,
		 * the default green colour and unpublished state; the color argument is not stored.
		 */
		public ActivityDetailObject(int activity_type, int color){
			this.activity_type = activity_type;
			this.colorCode = "#4CAF50";
			this.participants_min = 1;
			this.participants_max = 1;
			this.strength = 1;
			this.is_half_day_event = false;
			this.published = false;//not published by default
		}
		
		/**
		 * Picks the image to share: the first non-empty highlight link, checked in order 1, 2, 3,
		 * and otherwise sharePic, which may itself be null.
		 */
		public String getShareImage(){
			if(highlight_pic1_link != null && !highlight_pic1_link.isEmpty())
				return highlight_pic1_link;
			else if(highlight_pic2_link != null && !highlight_pic2_link.isEmpty())
				return highlight_pic2_link;
			else if(highlight_pic3_link != null && !highlight_pic3_link.isEmpty())
				return highlight_pic3_link;
			else
				return sharePic;
		}
		
		/**
		 * Formats start_date as yyyy-MM-dd, treating month as zero-based; start_date must be set.
		 * For example, day 5, month 0, year 2021 gives "2021-01-05".
		 */
		public String getStartDate(){
			return start_date.year+"-"+((start_date.month+1>9)?(start_date.month+1):("0"+(start_date.month+1)))+"-"+
					((start_date.day>9)?(start_date.day):("0"+start_date.day));
		}

		/**
		 * Same formatting as getStartDate, applied to end_date.
		 */
		public String getEndDate(){
			return end_date.year+"-"+((end_date.month+1>9)?(end_date.month+1):("0"+(end_date.month+1)))+"-"+
					((end_date.day>9)?(end_date.day):("0"+end_date.day));
		}
		
		/**
		 * Parses colorCode, such as "#4CAF50". A null or unparsable code makes Color.parseColor
		 * throw, and the catch falls back to the default green.
		 */
		public int getColor(){
			int event_color=-1;
			try {
				event_color = Color.parseColor(this.colorCode);
			} catch (Exception e) {
				event_color = Color.parseColor("#4CAF50");
			}
			
			return event_color;
		}
		
		
		
		/**
		 * Validates a draft before publishing. The checks run in a fixed order: type, title,
		 * slogan, participant counts, address, at least one highlight image, fee, day plans with
		 * themes, notice, and equipment. The first failing check returns false.
		 */
		public boolean isDataComplete(Context context){
			if(activity_type<0&&(other_activity_type==null||other_activity_type.isEmpty()))
				return false;
			
			if(title ==null||title.isEmpty()){
				return false;
			}
			
			if((slogan == null||slogan.isEmpty())&&(other_slogan==null||other_slogan.isEmpty())){
				return false;
			}
			
			// A minimum below one always fails. The maximum must be at least one and not below the
			// minimum, unless the participant count is unlimited; for example, min 3 and max 2
			// fails, but passes when unlimited_ppl is true.
			if(participants_min<=0||(!unlimited_ppl&&participants_max<=0)||(!unlimited_ppl&&participants_max<participants_min)){
				return false;
			}
			
			// Overseas activities need only an exact venue; domestic ones need a real province
			// and, sometimes, a city.
			if(is_overseas){
				if(address_exact_venue==null||address_exact_venue.isEmpty()){
					return false;
				}
			}
			else{
				if(address_province==null||address_province.isEmpty()){
					return false;
				}
				// A province equal to the localized R.string.province text is the picker's
				// placeholder, not a chosen value.
				if(address_province.equals(context.getResources().getString(R.string.province))){
					return false;
				}
				
				// A city is required only when the province maps to more than one city in
				// LordavoGuideMainActivity.mapCities. A blank city, or the R.string.city
				// placeholder, then fails the check. Any exception here is printed and the city
				// check is treated as passed.
				try {
					if((address_city==null||address_city.isEmpty()||context.getResources().getString(R.string.city).equals(address_city))&&
							(LordavoGuideMainActivity.mapCities.get(address_province)!=null&&LordavoGuideMainActivity.mapCities.get(address_province).size()>1)){
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Either an uploaded picture or a link in any of the three slots is enough.
			boolean hasHighlights = false;
			if(highlight_pic1!=null&&!highlight_pic1.isEmpty()){
				hasHighlights = true;
			}
			if(highlight_pic1_link!=null&&!highlight_pic1_link.isEmpty()){
				hasHighlights = true;
			}
			if(highlight_pic2!=null&&!highlight_pic2.isEmpty()){
				hasHighlights = true;
			}
			if(highlight_pic2_link!=null&&!highlight_pic2_link.isEmpty()){
				hasHighlights = true;
			}
			if(highlight_pic3!=null&&!highlight_pic3.isEmpty()){
				hasHighlights = true;
			}
			if(highlight_pic3_link!=null&&!highlight_pic3_link.isEmpty()){
				hasHighlights = true;
			}
			
			if(!hasHighlights){
				return false;
			}
			if(fee==null||fee.isEmpty()){
				return false;
			}
			
			if(alDayPlannings==null||alDayPlannings.size()==0){
				return false;
			}
			
			// Every day plan needs a theme; place and content are optional here.
			for(int i=0;i<alDayPlannings.size();i++){
				if(alDayPlannings.get(i).theme==null||alDayPlannings.get(i).theme.isEmpty()){
					return false;
				}
			}
			
			if(activity_notice == null||activity_notice.isEmpty()){
				return false;
			}
			
			if((equipment==null||equipment.isEmpty())&&(other_equipment==null||other_equipment.isEmpty())){
				return false;
			}
			
			return true;
		}
		
	}
	/**
	 * One block of the itinerary covering from_day to to_day.
	 */
	public static class ActivityDayPlanningObject implements Serializable{

		private static final long serialVersionUID = 5300733148718802415L;

		public ActivityDayPlanningObject(){
			
		}
		
		public String theme, place, activity_content,
			plan_id, activity_pics1, activity_pics1_link, activity_pics2, activity_pics2_link,
			activity_pics3, activity_pics3_link;
		public int from_day, to_day;
		{
			from_day = 1;
			to_day = 1;
		}
		
		/**
		 * True only when theme, place, content and all three picture fields are null. Links,
		 * plan_id and the day range are ignored, and an empty string counts as filled.
		 */
		public boolean isEmpty(){
			if(theme==null&&place==null&&
					activity_content==null&&activity_pics1==null&&
					activity_pics2==null&&activity_pics3==null)
				return true;
			else
				return false;
		}
		

	}

	public static class UploadResult implements Serializable{
		private static final long serialVersionUID = 5721164121079723196L;
		public String preview_link, image1, error, activity_link, activity_id;
		public boolean success;
	}

	/**
	 * Plain date value. Its month is zero-based where ActivityDetailObject formats it, because
	 * month+1 is printed.
	 */
	public static class DayObj implements Serializable{
		private static final long serialVersionUID = -8238602238749292946L;
		public int day;
		public int month;
		public int year;
		
		public DayObj(int day, int month, int year){
			this.year = year;
			this.month = month;
			this.day = day;
		}
		
		/**
		 * Field-by-field equality with d, which must not be null.
		 */
		public boolean isSameDay(DayObj d){
			if(d.year==this.year){
				if(d.month==this.month){
					if(d.day==this.day){
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * True when d falls strictly after this date. The checks only ever set result to true, so
		 * an earlier year on d leaves it false. For example, this 2020-03-15 with d 2020-03-20
		 * passes the third check; with d 2019-12-31 no branch matches.
		 */
		public boolean isSmallerThan(DayObj d){
			boolean result = false;
			if(d.year>this.year){
				result = true;
			}
			if(d.year==this.year){
				if(d.month>this.month){
					result = true;
				}
			}
			if(d.year==this.year){
				if(d.month==this.month){
					if(d.day>this.day){
						result = true;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * One cell of the calendar view: its date, the events on it, and colours for full-day or
	 * half-day (AM/PM) display. Unlike the other holders it is not Serializable.
	 */
	public static class CalendarDay{
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
		public int day_color;
		private String event_start_time;
		private int startDay;
		private int day, year,month;
		public boolean hasEvent, is_event_first_day;
		public DayObj event_end_date;

		public boolean is_half_day_event;// True if this day is only half day occupied on the calendar to show the event
		
		public boolean is_upper_half_date;//True if this day is the upper half date (AM)
		public boolean is_lower_half_date;//True if this day is the lower half date (PM)
		public int upper_day_color, lower_day_color;

		/**
		 * Stores "hour:minute" as given and marks the AM half when the hour is below 12. For
		 * example, "09","30" gives "09:30" with is_upper_half_date true. A non-numeric hour throws
		 * NumberFormatException.
		 */
		public void setEventStartTime(String hour, String minute){
			event_start_time = hour+":"+minute;
			if(Integer.parseInt(hour)>=12){
				is_upper_half_date = false;
			}
			else{
				is_upper_half_date = true;
			}
		}
		
		public String getEventStartTime(){
			return event_start_time;
		}
		
		/**
		 * Event attached to a CalendarDay; the day fields are set separately through setDay.
		 */
		public static class CalendarEvent{
			int day, month, year;
			private String name;
			private String description;
			private int color_id;// e.g. Color.RED or Color.YELLOW;
			private int participants;
			
			/**
			 * Description: This creates a calendar event
			 * @param name event name
			 * @param desc event description
			 * @param num event max participants
			 * @param color event color
			 */
			public CalendarEvent(String name, String desc, int num, int color){
				this.name = name;
				this.description = desc;
				this.color_id = color;
				this.participants = num;
			}

			/**
			 * Description: Set the event's calendar day
			 * @param year event's year
			 * @param month event's month
			 * @param day event's day
			 */
			public void setDay(int year, int month, int day){
				this.year = year;
				this.month = month;
				this.day = day;
			}
			
			public void setEvent_color(int color){
				this.color_id = color;
			}
			
			public int getColorID(){
				return color_id;
			}
			
			public void setName(String name){
				this.name = name;
			}
			
			public String getName(){
				return name;
			}
			
			public void setDescription(String desc){
				description = desc;
			}
			
			public String getDescription(){
				return description;
			}
			
			public int getParticipants(){
				return participants;
			}
			
			public void setParticipants(int amount){
				participants = amount;
			}			
		}
		
		/**
		 * Description: This is the constructor of CalendarDay
		 * @param year the year of this calendar day
		 * @param month the month of this calendar day
		 * @param day the day of the month
		 */
		public CalendarDay(int year, int month, int day){
			this.day = day;
			this.year = year;
			this.month = month;
			cal = Calendar.getInstance();
			cal.set(year, month-1, day);
			// Number of days in the month that cal now holds.
			int day2 = cal.getActualMaximum(Calendar.DATE);
			// Moves cal to that day count within the zero-based month equal to the month argument,
			// and the Julian day of that moment is kept as monthEndDay.
			cal.set(year, month, day2);
			TimeZone tz = TimeZone.getDefault();
			// Time.getJulianDay expects the time-zone offset in seconds, so the default zone's
			// millisecond offset at that instant is converted.
			monthEndDay = Time.getJulianDay(cal.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cal.getTimeInMillis())));
		}
		
		private int monthEndDay;
		Calendar cal;
		
		/**
		 * Description: Get the month this calendar day belongs to
		 * @return month of this calendar day
		 */
		public int getMonth(){
			return month;
		}
		
		public int getYear(){
			return year;
		}
		/**
		 * Description: set which day of the month this calendar day is
		 * @param day which day of the month
		 */
		public void setDay(int day){
			this.day = day;
		}
		/**
		 * Description: Get the day of the month for this calendar day
		 * @return day of the month
		 */
		public int getDay(){
			return day;
		}
		

		/**
		 * Compares the stored day, month and year directly with d; d must not be null.
		 */
		public boolean isSameDay(DayObj d){
			if(d.day==this.day&&d.month==this.month&&d.year==this.year){
				return true;
			}
			else
				return false;
		}
		
		/**
		 * Same rule as DayObj.isSmallerThan: true only when d is strictly later than this day.
		 */
		public boolean isSmallerThan(DayObj d){
			boolean result = false;
			if(d.year>this.year){
				result = true;
			}
			if(d.year==this.year){
				if(d.month>this.month){
					result = true;
				}
			}
			if(d.year==this.year&&d.month==this.month){
				if(d.day>this.day)
					result = true;
			}
			
			return result;
		}
		
		/**
		 * Description: Add a new event to this calendar day 
		 * @param event a new event object with correct arguments
		 */
		public void addEvent(CalendarEvent event){
			events.add(event);
		}
		
		/**
		 * Description: Set the day of the week
		 */
		public void setStartDay(int startDay){
			this.startDay = startDay;
		}
		
		/**
		 * Description: Get the day of the week
		 * @return Which day of the week
		 */
		public int getStartDay(){
			return this.startDay;
		}
		
		/**
		 * Description: Get the total number of events on this day
		 * @return number of events of this day
		 */
		public int getNumOfEvents(){
			return events.size();
		}
		
		/**
		 * Description: Get colors of the current day
		 * @return a Set represents all colors of the day
		 */
		public Set<Integer> getColors(){
			Set<Integer> colors = new HashSet<Integer>();
			for (CalendarEvent event : events) {
				colors.add(event.getColorID());
			}
			return colors;
		}
		
		/**
		 * Description: This method get all event of this current day
		 * @return a ArrayList containing all events of this day
		 */
		public ArrayList<CalendarEvent> getEvents(){
			return events;
		}
		
	}

	public static class VersionObject implements Serializable{
		private static final long serialVersionUID = 4685174138453646661L;
		public String show_alert, message;
	}
	
	public static class BonusPointItem implements Serializable{
		private static final long serialVersionUID = 8608469433339984485L;
		public String description, points, created_at;
		public boolean is_awarded, is_in_transit;
	}
	
	public static class BonusPointsObject implements Serializable{
		private static final long serialVersionUID = 1188480980749062602L;
		public boolean success;
		public String total_points;
		public String error_message;
		public ArrayList<BonusPointItem> alBonusPoints;
	}
	
	public static class SendSMSResult implements Serializable{
		private static final long serialVersionUID = -7340283485861698067L;
		public String ok;
		public int countdown;
		public String error;
	}
}
