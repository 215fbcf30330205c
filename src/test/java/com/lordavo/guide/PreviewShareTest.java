/*
 * Robolectric tests of the activity preview page, reached from the calendar, and of what its
 * WebView links trigger: shares to QQ, WeChat and Weibo, link dialogs, and writing the event to
 * the phone's calendar through CalUtils. start seeds one activity on the StubServer and opens the
 * calendar; open then brings up the preview and stores its WebView and WebViewClient. Tests
 * simulate link taps by calling shouldOverrideUrlLoading directly and watch the server record's
 * fields, toasts, started intents and the last loaded URL. The share helpers' singletons are
 * cleared before each test and the SDKs' share switches reset after it, so no test's outcome leaks
 * into the next.
 */
package com.lordavo.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavo.guide.dialog.PreviewWebDialog;
import com.lordavo.guide.fragment.CalendarEventsFragment;
import com.lordavo.guide.fragment.CreateEventFragment;
import com.lordavo.guide.fragment.PreviewWebFragment;
import com.lordavo.guide.main.LordavoGuideMainActivity;
import com.lordavo.guide.share.QQHelper;
import com.lordavo.guide.share.WechatHelper;
import com.lordavo.guide.share.WeiboHelper;
import com.lordavo.guide.stub.StubServer;
import com.lordavo.guide.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The activity page, sharing it to QQ, WeChat and Weibo, its links, the phone's calendar. */
@RunWith(RobolectricTestRunner.class)
public class PreviewShareTest {

	/**
	 * Started once for the class; each start registers a new member, so each test sees only its
	 * own activity.
	 */
	static StubServer server;
	/**
	 * start sets main and act, and open sets web and client, so open must follow start.
	 */
	LordavoGuideMainActivity main;
	StubServer.Activity act;
	WebView web;
	WebViewClient client;

	@BeforeClass
	public static void backend() throws Exception {
		server = TestSupport.startServer();
	}

