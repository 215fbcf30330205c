/*
 * Drives the guide's attendance, QR scanning, participant and activity-history screens end to end
 * against a stub backend that all tests in the class share. Each test signs in a fresh guide,
 * seeds activities and participants in the stub, walks the screens by tapping views, and then
 * checks both the UI text and the stub's stored state. The helpers chain together: `guide()` and
 * `activity()` seed data, `participants()` and `history()` navigate, and `row()`, `text()` and
 * `alertMessage()` read the result. The scanner helpers must run in a fixed order: `scanner()`
 * builds the activity the main screen requested, `frame()` feeds it a camera picture, and
 * `result()` or `scansOn()` waits for its answer.
 */
package com.lordavo.guide;

import static com.lordavo.guide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lordavo.guide.dialog.PreviewWebDialog;
import com.lordavo.guide.fragment.ActivityHistoryFragment;
import com.lordavo.guide.fragment.AttendanceListFragment;
import com.lordavo.guide.fragment.CalendarEventsFragment;
import com.lordavo.guide.fragment.CreateEventFragment;
import com.lordavo.guide.fragment.PersonalInfoFragment;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.qrscanner.QRCodeScannerActivity;
import com.lordavo.guide.qrscanner.qrcode.camera.CameraManager;
import com.lordavo.guide.stub.StubServer;
import com.lordavo.guide.widget.AttendanceGridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

