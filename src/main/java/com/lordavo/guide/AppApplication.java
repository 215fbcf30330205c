/*
 * Fetches background images once at app start and tells registered listeners when each set is
 * complete. onCreate stores the application context, seeds CalendarEventsFragment.calendar,
 * creates the listener map and starts the task that fetches the background list. When that list
 * arrives, getBGs starts one image task per id and records each task's index, so its callback can
 * place the bitmap at that index. A listener is notified with "regBG" or "bgCal" once its bitmap
 * list holds as many entries as there are ids. Listeners live in a static map keyed by a
 * caller-chosen string.
 */
package com.lordavo.guide;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.baidu.frontia.FrontiaApplication;
import com.lordavo.guide.api.ConnectionManager;
import com.lordavo.guide.fragment.CalendarEventsFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class AppApplication extends Application {

	public static ArrayList<Bitmap> alRegBGs;
	public static ArrayList<Bitmap> alCalBGs;
	public static ObjectClass.BackgroundsList bgList;

	/**
	 * Created in onCreate, so addGlobalStateChangedListener and removeGlobalStateChangedListener
	 * depend on onCreate having run first.
	 */
	private static HashMap<String, GlobalStateChangedListener> mGlobalStateChangedListeners;

	public static Context context;

	ConnectionManager.GetBackgroundsTask mGetBackgroundsTask;
	ConnectionManager.GetCachedImageTask mGetCachedImageTask;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before any task starts, so getAppContext returns this instance to any code that
		// runs afterwards.
		context = this;

		CalendarEventsFragment.calendar = Calendar.getInstance();

		mGlobalStateChangedListeners = new HashMap<String, GlobalStateChangedListener>();

		// Get the list of images with image id
		mGetBackgroundsTask = new ConnectionManager.GetBackgroundsTask() {
			@Override
			public void onPostExecute(ObjectClass.BackgroundsList result) {
				super.onPostExecute(result);
				// A null result leaves bgList and both bitmap lists as they were, so no image task
				// starts and no listener is notified.
				if (result != null) {
					bgList = result;

					// A fresh list is made on every successful fetch, and the completion counts
					// below start again from zero.
					alRegBGs = new ArrayList<Bitmap>();
					alCalBGs = new ArrayList<Bitmap>();

					getBGs();
				}
			}

		};
		mGetBackgroundsTask.execute();

		// Initialize the SDK
		FrontiaApplication.initFrontiaApplication(this);

	}

	public static Context getAppContext() {
		return context;
	}

	private void getBGs() {

		// Get the images from ids
		for (int i = 0; i < bgList.alRegistration.size(); i++) {
			mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(this,
					bgList.alRegistration.get(i)) {
				@Override
				public void onPostExecute(Bitmap result) {

					// a failed image keeps its place as null, so the later ones keep theirs
					try {
						alRegBGs.add(getPosition(), result);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Completion is judged by count alone: with three registration ids, "regBG" is
					// sent when the third bitmap is added, in whatever order the tasks finish.
					if (alRegBGs.size() == bgList.alRegistration.size()) {
						notifyGlobalStateChange("regBG");
					}

				}
			};
			// The index is set before execute so that the callback's getPosition can return this
			// task's slot in the list.
			mGetCachedImageTask.setPosition(i);
			mGetCachedImageTask.execute();
		}

		for (int i = 0; i < bgList.alCalendar.size(); i++) {
			mGetCachedImageTask = new ConnectionManager.GetCachedImageTask(this,
					bgList.alCalendar.get(i)) {
				@Override
				public void onPostExecute(Bitmap result) {

					// a failed image keeps its place as null, so the later ones keep theirs
					try {
						alCalBGs.add(getPosition(), result);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (alCalBGs.size() == bgList.alCalendar.size()) {
						notifyGlobalStateChange("bgCal");
					}

				}
			};
			mGetCachedImageTask.setPosition(i);
			mGetCachedImageTask.execute();
		}

	}

	/**
	 * A null listener is ignored, and reusing an id replaces the earlier listener.
	 */
	public static void addGlobalStateChangedListener(String id,
			GlobalStateChangedListener mListener) {
		if (mListener != null) {
			mGlobalStateChangedListeners.put(id, mListener);
		}
	}

	public static void removeGlobalStateChangedListener(String id) {
		mGlobalStateChangedListeners.remove(id);
	}

	/**
	 * Every registered listener receives the same variable string, in HashMap key order, which is
	 * not fixed.
	 */
	public void notifyGlobalStateChange(String variable) {
		Iterator<String> iterator = mGlobalStateChangedListeners.keySet().iterator();

		while (iterator.hasNext()) {
			String key = iterator.next();
			System.out.println("Key = " + key);
			mGlobalStateChangedListeners.get(key).onStateChanged(variable);
		}
	}

	public interface GlobalStateChangedListener {

		public void onStateChanged(String variable);
	}
}
