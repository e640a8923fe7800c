package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.valradex.kj.activities.CalendarActivity;
import com.valradex.kj.activities.ChatActivity;
import com.valradex.kj.activities.LoginActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.OrderActivity;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.DoctorInfo;
import com.valradex.kj.model.UserChatListItem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTestBase {

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns true when the app handled the link itself; false means the WebView was left to load
	 * the address.
	 */
	static boolean openLink(MyBrowserActivity browser, String url) {
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** The page at that address, fetched as the browser would. */
	static String fetch(String url) throws Exception {
		// Reads the whole body as UTF-8 with java.net.URL; try-with-resources closes the stream
		// even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Fills the form, commits it and waits for the screen to finish with the success toast; it
	 * returns the millisecond day string so callers can match it against the stored booking.
	 */
	String fillAndCommit(OrderActivity order) throws Exception {
		String day = fill(order);
		order.findViewById(R.id.order_commit_btn).performClick();
		idleUntil(order::isFinishing);
		assertEquals(app.getString(R.string.order_success), toast());
		return day;
	}

	/**
	 * Types name and age, picks the third day in the calendar, and types phone and note. It
	 * returns the "order_time_in_millis" extra, the value the server is expected to store as
	 * bookingday.
	 */
	String fill(OrderActivity order) throws Exception {
		AccountTest.type(order, R.id.user_name_edit, "Wang Wei");
		AccountTest.type(order, R.id.user_age_edit, "40");
		order.findViewById(R.id.user_date_layout).performClick();
		Intent pick = shadowOf(order).getNextStartedActivity();
		assertEquals(CalendarActivity.class.getName(), pick.getComponent().getClassName());
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, pick).setup().get();
		ListView days = (ListView) calendar.findViewById(R.id.day_list);
		// The calendar lists 100 selectable days.
		assertEquals(100, days.getAdapter().getCount());
		days.performItemClick(null, 2, 2);
		Intent day = shadowOf(calendar).getResultIntent();
		shadowOf(order).receiveResult(pick, Activity.RESULT_OK, day);
		// The date line must show the picked day's "order_day" text once the result has been
		// delivered.
		assertEquals(day.getStringExtra("order_day"), ((TextView) order.findViewById(R.id.user_date_text)).getText().toString());
		AccountTest.type(order, R.id.user_tel_edit, "13812345678");
		AccountTest.type(order, R.id.user_momo_edit, "morning please");
		return day.getStringExtra("order_time_in_millis");
	}

	@Test
	public void bookingFromTheHospitalListPage() throws Exception {
		// For this stored address, the test expects citycode 2001 in the list URL checked below.
		ValraDexPreference.setUserAddr(app, "113.32,23.13,385号,天河路,天河区,广州市,广东省");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.top_menu_order_btn).performClick();
		// The list page opens asynchronously; peek leaves the intent in place for the
		// getNextStartedActivity call after it.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertTrue(list.getStringExtra("html5_url").startsWith("https://"));
		assertTrue(list.getStringExtra("html5_url").contains("hospitallist.php?appid=3&citycode=2001&"));

		// The page is fetched for real, and the first booking link with a numeric hospital id is
		// taken from it.
		Matcher link = Pattern.compile("app://webview/booking/[0-9]+/").matcher(fetch(list.getStringExtra("html5_url")));
		assertTrue(link.find());
		MyBrowserActivity browser = Robolectric.buildActivity(MyBrowserActivity.class, list).setup().get();
		assertTrue(openLink(browser, link.group()));
		// When logged out, a booking link opens the login screen instead of the order form.
		assertEquals(LoginActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

		// createuserdata returns the new user's id in "msg", which then serves as the login token.
		String user = call("createuserdata").get("msg").getAsString();
		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, user);
		openLink(browser, link.group());
		idleUntil(browser::isFinishing);
		Intent orderIntent = shadowOf(browser).getNextStartedActivity();
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, orderIntent).setup().get();
		assertEquals("广州市第一人民医院", ((TextView) order.findViewById(R.id.hospital_name_text)).getText().toString());

		// The form checks name, then age, then date, and each empty field stops the commit with
		// its own toast; "x" and "1" are enough to pass the first two checks.
		order.findViewById(R.id.order_commit_btn).performClick();
		assertEquals(app.getString(R.string.user_name_input_error), toast());
		AccountTest.type(order, R.id.user_name_edit, "x");
		order.findViewById(R.id.order_commit_btn).performClick();
		assertEquals(app.getString(R.string.user_age_input_error), toast());
		AccountTest.type(order, R.id.user_age_edit, "1");
		order.findViewById(R.id.order_commit_btn).performClick();
		assertEquals(app.getString(R.string.user_date_input_error), toast());
		// The clean button empties the typed fields, so the full fill below starts from blank.
		order.findViewById(R.id.clean_btn).performClick();
		assertEquals("", ((TextView) order.findViewById(R.id.user_name_edit)).getText().toString());
		assertEquals("", ((TextView) order.findViewById(R.id.user_age_edit)).getText().toString());

		String day = fillAndCommit(order);
		Intent detail = shadowOf(order).getNextStartedActivity();
		String url = detail.getStringExtra("html5_url");
		assertTrue(url.contains("bookingdetail.php?"));
		// The booking id is everything after "bookingid=" (10 characters), which requires it to be
		// the last parameter; for "...bookingid=7" this parses 7.
		Map<String, String> booking = server.booking(Integer.parseInt(url.substring(url.indexOf("bookingid=") + 10)));
		assertEquals("301", booking.get("hospitalid"));
		// The stored booking must carry the logged-in user, the picked day in milliseconds and the
		// typed name.
		assertEquals(user, booking.get("userid"));
		assertEquals(day, booking.get("bookingday"));
		assertEquals("Wang Wei", booking.get("truename"));
	}

	@Test
	public void bookingStaysPutWhereTheServerKnowsNoCityOrHospital() throws Exception {
		ValraDexPreference.setUserAddr(app, "121.47,31.23,1号,南京路,黄浦区,上海市,上海市");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.top_menu_order_btn).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		idleUntil(() -> !loading.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, call("createuserdata").get("msg").getAsString());
		MyBrowserActivity browser = Robolectric.buildActivity(MyBrowserActivity.class,
				new Intent(app, MyBrowserActivity.class).putExtra("html5_url", "http://app.clinic-service.example/a.php"))
				.setup().get();
		openLink(browser, "app://webview/booking/399/");
		Dialog looking = ShadowDialog.getLatestDialog();
		idleUntil(() -> !looking.isShowing());
		assertFalse(browser.isFinishing());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void bookingAndChatLinksTellWhenTheServerIsOutOfReach() throws Exception {
		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, call("createuserdata").get("msg").getAsString());
		MyBrowserActivity browser = Robolectric.buildActivity(MyBrowserActivity.class,
				new Intent(app, MyBrowserActivity.class).putExtra("html5_url", "http://app.clinic-service.example/a.php"))
				.setup().get();
		DoctorInfo doctor = new DoctorInfo();
		doctor.setHid(302);
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
				new Intent(app, OrderActivity.class).putExtra("doctorInfo", doctor)).setup().get();
		fill(order);
		setServerReachable(false);

		openLink(browser, "app://webview/booking/301/");
		Dialog booking = ShadowDialog.getLatestDialog();
		idleUntil(() -> !booking.isShowing());
		assertEquals(app.getString(R.string.request_error), toast());
		// Clearing the toasts keeps the next assertion from passing on the error left by the
		// previous request.
		ShadowToast.reset();
		openLink(browser, "app://message/chat/1");
		Dialog chat = ShadowDialog.getLatestDialog();
		idleUntil(() -> !chat.isShowing());
		assertEquals(app.getString(R.string.request_error), toast());
		assertNull(shadowOf(browser).getNextStartedActivity());

		ShadowToast.reset();
		order.findViewById(R.id.order_commit_btn).performClick();
		Dialog sending = ShadowDialog.getLatestDialog();
		idleUntil(() -> !sending.isShowing());
		assertEquals(app.getString(R.string.request_error), toast());
		// A failed commit keeps the order screen open with its typed data.
		assertFalse(order.isFinishing());
	}

	@Test
	public void bookingFromADoctorsDetailsUsesTheDoctorsHospital() throws Exception {
		ValraDexPreference.setUserToken(app, call("createuserdata").get("msg").getAsString());
		DoctorInfo doctor = new DoctorInfo();
		doctor.setHid(302);
		doctor.setHname("深圳市人民医院");
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class,
				new Intent(app, OrderActivity.class).putExtra("doctorInfo", doctor)).setup().get();
		assertEquals("深圳市人民医院", ((TextView) order.findViewById(R.id.hospital_name_text)).getText().toString());
		fillAndCommit(order);
		String url = shadowOf(order).getNextStartedActivity().getStringExtra("html5_url");
		assertEquals("302", server.booking(Integer.parseInt(url.substring(url.indexOf("bookingid=") + 10))).get("hospitalid"));
	}

	@Test
	public void browserOpensChatLinksLoadsOtherLinksAndGoesBack() throws Exception {
		String user = call("createuserdata").get("msg").getAsString();
		// The question is posted and answered directly on the server; the reply returns the chat
		// id that the chat link carries.
		String question = call("postquestion", "userid", user, "type", "13", "typechild", "1301", "question", "rash")
				.get("msg").getAsString();
		String chat = call("doctor_reply", "doctorid", "502", "questionid", question, "msg", "cream").get("msg").getAsString();
		ValraDexPreference.setUserToken(app, user);
		MyBrowserActivity browser = Robolectric.buildActivity(MyBrowserActivity.class,
				new Intent(app, MyBrowserActivity.class).putExtra("html5_url", "http://app.clinic-service.example/a.php"))
				.setup().get();
		openLink(browser, "app://message/chat/" + chat);
		idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent open = shadowOf(browser).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// The chat screen receives a UserChatListItem whose chat id matches the one in the link.
		assertEquals(Integer.parseInt(chat), ((UserChatListItem) open.getSerializableExtra("user_chat_list_item")).getChatid());

		// the host's WebView records each loaded page in its history
		WebView webView = (WebView) browser.findViewById(R.id.webview);
		// Pages are pushed into the shadow's history so that the back button has an entry to
		// return to.
		shadowOf(webView).pushEntryToHistory("http://app.clinic-service.example/a.php");
		// Ordinary http links are not intercepted, so the WebView's address becomes the new page.
		openLink(browser, "http://app.clinic-service.example/b.php");
		shadowOf(webView).pushEntryToHistory(webView.getUrl());
		assertEquals("http://app.clinic-service.example/b.php", webView.getUrl());
		// With a page behind it in the history, back steps one page back instead of closing.
		browser.getActionBar().getCustomView().findViewById(R.id.back_btn).performClick();
		assertEquals("http://app.clinic-service.example/a.php", webView.getUrl());

		// From the hospital list page, back closes the browser even though a page lies behind it
		// in the history.
		openLink(browser, "http://app.clinic-service.example/MobileWeb_APP/view_hospital/hospitallist.php");
		shadowOf(webView).pushEntryToHistory(webView.getUrl());
		browser.getActionBar().getCustomView().findViewById(R.id.back_btn).performClick();
		assertTrue(browser.isFinishing());
	}
}
