/*
 * Exercises the activity editor: creating, editing, validation, previewing and leaving without
 * saving, plus a few of its widgets tested on their own. `openNew` and `openStored` sign in a
 * fresh guide and bring the editor up on `main`, and the private helpers then drive it by tapping
 * rows and answering the text, list and alert dialogs the rows open. Each save goes through the
 * stub backend, and tests check the stub's stored fields and day plans. Steps depend on order:
 * `idle` flushes the main looper after every tap, and `settle` waits for the app's serial
 * background tasks before a result is read.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavo.guide.fragment.CreateEventFragment;
import com.lordavo.guide.fragment.LandingCoachNoEventFragment;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.stub.StubServer;
import com.lordavo.guide.widget.BitmapUtils;
import com.lordavo.guide.widget.CreateActivityAddDayPlan;
import com.lordavo.guide.widget.GridCircleImageAdapter;
import com.lordavo.guide.widget.LabelEditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Create and edit an activity in CreateEventFragment. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {

	/**
	 * Shared by all tests and started once; `guide` and `main` are set per test by `openNew` or
	 * `openStored`.
	 */
	static StubServer server;
	StubServer.Member guide;
	LordavoGuideMainActivity main;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	@Test
	public void newActivityWithTwoDayPlansIsSavedAndShownOnTheCalendar() throws Exception {
		openNew();
		view(R.id.iv_activity_type).performClick();
		idle();
		// Position 2 of the activity grid and position 3 of the colour grid are expected below as
		// type "3" and colour "#FF9800".
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) types.findViewById(R.id.grid_activities).findViewById(1010)).performItemClick(null, 2, 2);
		((GridView) types.findViewById(R.id.grid_color).findViewById(1010)).performItemClick(null, 3, 3);
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		View screen = top().getView();
		input(screen, R.id.content_activity_type, "Lakes weekend");
		select(R.id.content_activity_highlight, "Travel light, go far");
		select(R.id.content_activity_equipments, "Hat", "Water");
		((ViewGroup) view(R.id.custom_rating_bar)).getChildAt(2).performClick();
		((EditText) view(R.id.et_activity_participants_min_value)).setText("2");
		((EditText) view(R.id.et_activity_participants_max_value)).setText("12");
		// The third star tapped above is expected to store toughness "3"; the province must be
		// picked before the city.
		pick(R.id.tv_province, "Guangdong");
		pick(R.id.tv_city, "Shenzhen");
		input(screen, R.id.content_activity_detail_address, "North gate");
		picture(view(R.id.iv_activity_photo1));
		input(screen, R.id.content_activity_fee, "80");
		input(screen, R.id.content_activity_fee_desc, "Bus and lunch");
		input(screen, R.id.content_activity_activity_notice, "Bring water");
		input(screen, R.id.content_activity_remark, "Meet early");
		input(plan(0), R.id.content_activity_day_theme, "Lake trail");
		input(plan(0), R.id.content_activity_day_place, "West lake");
		// Adding a day plan creates a second block; the end date then moves one day past the
		// start.
		view(R.id.ll_add_day_plan).performClick();
		idle();
		input(plan(1), R.id.content_activity_day_theme, "Summit");
		picture(plan(1).findViewById(R.id.iv_activity_day_photo1));
		// A new block is numbered from its place in the list, so the second one reads "Day 2".
		assertEquals("Day 2", ((TextView) plan(1).findViewById(R.id.tv_activity_day_plan_start_day)).getText().toString());

		view(R.id.tv_create_activity_save).performClick();
		answer(getString(R.string.save_success_msg), AlertDialog.BUTTON_POSITIVE);

		assertEquals(1, server.activities(guide.id).size());
		StubServer.Activity a = server.activities(guide.id).get(0);
		Calendar day = Calendar.getInstance();
		String start = date(day);
		day.add(Calendar.DAY_OF_MONTH, 1);
		// Pairs of field name and expected value; the equipment items are joined with "|", and
		// `unlimit_ppl` is "false" because a maximum was entered.
		String[] expect = { "action", "save", "title", "Lakes weekend", "type", "3", "color", "#FF9800", "slogan",
				"Travel light, go far", "equipment", "Hat|Water", "toughness", "3", "min_ppl", "2", "max_ppl", "12",
				"unlimit_ppl", "false", "oversea", "false", "province", "Guangdong", "city", "Shenzhen", "venue",
				"North gate", "fee", "80", "fee_desc", "Bus and lunch", "activity_notice", "Bring water", "remark",
				"Meet early", "start_date", start, "end_date", date(day), "is_half_day_activity", "false" };
		// The loop steps by two and passes the field name as the message, so a failure shows which
		// field differs.
		for (int i = 0; i < expect.length; i += 2) {
			assertEquals(expect[i], expect[i + 1], a.f.get(expect[i]));
		}
		assertTrue(server.image(a.f.get("image1")).length > 0);
		assertEquals(2, a.plans.size());
		// Plans flatten to "from to theme venue"; day 2 was given no venue, which leaves the
		// trailing space.
		assertEquals("1 1 Lake trail West lake", plan(a, 0));
		assertEquals("2 2 Summit ", plan(a, 1));
		assertTrue(server.image(a.plans.get(1).get("image1")).length > 0);

		// back on the landing screen, which now knows of an activity and opens the calendar
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		settle();
		ListView list = (ListView) top().getView().findViewById(R.id.lv_calendar_events);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(TestSupport.visibleText(list.getAdapter().getView(0, null, list)).contains("Lakes weekend"));
	}

	@Test
	public void editShowsTheStoredValuesAndUpdatesTheSameActivity() throws Exception {
		// An unpublished activity opens straight in the editor, while a published one opens in the
		// preview first.
		StubServer.Activity a = openStored(false);
		String shown = TestSupport.visibleText(top().getView());
		for (String s : new String[] { "River walk", "Every step counts", "Water", "50", "Bring water", "Riverbank",
				"Guangdong", "Shenzhen", "10" }) {
			assertTrue(s, shown.contains(s));
		}
		input(top().getView(), R.id.content_activity_type, "River walk at dawn");
		view(R.id.tv_create_activity_save).performClick();
		answer(getString(R.string.save_success_msg), AlertDialog.BUTTON_POSITIVE);

		// Still one activity, so saving updated the stored one instead of adding another.
		assertEquals(1, server.activities(guide.id).size());
		assertEquals("River walk at dawn", a.f.get("title"));
		assertEquals("Every step counts", a.f.get("slogan"));
		// The plan id and stored image path survive the update unchanged.
		assertEquals("p1", a.plans.get(0).get("plan_id"));
		assertEquals("travelapp/img/bg2.png", a.f.get("image1"));
	}

	@Test
	public void publishedActivityMissingAFieldShowsItsMessageAndUploadsNothing() throws Exception {
		StubServer.Activity a = openStored(true);
		assertTrue(top() instanceof PreviewWebFragment);
		view(R.id.tv_preview_edit).performClick();
		settle();
		input(top().getView(), R.id.content_activity_type, "Changed");
		// An empty fee must stop a published activity from saving.
		input(top().getView(), R.id.content_activity_fee, "");
		view(R.id.tv_create_activity_save).performClick();
		answer(getString(R.string.create_activity_fee_missing), AlertDialog.BUTTON_POSITIVE);
		// Besides the alert, the fee row's subtitle shows the error text.
		assertTrue(TestSupport.visibleText(view(R.id.subtitle_activity_fee)).contains(getString(R.string.error_activity_fees)));
		// The stub still holds the old title and fee, proving the save uploaded nothing.
		assertEquals("River walk", a.f.get("title"));
		assertEquals("50", a.f.get("fee"));
	}

	@Test
	public void previewUploadsAndOpensThePreviewOfThatActivity() throws Exception {
		StubServer.Activity a = openStored(false);
		view(R.id.tv_create_activity_preview).performClick();
		settle();
		assertTrue(top() instanceof PreviewWebFragment);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		WebView web = (WebView) view(R.id.webview_preview);
		// The preview loads the activity's page with "?preview=1", built from the id the upload
		// gave.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/activity/" + a.id + "?preview=1"));
		assertEquals(1, server.activities(guide.id).size());
	}

	@Test
	public void backAfterAnEditAsksAndNoLeavesWithoutSaving() throws Exception {
		openNew();
		input(top().getView(), R.id.content_activity_type, "Unsaved trip");
		// `onKeyDown` returns true because the editor handles Back by asking first.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		answer(getString(R.string.activity_not_yet_saved_msg), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(top() instanceof LandingCoachNoEventFragment);
		// `has_edited` is static, so leaving must reset it or the next editor would start out
		// marked as edited.
		assertFalse(CreateEventFragment.has_edited);
		assertTrue(server.activities(guide.id).isEmpty());
	}

	@Test
	public void theFeeDialogOpensWithTheNumberKeyboard() throws Exception {
		openNew();
		view(R.id.content_activity_fee).performClick();
		idle();
		EditText fee = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_text_input);
		// Only the class bits are compared, so variation flags on the input type do not matter.
		assertEquals(InputType.TYPE_CLASS_NUMBER, fee.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void aNumberOnlyLabelFieldGetsTheNumberKeyboard() {
		LabelEditText field = new LabelEditText(RuntimeEnvironment.getApplication());
		field.setIsNumberOnly(true);
		field.setUpView();
		int type = ((EditText) field.findViewById(R.id.et_label_edittext)).getInputType();
		assertEquals(InputType.TYPE_CLASS_NUMBER, type & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void aDayPlanWidgetShowsItsForm() {
		CreateActivityAddDayPlan plan = new CreateActivityAddDayPlan(RuntimeEnvironment.getApplication());
		assertTrue(TestSupport.visibleText(plan).contains("Day 1"));
	}

	/**
	 * A cell is first built in single-colour mode and then reused in multi-colour mode, which must
	 * show the circle's text view again.
	 */
	@Test
	public void aColourCellRecycledFromAnImageCellShowsItsCircle() {
		GridCircleImageAdapter adapter = new GridCircleImageAdapter(RuntimeEnvironment.getApplication());
		GridCircleImageAdapter.TextnColor item = new GridCircleImageAdapter.TextnColor();
		item.bgColor = "#FF9800";
		adapter.setDataList(new ArrayList<GridCircleImageAdapter.TextnColor>(Arrays.asList(item)));
		View cell = adapter.getView(0, null, null);
		adapter.setIsMultiColor(true);
		cell = adapter.getView(0, cell, null);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_circle_grid_text).getVisibility());
	}

	@Test
	public void aResizedBitmapFitsAWideBoxAndATallOne() {
		Bitmap wide = BitmapUtils.resizeBitmap(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888), 600, 100);
		// The scale is the smaller of the two ratios: min(600/800, 100/400) = 0.25, which gives
		// 200x100.
		assertEquals("200x100", wide.getWidth() + "x" + wide.getHeight());
		Bitmap tall = BitmapUtils.resizeBitmap(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888), 200, 1000);
		// min(200/300, 1000/600) = 2/3, which gives 200x400, so the width limit decides.
		assertEquals("200x400", tall.getWidth() + "x" + tall.getHeight());
	}

	/** Opens the editor from the landing screen's create button, as a new guide does. */
	private void openNew() throws Exception {
		guide = server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
		main = TestSupport.startSignedIn(guide);
		// No created-activity flag is set, so the start lands on the coach screen that holds the
		// create button.
		main.findViewById(R.id.iv_coach_no_event_create_activity).performClick();
		settle();
		assertTrue(top() instanceof CreateEventFragment);
	}

	/** A complete activity with one day plan held by the stub, tapped in the guide's calendar. */
	private StubServer.Activity openStored(boolean published) throws Exception {
		guide = server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
		String today = date(Calendar.getInstance());
		StubServer.Activity a = server.addActivity(guide.id, "River walk", today, today, published);
		// Field names and values in pairs, as in the stub's field map.
		String[] f = { "type", "2", "slogan", "Every step counts", "equipment", "Water", "max_ppl", "10", "fee", "50",
				"activity_notice", "Bring water", "province", "Guangdong", "city", "Shenzhen", "image1",
				"travelapp/img/bg2.png" };
		for (int i = 0; i < f.length; i += 2) {
			a.f.put(f[i], f[i + 1]);
		}
		Map<String, String> p = new HashMap<String, String>();
		// One day plan with id "p1" for day 1, which the edit test expects to keep.
		String[] plan = { "plan_id", "p1", "from_day", "1", "to_day", "1", "theme", "Riverbank", "venue", "", "detail", "" };
		for (int i = 0; i < plan.length; i += 2) {
			p.put(plan[i], plan[i + 1]);
		}
		a.plans.add(p);
		// The flag makes the start open the calendar, where the activity is row 0.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		main = TestSupport.startSignedIn(guide);
		settle();
		((ListView) view(R.id.lv_calendar_events)).performItemClick(null, 0, 0);
		settle();
		return a;
	}

	private Fragment top() {
		// The top fragment is the one in the container, re-read on every call because screens
		// replace each other.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private View view(int id) {
		return top().getView().findViewById(id);
	}

	private View plan(int i) {
		// Child i of the day-plan container is the i-th block, with the first day at 0.
		return ((ViewGroup) view(R.id.ll_extra_day_plan)).getChildAt(i);
	}

	private static String plan(StubServer.Activity a, int i) {
		Map<String, String> p = a.plans.get(i);
		// Missing keys turn into the text "null" because of string concatenation.
		return p.get("from_day") + " " + p.get("to_day") + " " + p.get("theme") + " " + p.get("venue");
	}

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String date(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the tasks the app queued have answered (AsyncTask runs them one after another). */
	private static void settle() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		// The marker task runs only after the tasks queued before it; tasks queued later are not
		// waited for.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		TestSupport.waitFor(done::get);
	}

	/** Waits for the alert with this message and presses one of its buttons. */
	private static void answer(String msg, int button) throws Exception {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& msg.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Taps a row of the screen or of a day-plan block, types into the text dialog it opens and saves. */
	private static void input(View parent, int id, String text) {
		// Each editable row opens a text dialog; its right header button saves what was typed.
		parent.findViewById(id).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_text_input)).setText(text);
		d.findViewById(R.id.tv_header_right).performClick();
		idle();
	}

	/** Taps a row, picks the server's items by their text in the selection dialog and saves. */
	private void select(int id, String... items) {
		view(id).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		for (String item : items) {
			// Each item must be shown as exact text somewhere in the dialog; the first view that
			// matches is tapped.
			withText(d.getWindow().getDecorView(), item).performClick();
		}
		d.findViewById(R.id.tv_header_right).performClick();
		idle();
	}

	private void pick(int id, String item) {
		view(id).performClick();
		idle();
		// Compares the list's items with `equals`, so they must be the plain strings shown.
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Taps a picture slot and answers the gallery with an image. */
	private void picture(View slot) {
		slot.performClick();
		idle();
		Uri uri = Uri.parse("content://media/external/images/media/1");
		// The gallery's answer points at this content URI, and reading it yields the stub's image
		// bytes.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(server.image("travelapp/img/bg1.png")));
		// Answers the picker request the tap just started, as Android would when the gallery
		// returns.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		idle();
	}

	private static View withText(View v, String text) {
		// Searches depth first and returns the first TextView whose whole text matches, or null
		// when none does.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
