/*
 * Exercises the action-bar menu of MainActivity for logged-out and logged-in users. pick opens the
 * menu and taps a row; pickInLatestDialog taps a row of whichever AlertDialog was shown last and
 * reports which activity that started. The logged-in test first seeds a user, a question and a
 * doctor reply on the test server, so that an unread count appears.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.valradex.kj.activities.ChangePasswordActivity;
import com.valradex.kj.activities.LoginActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.PersonalDetailActivity;
import com.valradex.kj.activities.RegistrationActivity;
import com.valradex.kj.data.ValraDexPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainMenuTest extends AppTestBase {

	/**
	 * Set by each test before pick is called; both helpers read it.
	 */
	MainActivity main;

	String pick(int position) {
		main.getActionBar().getCustomView().findViewById(R.id.menu_btn).performClick();
		return pickInLatestDialog(position);
	}

	String pickInLatestDialog(int position) {
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		android.content.Intent next = shadowOf(main).getNextStartedActivity();
		// Null when the entry started no activity, as with an entry that switches page or opens
		// another dialog.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void loggedOutMenuOffersLogInAndRegister() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), pick(0));
		// The logged-out menu has exactly two rows.
		assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter().getCount());
		assertEquals(RegistrationActivity.class.getName(), pick(1));
	}

	@Test
	public void loggedInMenuEntriesAndUnreadCount() throws Exception {
		String user = call("createuserdata").get("msg").getAsString();
		String question = call("postquestion", "userid", user, "type", "26", "typechild", "2602", "question", "pressure")
				.get("msg").getAsString();
		call("doctor_reply", "doctorid", "503", "questionid", question, "msg", "measure it twice a day");
		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, user);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The consultations page title gains the unread count, here (1), once the reply is
		// fetched.
		idleUntil(() -> pager.getAdapter().getPageTitle(2).toString().endsWith("(1)"));

		assertEquals(MyBrowserActivity.class.getName(), pick(0));
		// This entry starts nothing but switches the pager to page 2.
		assertEquals(null, pick(1));
		assertEquals(2, pager.getCurrentItem());
		assertEquals(ChangePasswordActivity.class.getName(), pick(2));
		assertEquals(PersonalDetailActivity.class.getName(), pick(4));

		// This entry opens a second dialog whose rows arrive from the server; it is ready once it
		// has 3 rows.
		assertEquals(null, pick(3));
		idleUntil(() -> ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter().getCount() == 3);
		ListView news = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		news.performItemClick(news.getAdapter().getView(1, null, news), 1, 1);
		android.content.Intent page = shadowOf(main).getNextStartedActivity();
		assertTrue(page.getStringExtra("html5_url").endsWith("/MobileWeb_APP/view_appnews/qtypelist.php?qtypeid=2&appid=3"));

		// The entry at index 5 logs out: the flag is cleared, the token emptied and the page title
		// is back to plain text without a count.
		pick(5);
		assertFalse(ValraDexPreference.getLoginFlag(app));
		assertEquals("", ValraDexPreference.getUserToken(app));
		assertEquals(app.getString(R.string.my_consultations), pager.getAdapter().getPageTitle(2).toString());
	}
}
