/*
 * Wraps the Android CalendarContract provider. It reads calendars and events into flat string
 * lists, inserts an event with an optional alarm reminder, deletes events by id and logs event
 * instances within a time range. Each query pairs a projection array with index constants, and the
 * loops read columns through those indices, so both must keep the same order. Results are
 * flattened into a fixed number of strings per row, and callers must read them in groups of that
 * size. Every method reaches the provider through the ContentResolver of the given Context, and
 * the provider requires calendar permissions.
 */
package com.lordavo.guide;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class CalUtils {

	/**
	 * Input for addEvents. calID defaults to 1, and only calID, startMillis, endMillis and title
	 * are written by the insert. addEvents fills eventID only when it also adds a reminder.
	 */
	public static class CalEventsObject {
		public long calID = 1;
		public long eventID;
		public long startMillis;
		public long endMillis;
		public String title;
		public String eventColor;
		public String description;
		public String eventTimeZone;
	}

	// Projection array. Creating indices for this array instead of doing
	// dynamic lookups improves performance.
	public static final String[] CALENDAR_PROJECTION = new String[] {
			Calendars._ID, // 0
			Calendars.ACCOUNT_NAME, // 1
			Calendars.CALENDAR_DISPLAY_NAME, // 2
			Calendars.OWNER_ACCOUNT // 3
	};

	// The indices for the projection array above.
	private static final int CALENDAR_PROJECTION_ID_INDEX = 0;
	/**
	 * Each index must equal its column's position in CALENDAR_PROJECTION, because getAllCalendars
	 * uses it both to pick the map key and to read the cursor.
	 */
	private static final int CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int CALENDAR_PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX = 3;

	// EVENT Projection
	public static final String[] EVENT_PROJECTION = new String[] {
			Events._ID, Events.TITLE, Events.DTSTART, Events.DTEND,
			Events.DESCRIPTION, };

	// The indices for the projection
	private static final int EVENT_PROJECTION_ID = 0;
	/**
	 * These are positions in EVENT_PROJECTION; getAllEvents and deleteEvent read cursor columns
	 * through them.
	 */
	private static final int EVENT_PROJECTION_TITLE = 1;
	private static final int EVENT_PROJECTION_DTSTART = 2;
	private static final int EVENT_PROJECTION_DTEND = 3;
	private static final int EVENT_PROJECTION_DESCRIPTION = 4;

	// The indices for the projection array below.
	private static final int INSTANCE_PROJECTION_ID_INDEX = 0;
	/**
	 * These match the INSTANCE_PROJECTION declared just below, and queryInstance reads only the
	 * title index.
	 */
	private static final int INSTANCE_PROJECTION_BEGIN_INDEX = 1;
	private static final int INSTANCE_PROJECTION_TITLE_INDEX = 2;
	private static final int INSTANCE_PROJECTION_DESCRIPTION_INDEX = 3;
	private static final int INSTANCE_PROJECTION_EVENT_LOCATION_INDEX = 4;

	public static final String[] INSTANCE_PROJECTION = new String[] {
			Instances.EVENT_ID, // 0
			Instances.BEGIN, // 1
			Instances.TITLE, // 2
			Instances.DESCRIPTION, // 3
			Instances.EVENT_LOCATION, // 4
	};

	/*
	 * Get all calendars associated with user
	 * 
	 * @return a flat ArrayList holding id, account name, display name and
	 * owner account of each calendar in turn
	 */
	public static ArrayList<String> getAllCalendars(Context context) {
		ContentResolver cr = context.getContentResolver();
		ArrayList<String> result = new ArrayList<String>();

		// Where
		String where = null;
		String[] selectionArgs = null;

		// ArrayList<HashMap<String, String>> object implementation
		ArrayList<HashMap<String, String>> hashMapArray = new ArrayList<HashMap<String, String>>();

		// The query has no selection, so every calendar the provider exposes is returned. Each
		// contributes four strings: with two calendars the list holds eight entries, and the
		// second calendar's id is at index 4.
		Cursor cursor = cr.query(Calendars.CONTENT_URI, CALENDAR_PROJECTION,
				where, selectionArgs, null);

		// An empty cursor makes moveToFirst false, and the method returns an empty list; the
		// cursor is still closed below.
		if (cursor.moveToFirst()) {

			do {
				HashMap<String, String> item = new HashMap<String, String>();

				item.put(CALENDAR_PROJECTION[CALENDAR_PROJECTION_ID_INDEX],
						cursor.getString(CALENDAR_PROJECTION_ID_INDEX));
				item.put(CALENDAR_PROJECTION[CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX],
						cursor.getString(CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX));
				item.put(CALENDAR_PROJECTION[CALENDAR_PROJECTION_DISPLAY_NAME_INDEX],
						cursor.getString(CALENDAR_PROJECTION_DISPLAY_NAME_INDEX));
				item.put(CALENDAR_PROJECTION[CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX],
						cursor.getString(CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX));

				hashMapArray.add(item);

				result.add(cursor.getString((CALENDAR_PROJECTION_ID_INDEX)));
				result.add(cursor.getString((CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX)));
				result.add(cursor.getString((CALENDAR_PROJECTION_DISPLAY_NAME_INDEX)));
				result.add(cursor.getString((CALENDAR_PROJECTION_OWNER_ACCOUNT_INDEX)));

			} while (cursor.moveToNext());

		}
		cursor.close();

		return result;
	}


	/**
	 * Returns five strings per event of calID: id, title, formatted start, formatted end or
	 * "NONE", and description or "NONE". Events come newest start first, and on equal starts the
	 * later end comes first. For example, three events give 15 entries, and the second event's
	 * title is at index 6.
	 */
	public static ArrayList<String> getAllEvents(Context context,long calID) {

		ContentResolver cr = context.getContentResolver();
		ArrayList<String> result = new ArrayList<String>();

		// Where
		String where = Events.CALENDAR_ID + " = ?";
		String[] selectionArgs = new String[] { Long.toString(calID) };
		
		String sortOrder = Events.DTSTART + " DESC, " + Events.DTEND + " DESC";

		Cursor cursor = cr.query(Events.CONTENT_URI, EVENT_PROJECTION,
				where , selectionArgs, sortOrder);

		if (cursor.moveToFirst()) {

			do {
				result.add(cursor.getString(EVENT_PROJECTION_ID));
				result.add(cursor.getString(EVENT_PROJECTION_TITLE));
				// DTSTART is read as a string of epoch milliseconds, which getDateTimeStr parses
				// back into a long before formatting.
				result.add(getDateTimeStr(cursor.getString(EVENT_PROJECTION_DTSTART)));
				// a recurring event has a duration and no end time
				if (cursor.getString(EVENT_PROJECTION_DTEND) == null) {
					result.add("NONE");
				} else {
					result.add(getDateTimeStr(cursor.getString(EVENT_PROJECTION_DTEND)));
				}
				if (cursor.getString(EVENT_PROJECTION_DESCRIPTION) == null) {
					result.add("NONE");
				} else {
					result.add(cursor.getString(EVENT_PROJECTION_DESCRIPTION));
				}

			} while (cursor.moveToNext());
		}
		cursor.close();

		
		
		return result;
	}

	/**
	 * Any exception is caught and printed, so the caller cannot tell whether the event or the
	 * reminder was inserted.
	 */
	public static void addEvents(CalEventsObject obj,
			Context context, boolean setReminder) {
		try {

			// The calendar list is read only for logging; the event goes to obj.calID whether or
			// not that id appears in it.
			ArrayList<String> result = getAllCalendars(context);

			for (int i = 0; i < result.size(); i++) {
				Utility.Log("Calendars value " + i + result.get(i));
			}

			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();

			values.put(Events.CALENDAR_ID, obj.calID);
			values.put(Events.DTSTART, obj.startMillis);
			values.put(Events.DTEND, obj.endMillis);
			values.put(Events.TITLE, obj.title);

			// Getting the Uri with the default timezone
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

			// The event timezone set above is the device default, not obj.eventTimeZone.
			Uri uri = cr.insert(Events.CONTENT_URI, values);

			Toast.makeText(context, "Insert Into Calendar uri: " + uri.toString(), Toast.LENGTH_SHORT).show();
			Utility.Log("Insert Into Calendar uri: " + uri.toString());

			if (setReminder) {
				// the event ID is the last element in the Uri
				long eventID = Long.parseLong(uri.getLastPathSegment());

				// The id is written back into obj, so the caller can read the new event's id after
				// the call.
				obj.eventID = eventID;

				// add a reminder 30 minutes before the schedule. 
				values.clear();
				// values was cleared first so that no event columns reach the reminder row. The
				// reminder refers to its event through EVENT_ID, so it can only be inserted after
				// the event.
				values.put(Reminders.MINUTES, 30);
				values.put(Reminders.EVENT_ID, eventID);
				values.put(Reminders.METHOD, Reminders.METHOD_ALARM);
				cr.insert(Reminders.CONTENT_URI, values);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans every event row rather than selecting by id, collects the ids that equal id, then
	 * deletes each one through an id-appended Uri. An id with no match deletes nothing.
	 */
	public static void deleteEvent(Context context,long id) {

		ContentResolver cr = context.getContentResolver();
		ArrayList<String> result = new ArrayList<String>();
		
		Cursor cursor = cr.query(Events.CONTENT_URI, EVENT_PROJECTION,
				null , null , null);

		if (cursor.moveToFirst()) {
			do {
				// The comparison is made as a long, so the id string stored next is that same
				// row's own value.
				if(cursor.getLong(EVENT_PROJECTION_ID) == id){
					result.add(cursor.getString(EVENT_PROJECTION_ID));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		for (int j = 0; j < result.size(); j++) {
			Log.i("DEBUG","Rows:"+ result.get(j));
		}

		int rows;

		if(result.size() >0){
			ContentValues values = new ContentValues();
	
			for (int i = 0; i < result.size(); i++) {
				values.clear();
				// withAppendedId targets a single event row, so the null where clause limits the
				// delete to that row; the logged count is the number of rows removed.
				Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI,
									Long.parseLong(result.get(i)));
				rows = cr.delete(deleteUri, null, null);
				Log.i("Debug", "Rows deleted: " + rows);
			}
		}

	}


	/**
	 * Instances lists one row per occurrence, so a weekly event inside a two-week range yields two
	 * rows. The range is in epoch milliseconds. Titles are only logged, and nothing is returned.
	 */
	public static void queryInstance(Context context, long startMillis, long endMillis) {
		ContentResolver cr = context.getContentResolver();

		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();

		// The begin bound must be appended before the end bound, because Instances reads them from
		// the Uri path in that order.
		ContentUris.appendId(builder, startMillis);
		ContentUris.appendId(builder, endMillis);

		Cursor cursor = cr.query(builder.build(), INSTANCE_PROJECTION, null,
				null, null);

		if (cursor.moveToFirst()) {

			do {
				String title = cursor.getString(INSTANCE_PROJECTION_TITLE_INDEX);

				Log.i("INSTANCE_CAL", title);
			} while (cursor.moveToNext());
		}
		cursor.close();

	}


	 /**
	  * Parses a millisecond string and formats it in the device's default time zone on a 12-hour
	  * clock with an am/pm marker whose wording follows the given locale. Example: "0" in a UTC
	  * zone gives 01/01/1970 12:00 followed by the morning marker. A non-numeric string throws
	  * NumberFormatException.
	  */
	 public static String getDateTimeStr(String time_in_millis) {
		
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm aa",Locale.TRADITIONAL_CHINESE);
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(Long.parseLong(time_in_millis));
	        return sdf.format(calendar.getTime());
	    }

}
