/*
 * Builds the cells of a month grid and paints each one according to the events that cover it.
 * refreshDays turns the month in cal into a cell list: seven weekday headings, blank placeholders
 * up to the weekday of the 1st, then one CalendarDay per date. It then reports the year and month
 * to the listener, if one is set. setEvents marks each cell with the published events that start
 * on it, run through it or end on it. getView draws the headings in the first row and, for later
 * cells, chooses text colour, fill and half-day strips by comparing the day and its event end with
 * today. refreshDays reads cal's weekday as that of the 1st, so cal must sit on day 1, as the
 * constructor sets it.
 */
package com.lordavo.guide.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavo.guide.Configure;
import com.lordavo.guide.ObjectClass;
import com.lordavo.guide.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter
      {
      /**
       * One label per grid cell; getCount uses its length.
       */
      public String[] days;
      ImageView ivBG;
      static final int FIRST_DAY_OF_WEEK = 0;
          
      /**
       * One entry per cell by grid position, headings and placeholders included; getView reads it
       * from position 7 onward.
       */
      ArrayList<ObjectClass.CalendarDay> dayList = new ArrayList<ObjectClass.CalendarDay>();
      ArrayList<ObjectClass.CalendarEventsObject> alEvents = new ArrayList<ObjectClass.CalendarEventsObject>();
      /**
       * Cell size measured once in getView and shared by every cell to size the half-day strips.
       */
      int height, width;
      boolean measured;
	/**
	 * Today's date, taken once in the constructor; all past-or-future colouring compares against
	 * it.
	 */
	ObjectClass.DayObj today;
      Calendar cal;
      Context context;
      
      CalendarMonthChangedListener mCalendarMonthChangedListener;
      /**
       * Called at the end of refreshDays with the year and zero-based month being shown.
       */
      public interface CalendarMonthChangedListener {
    	  void onDateChanged(int year, int month);
      }
      
      public void setCalendarMonthChangedListener(CalendarMonthChangedListener listener) {
    	  mCalendarMonthChangedListener = listener;
      }
      public CalendarAdapter(Context c, Calendar cal_) {
        cal=cal_;
          context=c;
          // Moves the caller's calendar to the 1st, because refreshDays treats its weekday as that
          // of the 1st.
          cal_.set(Calendar.DAY_OF_MONTH, 1);
          
          // The listener is not set yet, so this first build reports nothing.
          refreshDays();
          Calendar temp = Calendar.getInstance();
          today = new ObjectClass.DayObj(temp.get(Calendar.DAY_OF_MONTH), temp.get(Calendar.MONTH), temp.get(Calendar.YEAR));
      }
  
      @Override
    public int getCount() {
      return days.length;
      }

      @Override
    public Object getItem(int position) {
          return dayList.get(position);
      }

      @Override
    public long getItemId(int position) {
          return 0;
      }
  
      /**
       * Returns the zero-based month before cal's. In January it also moves cal back one year and
       * returns DECEMBER: January 2020 leaves cal at January 2019 and returns 11. The month field
       * of cal is not changed here.
       */
      public int getPrevMonth() {
    	  int prevMonth;
          
          if(cal.get(Calendar.MONTH)== cal.getActualMinimum(Calendar.MONTH)) {
        	  cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)-1);

        	  prevMonth = Calendar.DECEMBER;
          }else {
        	  prevMonth = cal.get(Calendar.MONTH) -1;
          }
    	
    	return prevMonth;
      }
      
      public int getMonth() {
    	  return cal.get(Calendar.MONTH);
      }
      
      // create a new view for each item referenced by the Adapter
      @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
          View v;
          LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          
          // the first row shows the names of the weekdays
          if(position >= 0 && position < 7)  
          {
             v = vi.inflate(R.layout.calendar_day_of_week, null);
              
           	 TextView day = (TextView)v.findViewById(R.id.textView1);
              // With FIRST_DAY_OF_WEEK at 0, position 0 is Sunday through position 6 Saturday;
              // headings are disabled so they cannot be picked.
              if(position==(0+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.sun);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
				else if(position==(1+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.mon);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
              else if(position==(2+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.tue);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
              else if(position==(3+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.wed);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
              else if(position==(4+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.thu);
                  day.setEnabled(false);
                  }
              else if(position==(5+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.fri);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
              else if(position==(6+FIRST_DAY_OF_WEEK)%7){
                  day.setText(R.string.sat);
                  day.setFocusableInTouchMode(false);
                  day.setEnabled(false);
                  }
              
              }
          else
          {
          v = vi.inflate(R.layout.calendar_day, null);
            final TextView dayTV = (TextView)v.findViewById(R.id.textView1);
            final ImageView ivMask = (ImageView) v.findViewById(R.id.iv_calendar_day_select);
           	final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rl_calendar_day);
           	
           	final RelativeLayout rlHalfDay = (RelativeLayout) v.findViewById(R.id.rl_half_day);
            
           	// Starts the cell with no strips, normal text and no background before this day's
           	// state is applied.
           	rlHalfDay.removeAllViews();
           	
           	dayTV.setTypeface(null, Typeface.NORMAL);
           	
           	ivMask.setBackgroundResource(0);
           	rl.setBackgroundResource(0);
           	// measure the cell size once, falling back to 40dp
           	if (!measured && v != null) {
        	   // If measuring throws, the 40dp fallback is scaled by Configure.SCREEN_DENSITY (80
        	   // px at density 2), and measured stays false so the next cell tries again.
        	   try {
        	   measured = true;
            	v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            	width = rl.getMeasuredWidth();
            	height = rl.getMeasuredHeight();
        	   }catch(Exception e) {
        		   e.printStackTrace();
        		   measured = false;
        		   width = (int) (40 * Configure.SCREEN_DENSITY);
	               height = (int) (40 * Configure.SCREEN_DENSITY);
        	   }
           	}
	     
           // For positions 7 onward, dayList is indexed by grid position directly.
           ObjectClass.CalendarDay calendarDay = dayList.get(position);
           
           // A cell with no event end takes a copy of today, so the comparisons below have a date;
           // this writes into the stored CalendarDay.
           if (calendarDay.event_end_date == null) {
        	   calendarDay.event_end_date = new ObjectClass.DayObj(today.day, today.month, today.year);
           }
           
           // Today's cell gets the outlined mask and bold text, on top of any event colours set
           // below.
           if (calendarDay.isSameDay(today)) {
        	   ivMask.setBackgroundResource(R.drawable.black_stroke_mask_bg);
        	   dayTV.setTypeface(null, Typeface.BOLD);
        	   dayTV.setTextColor(context.getResources().getColor(R.color.calendar_normal_text_color));
           }else {
        	   ivMask.setBackgroundResource(0);
        	   rl.setBackgroundResource(0);
        	   dayTV.setTextColor(context.getResources().getColor(R.color.calendar_normal_text_color));
           }
           

           // First day of an event: white text. Before today, half-day strips and events already
           // over are grey; otherwise the event's own colours are used.
           if (calendarDay.hasEvent && calendarDay.is_event_first_day) {
        	   dayTV.setTextColor(context.getResources().getColor(R.color.white));
        	   if (calendarDay.isSmallerThan(today)) {
        		   if (calendarDay.is_half_day_event) {
        			   rl.setBackgroundColor(Color.TRANSPARENT);
        			   if (calendarDay.is_upper_half_date) {
            			   ImageView ivUpper = new ImageView(context);
                    	   ivUpper.setBackgroundColor(context.getResources().getColor(R.color.horizontal_line_stroke));
                    	   // Upper strip: half the cell height, from the top.
                    	   RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    			   height/2);
                    	   rlHalfDay.addView(ivUpper, param);
                       }
        			   if (calendarDay.is_lower_half_date) {
        				   ImageView iv = new ImageView(context);
                    	   iv.setBackgroundColor(context.getResources().getColor(R.color.horizontal_line_stroke));
                    	   RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    			   height/2);
                    	   // Lower strip: half the cell height, pinned to the bottom; with height
                    	   // 80 it is 40 px tall with a 38 px top margin.
                    	   param.topMargin = height/2 - 2;
                    	   param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    	   rlHalfDay.addView(iv, param);
        			   }
        		   }else {
        			   // A past start whose event ends today or later keeps the event colour; only
        			   // events already over turn grey.
        			   if (calendarDay.event_end_date.isSmallerThan(today)) {
        				   rl.setBackgroundColor(context.getResources().getColor(R.color.horizontal_line_stroke));
        			   }else {
        				   dayTV.setTextColor(context.getResources().getColor(R.color.white));
        				   rl.setBackgroundColor(calendarDay.day_color);
        			   }
        		   }
        	   }else {
        		   dayTV.setTextColor(context.getResources().getColor(R.color.white));
        		   if (calendarDay.is_half_day_event) {
        			   rl.setBackgroundColor(Color.TRANSPARENT);
        			   if (calendarDay.is_upper_half_date) {
            			   ImageView ivUpper = new ImageView(context);
                    	   ivUpper.setBackgroundColor(calendarDay.upper_day_color);
                    	   RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    			   height/2);
                    	   rlHalfDay.addView(ivUpper, param);
                       }
        			   if (calendarDay.is_lower_half_date) {
        				   ImageView iv = new ImageView(context);
                    	   iv.setBackgroundColor(calendarDay.lower_day_color);
                    	   RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    			   height/2);
                    	   param.topMargin = height/2 - 2;
                    	   param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    	   rlHalfDay.addView(iv, param);
        			   }
        		   }else {
        			   rl.setBackgroundColor(calendarDay.day_color);
        		   }
        	   }
           }else if (calendarDay.hasEvent) {
        	   // Later days of an event turn grey once both the day and the event end are past.
        	   // Otherwise they take the event colour at alpha 160 of 255, lighter than the first
        	   // day.
        	   if (calendarDay.isSmallerThan(today) && calendarDay.event_end_date.isSmallerThan(today)) {
        		   dayTV.setTextColor(context.getResources().getColor(R.color.white));
        		   rl.setBackgroundColor(context.getResources().getColor(R.color.horizontal_line_stroke));
        	   }else {
        		   dayTV.setTextColor(context.getResources().getColor(R.color.calendar_normal_text_color));
        		   rl.setBackgroundColor(calendarDay.day_color);
        		   rl.getBackground().setAlpha(160);
        	   }
           }else {
        	   dayTV.setTextColor(context.getResources().getColor(R.color.calendar_normal_text_color));
        	   rl.setBackgroundColor(Color.TRANSPARENT);
           }

           if(calendarDay.getDay()==0){
           // placeholder cell before the first day of the month
           rl.setVisibility(View.GONE);
           ivMask.setBackgroundResource(0);
           }
           else{
              dayTV.setText(String.valueOf(calendarDay.getDay()));
           }
          }
          return v;

      }
      
      /*
       * Changes to the new month's values
       */
      public void refreshDays() {
    	  // New CalendarDay objects are built each time, so event marks from a previous month do
    	  // not carry over and need setEvents again.
    	  dayList.clear();
    	  
          // days in the month plus the weekday header row
          int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH) + 7;
          // Sunday is 1 through Saturday 7, for the 1st of the month.
          int firstDay = cal.get(Calendar.DAY_OF_WEEK);
          
          int year = cal.get(Calendar.YEAR);
          int month = cal.get(Calendar.MONTH);
          
          TimeZone tz = TimeZone.getDefault();

          // figure size of the array
          if(firstDay==1){
              days = new String[lastDay+(FIRST_DAY_OF_WEEK*6)];
          }       
          
          else {
              // Example: 31 days starting on Wednesday (firstDay 4) gives 31 + 7 + 3 = 41 cells: 7
              // headings, 3 blanks, 31 dates.
              days = new String[lastDay+firstDay-(FIRST_DAY_OF_WEEK+1)];
          }
          ObjectClass.CalendarDay d;
          int j=FIRST_DAY_OF_WEEK;
          // populate empty days for the header row and before the first real day
          if (firstDay>1) {
              // For that Wednesday month, the loop adds 11 blanks and ends with j at 11; removing
              // index 10 leaves 10. The date loop then starts at i = 10, so position 10 is the
              // 1st, in the Wednesday column (10 mod 7 = 3).
              for (j=0;j<firstDay+ FIRST_DAY_OF_WEEK +7;j++) {
                  days[j] = "";
                  d = new ObjectClass.CalendarDay(0, 0, 0);
                  dayList.add(d);
              }
          } else {
              for (j=0;j<7;j++) {
                  days[j] = "";
                  d = new ObjectClass.CalendarDay(0, 0, 0);
                  dayList.add(d);
              }
              j=FIRST_DAY_OF_WEEK*6+1; // sunday => 1, monday => 7
          }
          
          if(j>0 && dayList.size()>0) {
        	  if (j == 1) {
          
        		  
        	  }else {
        		  dayList.remove(j-1);
        	  }
          }
          
          // populate days
          int dayNumber = 1;
          for (int i=j-1; i<days.length; i++) {
        	  d = new ObjectClass.CalendarDay(year, month, dayNumber);
        	  
        	  Calendar cTemp = Calendar.getInstance();
        	  cTemp.set(year, month, dayNumber);
        	  
        	  // Julian day number from the date's time in millis and the default time zone's
        	  // offset at that moment, in seconds.
        	  int startDay = Time.getJulianDay(cTemp.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(cTemp.getTimeInMillis())));

        	  d.setStartDay(startDay);
             days[i] = ""+dayNumber;
               dayNumber++;
             dayList.add(d);
          }
          
          
          if (mCalendarMonthChangedListener != null) {
        	  mCalendarMonthChangedListener.onDateChanged(year, month);
          }
      }

      /**
       * Replaces the event list, marks the current cells and redraws the grid; a null or empty
       * list leaves the cells as they were.
       */
      public void setEvents(ArrayList<ObjectClass.CalendarEventsObject> _events) {
    	  alEvents = _events;
    	  addEventsToDays();
    	  notifyDataSetChanged();
      }
      
      private void addEventsToDays() {
    	  if (alEvents == null || alEvents.isEmpty())
    		  return;
    	  
    	  // Every cell is checked against every event, so a later published event overwrites the
    	  // colour and end date an earlier one set on the same cell. Flags are only ever set here,
    	  // never cleared.
    	  for (int i = 0; i < dayList.size(); i++) {
    		  for (int j = 0; j < alEvents.size(); j++) {
    			  if(alEvents.get(j).published) {
	    			  // A cell on the start date becomes the event's first day. A cell after the
	    			  // start and before the end, or on the end date itself, becomes a
	    			  // continuation day.
	    			  if (dayList.get(i).isSameDay(alEvents.get(j).startDay)) {
	    				  dayList.get(i).is_half_day_event = alEvents.get(j).is_half_day_event;
	    				  if (alEvents.get(j).is_half_day_event) {
	    					  // events starting after 11 o'clock fill the lower half
	    					  try {
	    						  // Compares the hour as text: "14:30" gives "14" > "11" and the
	    						  // lower half, while "11:30" or "09:00" gives the upper half. A
	    						  // start_time that is null or shorter than two characters throws,
	    						  // is ignored, and sets neither half.
	    						  if (alEvents.get(j).start_time.substring(0, 2).compareTo("11") > 0) {
	    							  dayList.get(i).is_lower_half_date = true;
	        						  dayList.get(i).lower_day_color = alEvents.get(j).event_color;
	    						  }else {
	    							  dayList.get(i).is_upper_half_date = true;
	        						  dayList.get(i).upper_day_color = alEvents.get(j).event_color;
	    						  }
	    					  }catch(Exception e) {
	    						  
	    					  }
	    					  
	    				  }
	    				  dayList.get(i).event_end_date = alEvents.get(j).endDay;
	    				  dayList.get(i).hasEvent = true;
	    				  dayList.get(i).day_color = alEvents.get(j).event_color;
	    				  dayList.get(i).is_event_first_day = true;
	    			  }else if (!dayList.get(i).isSmallerThan(alEvents.get(j).startDay) && dayList.get(i).isSmallerThan(alEvents.get(j).endDay)) {
	    				  dayList.get(i).hasEvent = true;
	    				  dayList.get(i).event_end_date = alEvents.get(j).endDay;
	    				  dayList.get(i).day_color = alEvents.get(j).event_color;
	    			  }else if (dayList.get(i).isSameDay(alEvents.get(j).endDay)) {
	    				  dayList.get(i).hasEvent = true;
	    				  dayList.get(i).event_end_date = alEvents.get(j).endDay;
	    				  dayList.get(i).day_color = alEvents.get(j).event_color;
	    			  }
    			  }
    		  }
    	  }
      }
}
