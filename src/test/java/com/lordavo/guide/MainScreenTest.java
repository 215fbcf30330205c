/*
 * Robolectric tests that drive LordavoGuideMainActivity against a StubServer started once for the
 * class, covering the landing screen, the calendar, QR results, push starts and back handling.
 * Each test seeds a fresh guide and its activities on the server, starts the activity, then
 * inspects whatever fragment sits in R.id.fragment_container. The list and the calendar grid are
 * read by inflating rows and cells straight from their adapters. Besides the server, the tests
 * share process-wide state: the has-created-activity preference, which picks landing or calendar,
 * and static lists such as AppApplication.alCalBGs, Configure.skill_array and the province maps.
 * Tests therefore set the preference before starting the activity, and reset a static field before
 * waiting on it.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavo.guide.calendar.CustomCalendarView;
import com.lordavo.guide.fragment.AboutUsFragment;
import com.lordavo.guide.fragment.AttendanceListFragment;
import com.lordavo.guide.fragment.CalendarEventsFragment;
import com.lordavo.guide.fragment.CreateEventFragment;
import com.lordavo.guide.fragment.LandingCoachNoEventFragment;
import com.lordavo.guide.fragment.PersonalInfoFragment;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.main.LoginRegistrationActivity;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.main.SplashScreenActivity;
import com.lordavo.guide.qrscanner.QRCodeScannerActivity;
import com.lordavo.guide.stub.StubServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The main screen, the landing screen, the calendar and the push hand-on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * One server serves every test; because each test creates its own member through newGuide,
	 * activities are keyed to a fresh guide id.
	 */
	static StubServer server;

	@BeforeClass
	public static void backend() throws Exception {
		// Must run before any test, since newGuide and addActivity both call into this server.
		server = TestSupport.startServer();
	}

	@Test
	public void guideWithoutActivitiesLandsAndItsButtonsLeadOn() throws Exception {
		// No activity is seeded for this guide, so the landing fragment is expected rather than
		// the calendar.
		LordavoGuideMainActivity main = TestSupport.startSignedIn(newGuide());
		assertTrue(top(main) instanceof LandingCoachNoEventFragment);
		final View picture = top(main).getView().findViewById(R.id.iv_coach_no_event);
		// The landing picture arrives asynchronously, so the test polls until the view's
		// background has become a BitmapDrawable.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getBackground() instanceof BitmapDrawable;
			}
		});
		// buttons[i] pairs with opens[i], so the two arrays must keep the same length and order.
		int[] buttons = { R.id.iv_coach_no_event_personal_info, R.id.iv_coach_no_event_create_activity,
				R.id.iv_coach_no_event_about_us };
		Class<?>[] opens = { PersonalInfoFragment.class, CreateEventFragment.class, AboutUsFragment.class };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			assertTrue(opens[i].isInstance(top(main)));
			// Returning after each click shows that each screen was pushed over the landing
			// fragment, not swapped in for it.
			back(main);
			assertTrue(top(main) instanceof LandingCoachNoEventFragment);
		}
	}

	@Test
	public void calendarShowsTheMonthsActivitiesOnTheirDaysAndMonthChangeShowsTheNext() throws Exception {
		TestSupport.waitFor(() -> AppApplication.alCalBGs != null && AppApplication.alCalBGs.size() == 12);
		StubServer.Member guide = newGuide();
		// day(0, 0) is today's date, which keeps "Lake walk" in the shown month; day(1, 14) is the
		// 14th of next month, which keeps "Ridge trail" off the first list.
		StubServer.Activity now = server.addActivity(guide.id, "Lake walk", day(0, 0), day(0, 0), true);
		// Fields are changed on the server record after it is created, and the calendar reads them
		// when it fetches.
		now.f.put("type", "3");
		now.f.put("color", "#3366CC");
		server.addActivity(guide.id, "Ridge trail", day(1, 14), day(1, 16), true);
		LordavoGuideMainActivity main = startCalendar(guide);

		String list = listText(main);
		assertTrue(list, list.contains("Lake walk"));
		assertFalse(list, list.contains("Ridge trail"));
		// The cell for today must carry the activity's own color field as a ColorDrawable.
		View cell = dayCell(main, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		assertEquals(Color.parseColor("#3366CC"), bg(cell));

		// A leftward drag moves the calendar to the next month, and the list reloads for it.
		swipeLeft(main);
		TestSupport.waitFor(listShows(main, "Ridge trail"));
		assertFalse(listText(main).contains("Lake walk"));
		// "Ridge trail" sets no color, and its day is expected in #4CAF50; day 20 has no activity,
		// so its cell has no ColorDrawable and bg gives 0.
		assertEquals(Color.parseColor("#4CAF50"), bg(dayCell(main, 14)));
		assertEquals(0, bg(dayCell(main, 20)));
		// (month + 1) % 12 wraps around the year: in December MONTH is 11, which gives index 0,
		// January's picture.
		Bitmap nextMonths = AppApplication.alCalBGs.get((Calendar.getInstance().get(Calendar.MONTH) + 1) % 12);
		// assertSame requires the very Bitmap object held in the shared list, not an equal copy.
		assertSame(nextMonths, monthBackground(main));

		// the screen comes back on the month it showed, with that month's picture
		click(main, R.id.iv_about_us);
		assertTrue(top(main) instanceof AboutUsFragment);
		back(main);
		// On return the calendar fragment reloads, but it must still show the month it had left
		// on, not today's month.
		TestSupport.waitFor(listShows(main, "Ridge trail"));
		assertSame(nextMonths, monthBackground(main));
	}

	@Test
	public void tappingAPublishedActivityOpensThePreviewADraftTheEditor() throws Exception {
		StubServer.Member guide = newGuide();
		server.addActivity(guide.id, "Published hike", day(0, 0), day(0, 0), true);
		server.addActivity(guide.id, "Draft hike", day(0, 0), day(0, 0), false);
		LordavoGuideMainActivity main = startCalendar(guide);

		tapRow(main, "Published hike");
		TestSupport.waitFor(topIs(main, PreviewWebFragment.class));
		// Tapping a published row opens the preview with editing allowed.
		assertTrue(top(main).getArguments().getBoolean("bundle_can_edit_preview"));
		back(main);
		assertTrue(top(main) instanceof CalendarEventsFragment);

		tapRow(main, "Draft hike");
		TestSupport.waitFor(topIs(main, CreateEventFragment.class));
	}

	@Test
	public void startFromAPushOpensThatActivitysParticipants() throws Exception {
		StubServer.Member guide = newGuide();
		StubServer.Activity a = server.addActivity(guide.id, "Pushed trip", day(1, 2), day(1, 2), true);
		// With the flag set, the push start takes the calendar route instead of the landing one.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		LordavoGuideMainActivity main = startFromPush(guide, a.id);
		TestSupport.waitFor(topIs(main, AttendanceListFragment.class));
		Fragment f = top(main);
		// The push route marks the participants list as editable and hands over the activity
		// object carrying the pushed id.
		assertTrue(f.getArguments().getBoolean("bundle_edit_activity_praticipants"));
		assertEquals(a.id, ((ObjectClass.ActivityDetailObject) f.getArguments()
				.getSerializable("bundle_create_activity_object")).activity_id);
	}

	@Test
	public void backOnTheFirstScreenAsksBeforeQuitting() throws Exception {
		LordavoGuideMainActivity main = TestSupport.startSignedIn(newGuide());
		back(main);
		// The back press on the root screen raises an AlertDialog instead of finishing.
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.quit_app_msg), shadowOf(alert).getMessage().toString());
		// The negative button only dismisses the dialog, so the activity keeps running.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		back(main);
		// A second back press builds a new dialog, not the old instance shown again.
		assertFalse(alert == ShadowAlertDialog.getLatestAlertDialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void mainScreenSetUp() throws Exception {
		// Cleared first so that a value left by an earlier test cannot satisfy the wait below.
		Configure.skill_array = null;
		LordavoGuideMainActivity main = TestSupport.startSignedIn(newGuide());
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Configure.skill_array != null && Configure.skill_array.contains("Photography");
			}
		});
		// Every city of every province must have a districts entry; a missing key would break the
		// district lookup for that city.
		assertTrue(LordavoGuideMainActivity.alProvinces.size() > 1);
		for (String p : LordavoGuideMainActivity.alProvinces) {
			for (String c : LordavoGuideMainActivity.mapCities.get(p)) {
				assertTrue(c, LordavoGuideMainActivity.mapDistricts.containsKey(c));
			}
		}
		// setSubTitle writes the given string into the header's subheader TextView.
		main.setSubTitle(R.string.app_name);
		assertEquals(main.getString(R.string.app_name),
				((TextView) main.findViewById(R.id.tv_lordavo_guide_main_subheader)).getText().toString());
		String pkg = main.getPackageName();
		// getIdentifier returns 0 for a name with no resource, so each of these ids must exist
		// under the app's package.
		for (String id : new String[] { "notification_icon", "notification_title", "notification_text" }) {
			assertTrue(id, main.getResources().getIdentifier(id, "id", pkg) != 0);
		}
		assertTrue(main.getResources().getIdentifier("notification_custom_builder", "layout", pkg) != 0);
	}

	@Test
	public void calendarListAndDayMarks() throws Exception {
		StubServer.Member guide = newGuide();
		// The trip runs from the 3rd to the 5th of next month with max 12 and one participant,
		// which the row shows as "1/12".
		StubServer.Activity trip = server.addActivity(guide.id, "Three days", day(1, 3), day(1, 5), true);
		trip.f.put("color", "#AA0000");
		trip.f.put("max_ppl", "12");
		server.addParticipant(trip.id, "Ann", "13900000001");
		server.addActivity(guide.id, "Plan only", day(1, 9), day(1, 9), false);
		StubServer.Activity custom = server.addActivity(guide.id, "Own kind", day(1, 20), day(1, 20), true);
		custom.f.put("type", "0");
		custom.f.put("other_type", "Yoga");
		custom.f.put("unlimit_ppl", "true");
		StubServer.Activity today = server.addActivity(guide.id, "Starts now", day(0, 0), day(0, 0), true);
		// %tR formats the current time as HH:mm, so this activity starts today at the present
		// minute.
		today.f.put("start_time", String.format("%tR", Calendar.getInstance()));
		LordavoGuideMainActivity main = startCalendar(guide);

		// the participants entry of a trip starting within the hour opens the attendance
		participantsOfRow(main, 0);
		TestSupport.waitFor(topIs(main, AttendanceListFragment.class));
		// For a trip that is starting, the attendance opens without the edit flag.
		assertFalse(top(main).getArguments().containsKey("bundle_edit_activity_praticipants"));
		back(main);
		// Coming back reloads the calendar; the swipe must wait until the progress bar is GONE.
		TestSupport.waitFor(loaded(main));
		swipeLeft(main);
		TestSupport.waitFor(listShows(main, "Three days"));

		String list = listText(main);
		// m is next month, 1-based, for matching the row text: in November MONTH is 10, giving (10
		// + 1) % 12 + 1 = 12; in December it gives 1.
		int m = (Calendar.getInstance().get(Calendar.MONTH) + 1) % 12 + 1;
		// Row text is date range then participants/max; a draft shows "Draft" in place of the
		// count; a type "0" activity shows other_type above the title, and unlimit_ppl shows "No
		// limit".
		assertTrue(list, list.contains(m + "/3 - " + m + "/5\n1/12"));
		assertTrue(list, list.contains("Plan only\n" + m + "/9\nDraft"));
		assertTrue(list, list.contains("Yoga\nOwn kind\n" + m + "/20\nNo limit"));
		// a multi-day trip fills its days; a draft is not marked
		int red = Color.parseColor("#AA0000");
		assertEquals(red, bg(dayCell(main, 3)));
		// OR-ing in 0xFF000000 forces full alpha, so the middle and last days may be drawn in a
		// translucent version of the color and still match; the first day must match exactly.
		assertEquals(red, bg(dayCell(main, 4)) | 0xFF000000);
		assertEquals(red, bg(dayCell(main, 5)) | 0xFF000000);
		assertEquals(0, bg(dayCell(main, 9)));

		// the participants entry of a coming trip opens its participants
		participantsOfRow(main, 0);
		TestSupport.waitFor(topIs(main, AttendanceListFragment.class));
		// Row 0 of next month is the coming trip, whose participants open editable.
		assertTrue(top(main).getArguments().getBoolean("bundle_edit_activity_praticipants"));
	}

	@Test
	public void calendarHeaderButtonsAndScannedCode() throws Exception {
		StubServer.Member guide = newGuide();
		StubServer.Member other = newGuide();
		StubServer.Activity theirs = server.addActivity(other.id, "Their trip", day(1, 1), day(1, 1), true);
		StubServer.Activity mine = server.addActivity(guide.id, "Mine", day(0, 0), day(0, 0), true);
		LordavoGuideMainActivity main = startCalendar(guide);
		click(main, R.id.iv_header_left);
		assertTrue(top(main) instanceof PersonalInfoFragment);
		back(main);
		click(main, R.id.iv_about_us);
		assertTrue(top(main) instanceof AboutUsFragment);
		back(main);
		click(main, R.id.tv_calendar_create_events);
		assertTrue(top(main) instanceof CreateEventFragment);
		back(main);
		click(main, R.id.iv_header_right1);
		// The scanner is started for a result, which the test then delivers by hand with
		// receiveResult.
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(QRCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
		// The scanned text carries another guide's activity id and a preview=2 parameter; the app
		// must pull out the id and open that activity's preview.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("bundle_qrcode_result",
				"http://app.travelapp.example/activity/" + theirs.id + "?preview=2"));
		TestSupport.waitFor(topIs(main, PreviewWebFragment.class));
		assertEquals(theirs.id, ((ObjectClass.ActivityDetailObject) top(main).getArguments()
				.getSerializable("bundle_create_activity_object")).activity_id);

		// the preview parameter may follow another one
		back(main);
		click(main, R.id.iv_header_right1);
		// The same id after Configure.ACTIVITY_ID_QRCODE_FORMAT, but with preview=2 as the second
		// query parameter, must still be recognised.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("bundle_qrcode_result", Configure.ACTIVITY_ID_QRCODE_FORMAT + mine.id + "?from=scan&preview=2"));
		TestSupport.waitFor(topIs(main, PreviewWebFragment.class));
		assertEquals(mine.id, ((ObjectClass.ActivityDetailObject) top(main).getArguments()
				.getSerializable("bundle_create_activity_object")).activity_id);
	}

	@Test
	public void aRowOpensItsOwnActivityWhenTheServerListsThemOutOfOrder() throws Exception {
		StubServer.Member guide = newGuide();
		// The later date is added first, so the server returns the activities in an order that
		// differs from their dates.
		server.addActivity(guide.id, "Late trip", day(0, 28), day(0, 28), true);
		server.addActivity(guide.id, "Early trip", day(0, 1), day(0, 1), true);
		LordavoGuideMainActivity main = startCalendar(guide);
		tapRow(main, "Early trip");
		TestSupport.waitFor(topIs(main, PreviewWebFragment.class));
		// Checking the title proves the tapped row's position maps to the object shown in that
		// row, not to the server's order.
		assertEquals("Early trip", ((ObjectClass.ActivityDetailObject) top(main).getArguments()
				.getSerializable("bundle_create_activity_object")).title);
	}

	@Test
	public void aRecycledRowOfADraftTakesNoParticipantsTap() throws Exception {
		StubServer.Member guide = newGuide();
		server.addActivity(guide.id, "Coming trip", day(1, 3), day(1, 3), true);
		server.addActivity(guide.id, "Draft trip", day(1, 9), day(1, 9), false);
		LordavoGuideMainActivity main = startCalendar(guide);
		swipeLeft(main);
		TestSupport.waitFor(listShows(main, "Draft trip"));
		ListView lv = (ListView) top(main).getView().findViewById(R.id.lv_calendar_events);
		// Passing row 0's view as convertView makes the adapter reuse the coming trip's row for
		// the draft; its click area must then take no participants tap.
		View row = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
		row.findViewById(R.id.rl_click_area).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(top(main) instanceof CalendarEventsFragment);
	}

	@Test
	public void startRoutesAndBackStack() throws Exception {
		// a push while the guide is known to have no activities lands; an unknown id stays on the calendar
		StubServer.Member guide = newGuide();
		server.addActivity(guide.id, "Only one", day(0, 0), day(0, 0), true);
		// With the preference unset, a push for an id the server does not know still lands on the
		// landing screen.
		LordavoGuideMainActivity main = startFromPush(guide, "999999");
		assertTrue(top(main) instanceof LandingCoachNoEventFragment);
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		main = startFromPush(guide, "999999");
		// With the preference set, the unknown id falls through to the calendar, which lists the
		// guide's one activity.
		TestSupport.waitFor(listShows(main, "Only one"));
		assertTrue(top(main) instanceof CalendarEventsFragment);

		// the calendar without a login result sends the user back to login
		Intent noLogin = new Intent().putExtra("bundle_has_created_activity", true);
		// The intent has no login result, so the activity finishes and starts
		// LoginRegistrationActivity.
		main = Robolectric.buildActivity(LordavoGuideMainActivity.class, noLogin).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertEquals(LoginRegistrationActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// a back press deeper in the stack goes back without asking
		main = TestSupport.startSignedIn(guide);
		click(main, R.id.iv_about_us);
		back(main);
		// Backing out of a screen above the calendar pops it, and no quit dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(top(main) instanceof CalendarEventsFragment);

		// once the editor has saved an activity, going back to the landing screen turns it into the calendar
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), false);
		main = TestSupport.startSignedIn(newGuide());
		click(main, R.id.iv_coach_no_event_create_activity);
		// The flag is set while the editor is on top, as saving an activity does.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		back(main);
		// The switch from landing to calendar is posted with a delay, so the clock is advanced 300
		// ms instead of only running tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
		assertTrue(top(main) instanceof CalendarEventsFragment);
		// One back-stack entry means the calendar replaced the landing fragment rather than
		// stacking on it.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
	}

	// ---- helpers ----

	static StubServer.Member newGuide() throws Exception {
		// Each call registers a new mobile number, with the password encrypted by Crypto, so no
		// two tests share a guide.
		return server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
	}

	/** yyyy-MM-dd of today plus months, on the given day (0: today). */
	static String day(int months, int dayOfMonth) {
		// When dayOfMonth is 0 the date stays today and months is ignored; otherwise day(1, 14) on
		// any day of March gives April 14.
		Calendar c = Calendar.getInstance();
		if (dayOfMonth > 0) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, months);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		}
		// %< reuses the same Calendar argument, producing a zero-padded date such as 2024-04-14.
		return String.format("%tY-%<tm-%<td", c);
	}

	static LordavoGuideMainActivity startCalendar(StubServer.Member guide) throws Exception {
		// Sets the preference before starting so the activity opens the calendar, then waits until
		// loading is finished.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		LordavoGuideMainActivity main = TestSupport.startSignedIn(guide);
		TestSupport.waitFor(loaded(main));
		return main;
	}

	static LordavoGuideMainActivity startFromPush(StubServer.Member guide, String activityId) throws Exception {
		// Turns off the opening screen and stores the guide's token and id, so the splash treats
		// the user as signed in and forwards the push.
		Preferences.setShowOpening(RuntimeEnvironment.getApplication(), false);
		Preferences.setToken(RuntimeEnvironment.getApplication(), guide.token);
		Preferences.setGuideID(RuntimeEnvironment.getApplication(), guide.id);
		Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)
				.putExtra("bundle_activity_id", activityId);
		// runSplash returns the intent the splash would start next; the activity id must survive
		// that hand-over before main is built from it.
		Intent next = TestSupport.runSplash(push);
		assertEquals(activityId, next.getStringExtra("bundle_activity_id"));
		LordavoGuideMainActivity main = Robolectric.buildActivity(LordavoGuideMainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static Fragment top(LordavoGuideMainActivity main) {
		// Whatever fragment currently occupies the container; every helper below reads through it.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static Callable<Boolean> topIs(final LordavoGuideMainActivity main, final Class<?> c) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(top(main));
			}
		};
	}

	static void click(LordavoGuideMainActivity main, int id) {
		top(main).getView().findViewById(id).performClick();
		// Idling the main looper runs the work posted by the click, such as fragment transactions,
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back(LordavoGuideMainActivity main) {
		// Sends a full key press, down then up, and then lets the resulting work run.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String listText(LordavoGuideMainActivity main) {
		ListView lv = (ListView) top(main).getView().findViewById(R.id.lv_calendar_events);
		StringBuilder sb = new StringBuilder();
		// Gives an empty string when the list is hidden or has no adapter.
		if (lv.getVisibility() == View.VISIBLE && lv.getAdapter() != null) {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// Each row is inflated fresh with a null convertView, so all rows are read,
				// including those off screen.
				sb.append(TestSupport.visibleText(lv.getAdapter().getView(i, null, lv)));
			}
		}
		return sb.toString();
	}

	static Callable<Boolean> listShows(final LordavoGuideMainActivity main, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The view check covers the moment during a transaction when the fragment exists
				// but has no view yet.
				return top(main) instanceof CalendarEventsFragment && top(main).getView() != null
						&& listText(main).contains(text);
			}
		};
	}

	static Callable<Boolean> loaded(final LordavoGuideMainActivity main) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The calendar counts as loaded once its progress bar R.id.pb is GONE.
				return top(main) instanceof CalendarEventsFragment
						&& top(main).getView().findViewById(R.id.pb).getVisibility() == View.GONE;
			}
		};
	}

	static void tapRow(LordavoGuideMainActivity main, String title) throws Exception {
		TestSupport.waitFor(listShows(main, title));
		ListView lv = (ListView) top(main).getView().findViewById(R.id.lv_calendar_events);
		// Clicks the first row whose text contains the title, by adapter position; if no row
		// matches, it throws.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (TestSupport.visibleText(lv.getAdapter().getView(i, null, lv)).contains(title)) {
				shadowOf(lv).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	static void participantsOfRow(LordavoGuideMainActivity main, int row) throws Exception {
		final ListView lv = (ListView) top(main).getView().findViewById(R.id.lv_calendar_events);
		// Waits until the adapter exists and has more than row entries, then clicks the
		// participants view of a freshly inflated row, whose listener is wired by getView.
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > row);
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_calendar_item_participants).performClick();
	}

	/** The day's cell of the shown month as the calendar grid draws it. */
	static View dayCell(LordavoGuideMainActivity main, int day) {
		CustomCalendarView grid = (CustomCalendarView) top(main).getView().findViewById(R.id.calendar);
		// The first seven cells are skipped, and only cells whose rl_calendar_day is VISIBLE
		// count; the first one whose number text equals the day is returned.
		for (int i = 7; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			View rl = v.findViewById(R.id.rl_calendar_day);
			if (rl.getVisibility() == View.VISIBLE
					&& String.valueOf(day).equals(((TextView) v.findViewById(R.id.textView1)).getText().toString())) {
				return rl;
			}
		}
		throw new AssertionError("no day " + day);
	}

	static Bitmap monthBackground(LordavoGuideMainActivity main) {
		// Throws ClassCastException if the month picture has not yet been set as a BitmapDrawable.
		return ((BitmapDrawable) top(main).getView().findViewById(R.id.iv_cal_bg).getBackground()).getBitmap();
	}

	static int bg(View v) {
		// A null or non-color background reads as 0, which tests use to mean an unmarked day.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	static void swipeLeft(LordavoGuideMainActivity main) {
		View grid = top(main).getView().findViewById(R.id.calendar);
		long t = SystemClock.uptimeMillis();
		// The drag runs from x 300 to 100 at half the grid height over 40 ms; leftward movement is
		// what shows the next month.
		float y = grid.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