	/** The share helpers live as long as the process; each test starts as a fresh process. */
	@Before
	public void freshProcess() throws Exception {
		// Sets each helper's private static field named instance to null through reflection, so
		// the next share builds a new helper.
		for (Class<?> c : Arrays.asList(QQHelper.class, WechatHelper.class, WeiboHelper.class)) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	@After
	public void resetStandIns() {
		// The switches default to failure; a test turns one on just before the share it expects to
		// succeed.
		Tencent.setShareSucceeds(false);
		WXAPIFactory.setShareSucceeds(false);
		WeiboShareSDK.setShareSucceeds(false);
	}

	/** A signed-in guide whose calendar holds one activity (today to the day after tomorrow, a picture, the given fields). */
	void start(boolean published, String... fields) throws Exception {
		StubServer.Member guide = server.addMember(TestSupport.newMobile(), Crypto.encrypt("abc12345"));
		Calendar c = Calendar.getInstance();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String from = f.format(c.getTime());
		// The end date is two days after today, so the activity spans three calendar days.
		c.add(Calendar.DAY_OF_MONTH, 2);
		act = server.addActivity(guide.id, "Lake walk", from, f.format(c.getTime()), published);
		act.f.put("image1", "travelapp/img/bg1.png");
		// Extra fields come as key/value pairs; an odd count makes fields[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2)
			act.f.put(fields[i], fields[i + 1]);
		// Set before starting so the activity shows the calendar, whose list must hold exactly the
		// one activity.
		Preferences.setHasCreatedActivity(RuntimeEnvironment.getApplication(), true);
		main = TestSupport.startSignedIn(guide);
		final ListView list = (ListView) main.findViewById(R.id.lv_calendar_events);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		});
	}

	/** Opens the preview as the calendar does: a tap on a published activity, the calendar's bundle for a draft. */
	PreviewWebFragment open() throws Exception {
		// The route depends on the server record's action field: published opens by a row tap,
		// anything else goes through startPreviewFragment.
		if ("published".equals(act.f.get("action"))) {
			ListView list = (ListView) main.findViewById(R.id.lv_calendar_events);
			shadowOf(list).performItemClick(0);
		} else {
			// For a draft, the first object of the calendar fragment's private alActivities list
			// is read through reflection and passed in the same bundle key the calendar uses.
			Field f = CalendarEventsFragment.class.getDeclaredField("alActivities");
			f.setAccessible(true);
			Bundle b = new Bundle();
			b.putSerializable("bundle_create_activity_object", (Serializable) ((List<?>) f.get(current())).get(0));
			main.startPreviewFragment(b);
		}
		// Ready once the preview fragment is on top and its WebView has loaded some URL.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof PreviewWebFragment && loaded() != null;
			}
		});
		web = (WebView) main.findViewById(R.id.webview_preview);
		// The client is taken from the WebView's shadow so tests can feed it links as if tapped.
		client = shadowOf(web).getWebViewClient();
		return (PreviewWebFragment) current();
	}

	Object current() {
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	String loaded() {
		WebView w = (WebView) main.findViewById(R.id.webview_preview);
		// Null while no preview WebView is in the layout.
		return w == null ? null : shadowOf(w).getLastLoadedUrl();
	}

	/** Runs the main looper, the clock moving on, until the condition holds (the preview loads after 400 ms). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The 20 s limit is wall-clock time; each round advances the looper clock 100 ms so
		// delayed posts run, and sleeps briefly so background requests to the server can finish.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	void waitForShared(final String media) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the server record, where the app's share report sets is_shared_<media> to
				// the string "true".
				return "true".equals(act.f.get("is_shared_" + media));
			}
		});
	}

	/** What the WebView shows for a link: the stub's page, fetched as the WebView would (through the proxy). */
	static String page(String url) throws Exception {
		// The \A delimiter makes Scanner read the whole stream as one token, giving the full page
		// body.
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}

	String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** WeChat answers by starting WXEntryActivity while the app waits behind it; the app then resumes. */
	void wechatReplies() throws Exception {
		Intent reply;
		do {
			// Skips started intents until the WXEntryActivity one; running out of intents fails
			// the assertion.
			reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(reply != null);
		} while (reply.getComponent() == null || !reply.getComponent().getClassName().equals(WXEntryActivity.class.getName()));
		// main is paused before the entry activity runs and resumed after it finishes, as the real
		// hand-off would happen.
		new Instrumentation().callActivityOnPause(main);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		assertTrue(entry.isFinishing());
		new Instrumentation().callActivityOnResume(main);
	}

	@Test
	public void publishedActivityOpensFromTheCalendarOnItsPage() throws Exception {
		start(true);
		PreviewWebFragment preview = open();
		// A published activity loads its page with preview=1.
		assertEquals(Configure.getIPOSCSLDomain() + "activity/" + act.id + "?preview=1", loaded());
		String html = page(loaded());
		// The page must carry the title and the three share links the client intercepts.
		assertTrue(html.contains("Lake walk") && html.contains("qq://share") && html.contains("wechat://share")
				&& html.contains("weibo://share"));
		assertEquals(text(R.string.my_activities),
				((TextView) preview.getView().findViewById(R.id.tv_lordavo_guide_main_subheader)).getText().toString());
		// The edit control shows for a published activity and leads to the editor.
		View edit = main.findViewById(R.id.tv_preview_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		edit.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof CreateEventFragment;
			}
		});
	}

	@Test
	public void sharingToQqWechatAndWeiboIsReportedAndThePageShowsIt() throws Exception {
		start(true);
		open();
		Tencent.setShareSucceeds(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "qq://share"));
		waitForShared("qq");
		waitForToast(text(R.string.qq_share_success));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After a reported share the page reloads with share=1 appended to its preview
				// query.
				return loaded().endsWith("?preview=1&share=1");
			}
		});
		// The reloaded page lists the media the server has recorded as shared.
		assertTrue(page(loaded()).contains("Shared to: qq</p>"));

		WXAPIFactory.setShareSucceeds(true);
		client.shouldOverrideUrlLoading(web, "wechat://share");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The WeChat share starts an activity; waitFor keeps polling until one is queued.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		wechatReplies();
		waitForShared("wechat");

		WeiboShareSDK.setShareSucceeds(true);
		client.shouldOverrideUrlLoading(web, "weibo://share");
		waitForShared("weibo");
		// The shares add up: all three media appear on the page.
		assertTrue(page(loaded()).contains("Shared to: qq wechat weibo</p>"));
	}

	@Test
	public void withoutTheAppsEachShareShowsItsFailureAndNothingIsReported() throws Exception {
		start(true);
		open();
		// With every share switch off, each medium shows its own failure toast; Weibo's failure
		// text is "fail".
		client.shouldOverrideUrlLoading(web, "qq://share");
		waitForToast(text(R.string.qq_share_failure));
		client.shouldOverrideUrlLoading(web, "wechat://share");
		waitForToast(text(R.string.wechat_share_failure));
		client.shouldOverrideUrlLoading(web, "weibo://share");
		waitForToast("fail");
		// The clock advances a further second so that any late report would already have reached
		// the server.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		for (String media : Arrays.asList("qq", "wechat", "weibo"))
			assertEquals("false", act.f.get("is_shared_" + media));
		// With no reported share, the page is never reloaded with share=1.
		assertFalse(loaded().contains("share=1"));
	}

	@Test
	public void linkToAnotherPageOfTheAppOpensInTheDialog() throws Exception {
		start(true);
		open();
		String link = Configure.getIPOSCSLDomain() + "travelapp/web/risk";
		// A link to another app page on the domain is taken over and shown in a PreviewWebDialog.
		assertTrue(client.shouldOverrideUrlLoading(web, link));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof PreviewWebDialog && d.isShowing());
		String shown = shadowOf((WebView) d.findViewById(R.id.webview_preview)).getLastLoadedUrl();
		assertEquals(link, shown);
		assertTrue(page(shown).contains("Warm reminder"));
	}

	@Test
	public void firstShareOfADraftWritesItToThePhonesCalendar() throws Exception {
		start(false);
		open();
		// a phone with no calendar app to edit the event: the app writes it into the calendar provider itself
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowContentResolver cr = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		RoboCursor calendars = new RoboCursor();
		calendars.setColumnNames(Arrays.asList(CalUtils.CALENDAR_PROJECTION));
		// One calendar row, with id "1" first; values follow CalUtils.CALENDAR_PROJECTION's column
		// order.
		calendars.setResults(new Object[][] { { "1", "guide", "Guide", "guide" } });
		cr.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);

		Tencent.setShareSucceeds(true);
		client.shouldOverrideUrlLoading(web, "qq://share");
		waitForShared("qq");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded().endsWith("&share=1");
			}
		});
		// The first share publishes the draft on the server.
		assertEquals("published", act.f.get("action"));
		assertEquals(1, cr.getInsertStatements().size());
		assertEquals(CalendarContract.Events.CONTENT_URI, cr.getInsertStatements().get(0).getUri());
		ContentValues v = cr.getInsertStatements().get(0).getContentValues();
		assertEquals("Lake walk", v.getAsString(CalendarContract.Events.TITLE));
		// The insert holds milliseconds; dividing by 1000 compares seconds, from 08:00 today to
		// 23:59 two days later.
		assertEquals(at(0, 8, 0), v.getAsLong(CalendarContract.Events.DTSTART) / 1000);
		assertEquals(at(2, 23, 59), v.getAsLong(CalendarContract.Events.DTEND) / 1000);
		// The event goes into the calendar whose id came from the cursor row.
		assertEquals(1L, (long) v.getAsLong(CalendarContract.Events.CALENDAR_ID));
	}

	@Test
	public void calendarUtilitiesKeepToTheGivenCalendarAndEvent() {
		ShadowContentResolver cr = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		RoboCursor events = new RoboCursor();
		events.setColumnNames(Arrays.asList(CalUtils.EVENT_PROJECTION));
		// a recurring event has no end time
		events.setResults(new Object[][] { { 7L, "Lake walk", 1700000000000L, null, null },
				{ 8L, "Event testing", 1700000000000L, 1700003600000L, "x" } });
		// Served for any query on the Events URI; the query's selection arguments are recorded on
		// the cursor.
		cr.setCursor(CalendarContract.Events.CONTENT_URI, events);
		List<String> l = CalUtils.getAllEvents(RuntimeEnvironment.getApplication(), 3);
		// The only selection argument is the calendar id passed in, as a string.
		assertEquals(Arrays.asList("3"), Arrays.asList(events.selectionArgs));
		assertEquals(Arrays.asList("7", "Lake walk"), l.subList(0, 2));
		// Events are flattened into one list of strings; index 3 is the first event's end, and a
		// null end comes out as "NONE".
		assertEquals("NONE", l.get(3));

		CalUtils.deleteEvent(RuntimeEnvironment.getApplication(), 7);
		// Deleting id 7 must remove exactly that event's URI.
		assertEquals(Arrays.asList(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 7)),
				cr.getDeletedUris());
	}

	/** The second, local time, of a day counted from today. */
	static long at(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// For example, at(2, 23, 59) is the day after tomorrow at 23:59:00; milliseconds are not
		// cleared, but the division by 1000 drops them.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void oneLinkDialogAtATimeWhileThePreviewAndOtherSitesLoadInPlace() throws Exception {
		start(true);
		open();
		String risk = Configure.getIPOSCSLDomain() + "travelapp/web/risk";
		client.shouldOverrideUrlLoading(web, risk);
		Dialog d = ShadowDialog.getLatestDialog();
		// While the dialog is showing, another app link is still taken over but opens no second
		// dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, Configure.getIPOSCSLDomain() + "travelapp/api/guide/t_and_c_register.is"));
		assertSame(d, ShadowDialog.getLatestDialog());
		// The dialog's header-left view closes it, after which a link opens a new dialog.
		d.findViewById(R.id.iv_header_left).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertTrue(client.shouldOverrideUrlLoading(web, risk));
		assertNotSame(d, ShadowDialog.getLatestDialog());
		// The preview's own URL and sites off the app domain both return false and load in place.
		assertFalse(client.shouldOverrideUrlLoading(web, loaded()));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/"));
	}

	@Test
	public void withACalendarAppTheFirstShareOfADraftOpensItsEditorAndThePageWaitsForTheReturn() throws Exception {
		// A half-day draft: the calendar entry runs 08:00 to 23:59 on its start day only.
		start(false, "is_half_day_activity", "true");
		PreviewWebFragment preview = open();
		assertEquals(text(R.string.preview_activity),
				((TextView) preview.getView().findViewById(R.id.tv_lordavo_guide_main_subheader)).getText().toString());
		// A draft's preview shows the preview subheader and hides the edit control.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_preview_edit).getVisibility());
		Tencent.setShareSucceeds(true);
		client.shouldOverrideUrlLoading(web, "qq://share");
		waitForShared("qq");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(main).peekNextStartedActivity() != null;
			}
		});
		Intent edit = shadowOf(main).getNextStartedActivity();
		// With a calendar app present, the first share of the draft opens an ACTION_EDIT intent
		// carrying the title and times in milliseconds.
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("Lake walk", edit.getStringExtra("title"));
		assertEquals(at(0, 8, 0), edit.getLongExtra("beginTime", 0) / 1000);
		assertEquals(at(0, 23, 59), edit.getLongExtra("endTime", 0) / 1000);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// The page stays unreloaded while the calendar app is in front.
		assertFalse(loaded().contains("share=1"));
		new Instrumentation().callActivityOnPause(main);
		// The pause and resume stand for coming back from the calendar app; only then does the
		// page reload with share=1.
		new Instrumentation().callActivityOnResume(main);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded().endsWith("&share=1");
			}
		});
		// now published: the next share opens no editor
		WeiboShareSDK.setShareSucceeds(true);
		client.shouldOverrideUrlLoading(web, "weibo://share");
		waitForShared("weibo");
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// The activity is now published, so the Weibo share starts no calendar editor.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