/** Attendance, QR scanning, participants and the activity history. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceHistoryTest {

	/**
	 * One stub backend for the whole class, started once; every test adds its own member, so tests
	 * do not see each other's activities.
	 */
	static StubServer server;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	// ---- the jobs ----

	@Test
	public void attendanceListsParticipantsAndTakesAndUndoesAttendance() throws Exception {
		// An activity at 00:00 today counts as started, so its list counts "Present", where a
		// later activity's list counts "Joined".
		StubServer.Member g = guide();
		StubServer.Activity a = activity(g, "Old town walk", 0, "00:00");
		server.addParticipant(a.id, "Ann", "13900000001");
		server.addParticipant(a.id, "Bob", "13900000002");
		final AttendanceListFragment f = participants(TestSupport.startSignedIn(g), "Old town walk");
		assertEquals("Attendance", text(f, R.id.tv_lordavo_guide_main_subheader));
		assertTrue(TestSupport.visibleText(row(f, "Bob")).contains("13900000002"));
		// The present counter starts at zero because the stub creates participants with `attend`
		// false.
		assertEquals("Present: 0", text(f, R.id.tv_attendance_num));
		assertEquals("Total: 2", text(f, R.id.tv_attendance_total_num));

		// the fragment's by-hand toggle sits on the row's tick, which the adapter binds but keeps GONE here
		final StubServer.Participant bob = a.participants.get(1);
		row(f, "Bob").findViewById(R.id.iv_attendance_tick).performClick();
		// The wait covers both the stub's flag and the counter, because the tap goes through the
		// backend before the list refreshes.
		waitFor(() -> bob.attend && text(f, R.id.tv_attendance_num).equals("Present: 1"));
		assertEquals("Present", text(row(f, "Bob"), R.id.tv_attendance_del_recovery_or_paid));
		row(f, "Bob").findViewById(R.id.iv_attendance_tick).performClick();
		waitFor(() -> !bob.attend && text(f, R.id.tv_attendance_num).equals("Present: 0"));
	}

	@Test
	public void aTapOnTheAttendanceGridsSampleEntryTogglesIt() throws Exception {
		// A bare widget with no backend: its first child is the grid, and `sampleList` backs it,
		// so position 1 in the click is entry 1 in the list.
		AttendanceGridView grid = new AttendanceGridView(RuntimeEnvironment.getApplication());
		((GridView) grid.getChildAt(0)).performItemClick(null, 1, 1);
		// The assertion expects one tap to turn the entry from absent to present.
		assertTrue(grid.sampleList.get(1).isPresent);
	}

	@Test
	public void scanningAParticipantsCodeMarksThemPresentAFrameWithoutCodeDecodesNothing() throws Exception {
		StubServer.Member g = guide();
		StubServer.Activity a = activity(g, "Harbour tour", 0, "00:00");
		// `addParticipant` returns the ticket text that the participant's QR code holds.
		String ticket = server.addParticipant(a.id, "Ann", "13900000003");
		LordavoGuideMainActivity main = TestSupport.startSignedIn(g);
		final AttendanceListFragment f = participants(main, "Harbour tour");
		// For an activity that starts today, the header's right icon starts the scanner for a
		// result; on a later activity the same icon exports the list instead.
		f.getView().findViewById(R.id.iv_header_right).performClick();

		QRCodeScannerActivity s = scanner(main);
		// A blank frame holds no code, so the scanner must keep running and ask for another frame
		// instead of finishing.
		frame(s, null);
		scansOn(s);
		// Only this second frame carries the ticket; it is drawn as a QR code in the middle of the
		// preview.
		frame(s, ticket);
		// The scanner returns the decoded text unchanged under "bundle_qrcode_result", and the
		// main screen then marks the participant.
		assertEquals(ticket, result(main, s).getStringExtra("bundle_qrcode_result"));
		final StubServer.Participant ann = a.participants.get(0);
		waitFor(() -> ann.attend && text(f, R.id.tv_attendance_num).equals("Present: 1"));
		assertEquals("Attendance taken.", alertMessage());
	}

	@Test
	public void participantsAreRemovedRestoredMessagedExportedAndTheActivityDeparts() throws Exception {
		StubServer.Member g = guide();
		// `laterDay()` keeps the activity in the current month's calendar; on the month's last day
		// it falls back to today at 23:59, which still lies ahead.
		StubServer.Activity later = activity(g, "Lake trip", laterDay(), laterDay() == 0 ? "23:59" : "08:00");
		StubServer.Activity now = activity(g, "River trip", 0, "00:00");
		server.addParticipant(later.id, "Ann", "13900000004");
		server.addParticipant(now.id, "Cid", "13900000005");
		// Marking Cid present before sign-in lets the River trip's depart button work later, since
		// the button does nothing while nobody is present.
		now.participants.get(0).attend = true;
		LordavoGuideMainActivity main = TestSupport.startSignedIn(g);

		final AttendanceListFragment f = participants(main, "Lake trip");
		final StubServer.Participant ann = later.participants.get(0);
		// Ann joined a future activity, so the counter reads "Joined: 1" rather than a present
		// count.
		assertEquals("Joined: 1", text(f, R.id.tv_attendance_num));
		// On a future activity the tick removes the participant after a confirmation, instead of
		// toggling attendance.
		row(f, "Ann").findViewById(R.id.iv_attendance_tick).performClick();
		confirm();
		waitFor(() -> ann.removed && text(f, R.id.tv_attendance_num).equals("Joined: 0"));
		assertEquals("Removed", text(row(f, "Ann"), R.id.tv_attendance_item_header));
		// Once a participant is removed, the same row's label turns into the restore action and
		// again asks for confirmation.
		row(f, "Ann").findViewById(R.id.tv_attendance_del_recovery_or_paid).performClick();
		confirm();
		waitFor(() -> !ann.removed && text(f, R.id.tv_attendance_num).equals("Joined: 1"));

		// On a future activity this button opens a text dialog for a message to participants, not
		// the departure.
		f.getView().findViewById(R.id.btn_attendance_event_start).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.et_text_input)).setText("Meet at 8");
		input.findViewById(R.id.tv_header_right).performClick();
		waitFor(() -> "Message sent.".equals(alertMessage()));
		// The stub records each message as an array of activity id, mobile and text;
		// `Arrays.equals` compares all three.
		assertTrue(server.participantSms.stream().anyMatch(s -> Arrays.equals(s,
				new String[] { later.id, "13900000004", "Meet at 8" })));

		f.getView().findViewById(R.id.iv_header_right).performClick();
		// Each stub e-mail is recorded as recipient, subject and body; the subject ends with the
		// activity title and the body names the participant.
		waitFor(() -> server.emails.stream().anyMatch(e -> e[0].equals("guide@example.com")
				&& e[1].endsWith("Lake trip") && e[2].contains("Ann")));
		waitFor(() -> "The attendance list has been sent to your e-mail.".equals(alertMessage()));

		// Back returns to the calendar, so `participants()` can open the other activity.
		main.onBackPressed();
		final AttendanceListFragment d = participants(main, "River trip");
		d.getView().findViewById(R.id.btn_attendance_event_start).performClick();
		// The departure flag is stored as the string "true" in the activity's fields, and the
		// button's label turns to "Departed".
		waitFor(() -> "true".equals(now.f.get("is_departure")) && "Departed".equals(text(d, R.id.btn_attendance_event_start)));
		assertEquals("The activity has departed.", alertMessage());
	}

	@Test
	public void historySearchListsOnlyMatchingPastActivitiesAndRepublishOpensTheEditor() throws Exception {
		StubServer.Member g = guide();
		// Stored type code "3" must come back as `activity_type` 2 in the republished copy,
		// matching the editor, which saves grid position 2 as "3".
		activity(g, "Hill hike", -3, "08:00").f.put("type", "3");
		activity(g, "Lake walk", -2, "08:00");
		// This activity lies two days ahead, so the history leaves it out even though its title
		// matches "hike".
		activity(g, "Hill hike again", 2, "08:00");
		LordavoGuideMainActivity main = TestSupport.startSignedIn(g);
		final ActivityHistoryFragment h = history(main);
		// Only the two past activities count, so the total is 2 and not 3.
		waitFor(() -> "Total: 2".equals(text(h, R.id.tv_activity_history_list_header_right)));

		Dialog search = searchDialog(h);
		((TextView) search.findViewById(R.id.et_activity_search_theme)).setText("hike");
		search.findViewById(R.id.tv_activity_history_search).performClick();
		waitFor(() -> "Total: 1".equals(text(h, R.id.tv_activity_history_list_header_right)));
		ListView lv = (ListView) h.getView().findViewById(R.id.lv_activity_history);
		// A fresh row view from the adapter is read on each call, so no view recycling is
		// involved.
		assertEquals("Hill hike", text(lv.getAdapter().getView(0, null, lv), R.id.tv_activity_history_title));

		// The history row's export mails the list with a subject that ends in ": " and the title.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_export_list).performClick();
		waitFor(() -> server.emails.stream().anyMatch(e -> e[1].endsWith(": Hill hike")));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_republish).performClick();
		CreateEventFragment editor = shown(main, CreateEventFragment.class);
		// The republish copy is flagged as recreated and has no id and no published flag, so
		// saving it creates a new activity.
		assertTrue(editor.getArguments().getBoolean("bundle_recreate_activity"));
		ObjectClass.ActivityDetailObject copy = (ObjectClass.ActivityDetailObject) editor.getArguments()
				.getSerializable("bundle_create_activity_object");
		assertEquals("Hill hike", copy.title);
		assertEquals(2, copy.activity_type);
		assertNull(copy.activity_id);
		assertFalse(copy.published);
	}

	// ---- rules the jobs rest on ----

	@Test
	public void scannerRefusesForeignTicketsAndScansAfterDepartureTheCalendarScannerOpensTheActivity() throws Exception {
		// This test covers the refusals around scanning, and then the calendar's scanner that
		// opens an activity.
		StubServer.Member g = guide();
		StubServer.Activity a = activity(g, "Castle tour", 0, "00:00");
		StubServer.Activity other = activity(g, "Cave tour", 0, "00:00");
		server.addParticipant(a.id, "Ann", "13900000006");
		// The ticket belongs to Cave tour, so scanning it at Castle tour must be refused.
		String foreign = server.addParticipant(other.id, "Bob", "13900000007");
		LordavoGuideMainActivity main = TestSupport.startSignedIn(g);
		AttendanceListFragment f = participants(main, "Castle tour");
		// nobody present: the depart button does nothing
		f.getView().findViewById(R.id.btn_attendance_event_start).performClick();
		// The depart tap above left the list in place, so the header icon still starts the
		// scanner.
		f.getView().findViewById(R.id.iv_header_right).performClick();
		QRCodeScannerActivity s = scanner(main);
		frame(s, foreign);
		// The scanner itself finishes with RESULT_OK; the refusal comes from the main screen after
		// it receives the ticket.
		result(main, s);
		waitFor(() -> "This ticket is for another activity".equals(alertMessage()));
		assertFalse(a.participants.get(0).attend || other.participants.get(0).attend);
		// "false" here shows that the earlier depart tap changed nothing in the stub.
		assertEquals("false", a.f.get("is_departure"));

		// departed: the scanner previews links in place; a ticket is refused by the app itself
		a.f.put("is_departure", "true");
		main.onBackPressed();
		final AttendanceListFragment d = participants(main, "Castle tour");
		// The flag set directly in the stub is read when the list loads again, so the button shows
		// "Departed".
		assertEquals("Departed", text(d, R.id.btn_attendance_event_start));
		d.getView().findViewById(R.id.iv_header_right).performClick();
		s = scanner(main);
		// A valid ticket for this very activity, created after departure, is still refused.
		frame(s, server.addParticipant(a.id, "Cid", "13900000008"));
		result(main, s);
		assertEquals("The activity has already departed.", alertMessage());
		assertFalse(a.participants.get(1).attend);
		d.getView().findViewById(R.id.iv_header_right).performClick();
		s = scanner(main);
		// A link that is not a ticket opens a web preview dialog inside the scanner, which stays
		// open.
		frame(s, Configure.API_WARM_REMIND);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PreviewWebDialog);
		assertFalse(s.isFinishing());

		// the calendar's scanner opens a scanned activity code in the preview
		main.onBackPressed();
		// The calendar has its own scanner icon, separate from the attendance list's.
		shown(main, CalendarEventsFragment.class).getView().findViewById(R.id.iv_header_right1).performClick();
		s = scanner(main);
		// An activity code is the configured prefix, the id and a preview query; the resulting
		// preview carries the id parsed from it.
		frame(s, Configure.ACTIVITY_ID_QRCODE_FORMAT + other.id + "?preview=2");
		result(main, s);
		PreviewWebFragment p = shown(main, PreviewWebFragment.class);
		assertEquals(other.id, ((ObjectClass.ActivityDetailObject) p.getArguments()
				.getSerializable("bundle_create_activity_object")).activity_id);
	}

	@Test
	public void restoreBeyondQuotaExportWithoutEmailAndEmptySmsAreRefused() throws Exception {
		StubServer.Member g = guide();
		// An empty address makes the export below fail before anything is sent.
		g.info.put("email", "");
		StubServer.Activity a = activity(g, "Forest trip", laterDay(), laterDay() == 0 ? "23:59" : "08:00");
		// With "max_ppl" set, the total label reads "Quota: 1", and the one participant who was
		// not removed (Bob) already fills it.
		a.f.put("max_ppl", "1");
		server.addParticipant(a.id, "Ann", "13900000009");
		server.addParticipant(a.id, "Bob", "13900000010");
		a.participants.get(0).removed = true;
		final AttendanceListFragment f = participants(TestSupport.startSignedIn(g), "Forest trip");
		assertEquals("Quota: 1", text(f, R.id.tv_attendance_total_num));
		assertEquals("Removed", text(row(f, "Ann"), R.id.tv_attendance_item_header));
		row(f, "Ann").findViewById(R.id.tv_attendance_del_recovery_or_paid).performClick();
		confirm();
		// Restoring Ann would make two against a quota of one, so the app refuses and the stub
		// keeps her removed.
		waitFor(() -> "Quota full".equals(alertMessage()));
		assertTrue(a.participants.get(0).removed);

		f.getView().findViewById(R.id.iv_header_right).performClick();
		waitFor(() -> "Please add your e-mail address to your profile first".equals(alertMessage()));

		// The number of recorded messages is saved so the check below can show that nothing was
		// added.
		int sent = server.participantSms.size();
		f.getView().findViewById(R.id.btn_attendance_event_start).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		input.findViewById(R.id.tv_header_right).performClick();
		// The looper is flushed first so that any work posted by the tap would have run before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty message is refused without a reply: the dialog stays open and no message
		// reaches the stub.
		assertTrue(input.isShowing());
		assertEquals(sent, server.participantSms.size());
	}

	@Test
	public void historyFiltersByTypeAndDatesResetClearsThemNoMatchSaysSo() throws Exception {
		StubServer.Member g = guide();
		// Type code "4" corresponds to item 3 of the type picker, which the search dialog shows as
		// "Climbing".
		activity(g, "Hill climb", -3, "08:00").f.put("type", "4");
		activity(g, "Lake walk", -10, "08:00");
		final ActivityHistoryFragment h = history(TestSupport.startSignedIn(g));
		waitFor(() -> "Total: 2".equals(text(h, R.id.tv_activity_history_list_header_right)));

		Dialog search = searchDialog(h);
		search.findViewById(R.id.ll_search_activity_history_type).performClick();
		// Item 3 of the type list is chosen, which matches stored type "4".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Climbing", text(search, R.id.tv_activity_search_type));
		search.findViewById(R.id.tv_activity_history_search).performClick();
		waitFor(() -> "Hill climb".equals(onlyTitle(h)));

		search = searchDialog(h);
		// An end date five days back keeps Lake walk (ten days ago) and drops Hill climb (three
		// days ago).
		search.findViewById(R.id.ll_activity_search_to_date).performClick();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -5);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based like Calendar's, so the Calendar fields go in
		// unchanged.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's year label shows the picked date's year.
		assertEquals(String.valueOf(c.get(Calendar.YEAR)), text(search, R.id.tv_activity_search_to_year));
		search.findViewById(R.id.tv_activity_history_search).performClick();
		waitFor(() -> "Lake walk".equals(onlyTitle(h)));

		search = searchDialog(h);
		((TextView) search.findViewById(R.id.et_activity_search_theme)).setText("nothing like it");
		search.findViewById(R.id.tv_activity_history_search).performClick();
		// When nothing matches, the app shows an alert and the total drops to 0.
		waitFor(() -> "No activities found.".equals(alertMessage()));
		assertEquals("Total: 0", text(h, R.id.tv_activity_history_list_header_right));

		search = searchDialog(h);
		((TextView) search.findViewById(R.id.et_activity_search_theme)).setText("nothing like it");
		search.findViewById(R.id.ll_search_activity_history_type).performClick();
		// Theme and type are both set before the reset, so the reset must clear more than the
		// theme field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		search.findViewById(R.id.tv_activity_history_reset).performClick();
		search.findViewById(R.id.tv_activity_history_search).performClick();
		waitFor(() -> "Total: 2".equals(text(h, R.id.tv_activity_history_list_header_right)));
	}

	// ---- helpers ----

	static StubServer.Member guide() throws Exception {
		// Each guide gets a fresh mobile number, so members never collide in the shared stub; the
		// password goes to the stub already encrypted.
		StubServer.Member g = server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
		// An address is needed for the export paths, which otherwise refuse.
		g.info.put("email", "guide@example.com");
		// With this flag set, the signed-in start shows the calendar, which `participants()` and
		// `history()` expect to find.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		return g;
	}

	static StubServer.Activity activity(StubServer.Member g, String title, int days, String time) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// `%tF` formats the day as yyyy-MM-dd; for example, `days` = -3 gives the date three days
		// before today.
		String d = String.format("%tF", c);
		// Start and end fall on the same day, and the final `true` adds the activity as published.
		StubServer.Activity a = server.addActivity(g.id, title, d, d, true);
		a.f.put("start_time", time);
		return a;
	}

	/** A later day of this month (the calendar lists the current month), or 0 on its last day. */
	static int laterDay() {
		Calendar c = Calendar.getInstance();
		// For example, on day 30 of a 31-day month this returns 1, and on day 31 it returns 0.
		return c.get(Calendar.DAY_OF_MONTH) < c.getActualMaximum(Calendar.DAY_OF_MONTH) ? 1 : 0;
	}

	@SuppressWarnings("unchecked")
	static <T extends Fragment> T shown(final LordavoGuideMainActivity main, final Class<T> type) throws Exception {
		// Waits for both the right fragment type and a created view, because callers read views
		// from it at once.
		waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
				&& main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView() != null);
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps the activity's participants badge in the calendar list and waits for the loaded list. */
	static AttendanceListFragment participants(LordavoGuideMainActivity main, String title) throws Exception {
		// The calendar must be the top fragment; this lookup waits for it before searching its
		// list.
		final ListView lv = (ListView) shown(main, CalendarEventsFragment.class).getView()
				.findViewById(R.id.lv_calendar_events);
		// The adapter may be missing or may still lack the activity while the calendar loads, so
		// the wait repeats the title search.
		waitFor(() -> lv.getAdapter() != null && position(lv.getAdapter(), title) >= 0);
		lv.getAdapter().getView(position(lv.getAdapter(), title), null, lv)
				.findViewById(R.id.tv_calendar_item_participants).performClick();
		final AttendanceListFragment f = shown(main, AttendanceListFragment.class);
		waitFor(() -> ((ListView) f.getView().findViewById(R.id.lv_attendance)).getAdapter() != null);
		return f;
	}

	static int position(ListAdapter adapter, String title) {
		// Compares exact event names and returns the first match, or -1 when the title is not
		// listed.
		for (int i = 0; i < adapter.getCount(); i++)
			if (((ObjectClass.CalendarEventsObject) adapter.getItem(i)).event_name.equals(title))
				return i;
		return -1;
	}

	static ActivityHistoryFragment history(LordavoGuideMainActivity main) throws Exception {
		// The left header icon opens the personal-info screen, and its history row leads on to the
		// history list.
		shown(main, CalendarEventsFragment.class).getView().findViewById(R.id.iv_header_left).performClick();
		shown(main, PersonalInfoFragment.class).getView().findViewById(R.id.rl_pi_activity_history).performClick();
		return shown(main, ActivityHistoryFragment.class);
	}

	/** The list row of the participant with this nickname. */
	static Dialog searchDialog(ActivityHistoryFragment h) {
		// Every tap builds a new search dialog, so callers take the latest one each time.
		h.getView().findViewById(R.id.iv_activity_search).performClick();
		return ShadowDialog.getLatestDialog();
	}

	/** The title of the history's single row, or null when it lists another number. */
	static String onlyTitle(ActivityHistoryFragment h) {
		ListView lv = (ListView) h.getView().findViewById(R.id.lv_activity_history);
		// Returning null instead of a title lets `waitFor` keep polling while the list is missing
		// or holds some other number of rows.
		return lv.getAdapter() == null || lv.getAdapter().getCount() != 1 ? null
				: text(lv.getAdapter().getView(0, null, lv), R.id.tv_activity_history_title);
	}

	static View row(AttendanceListFragment f, String name) {
		// The loop below has no bound of its own, so callers must pass a nickname that is listed.
		ListView lv = (ListView) f.getView().findViewById(R.id.lv_attendance);
		int pos = 0;
		while (!((ObjectClass.AttendanceObject) lv.getAdapter().getItem(pos)).nickname.equals(name))
			pos++;
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(Object owner, int id) {
		// The owner may be a fragment, a dialog or a view; anything else is cast to View.
		View v = owner instanceof Fragment ? ((Fragment) owner).getView().findViewById(id)
				: owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((View) owner).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static String alertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when there is no alert or the latest one is dismissed, so a stale message
		// cannot satisfy a wait.
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button posted to the main thread before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the scanner the main screen asked for and lets its camera surface appear. */
	static QRCodeScannerActivity scanner(LordavoGuideMainActivity main) {
		// Robolectric only records the intent that `startActivityForResult` was given; this takes
		// it and builds the scanner from it.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		QRCodeScannerActivity s = Robolectric.buildActivity(QRCodeScannerActivity.class, started).setup().get();
		// No real surface ever appears under Robolectric, so the callback that starts the camera
		// is called by hand.
		s.surfaceCreated(((SurfaceView) s.findViewById(R.id.surfaceview_qrcode)).getHolder());
		return s;
	}

	/** The camera shows a 640x480 NV21 frame, blank or holding text as a QR code. */
	static void frame(QRCodeScannerActivity s, String text) throws Exception {
		// An NV21 frame is a 640x480 luminance plane followed by half as many interleaved chroma
		// bytes: 460800 bytes in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// All 255 makes a white picture, and it leaves the chroma bytes at a constant value.
		Arrays.fill(frame, (byte) 255);
		// A 1x1 matrix stands for "no code"; the drawing loop skips it because `text` is null.
		BitMatrix m = text == null ? new BitMatrix(1) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300 && text != null; y++)
			for (int x = 0; x < 300; x++)
				frame[(y + 90) * 640 + x + 170] = m.get(x, y) ? 0 : (byte) 255;
		// The camera sits in a private field, so it is read by reflection; the shadow delivers the
		// bytes as one preview frame.
		shadowOf(((CameraManager) ReflectionHelpers.getField(s, "mCameraManager")).camera).invokePreviewCallback(frame);
	}

	/** Waits for the scanner to ask its camera for another frame (nothing was decoded). */
	static void scansOn(QRCodeScannerActivity s) throws Exception {
		final CameraManager cm = ReflectionHelpers.getField(s, "mCameraManager");
		// A preview handler that is set again shows the scanner has asked for the next frame.
		waitFor(() -> ReflectionHelpers.getField(cm, "mPreviewHandler") != null);
		assertFalse(s.isFinishing());
	}

	/** Waits for the scanner to finish and hands its result back to the main screen, as Android does. */
	static Intent result(LordavoGuideMainActivity main, QRCodeScannerActivity s) throws Exception {
		waitFor(s::isFinishing);
		// Every scan that finishes, including one the app will refuse, must report RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Intent data = shadowOf(s).getResultIntent();
		// The result goes back with the scanner's own intent, which matches the request the main
		// screen recorded.
		shadowOf(main).receiveResult(s.getIntent(), Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		return data;
	}
}
