/*
 * Drives the account screens under Robolectric against the in-process server from AppTestBase:
 * registration, login, password change and personal details. Each test builds an activity, types
 * into its fields and clicks, then runs the main looper with idleUntil or idleFor until a toast, a
 * finish or a dialog change shows the outcome, and checks the stored state through call(). Names
 * are made unique so every test can share the one server without clashing.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valradex.kj.activities.ChangePasswordActivity;
import com.valradex.kj.activities.LocationSelActivity;
import com.valradex.kj.activities.LoginActivity;
import com.valradex.kj.activities.PersonalDetailActivity;
import com.valradex.kj.activities.RegistrationActivity;
import com.valradex.kj.data.ValraDexPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {

	/**
	 * Appended after nanoTime so two names made in the same nanosecond still differ.
	 */
	static int names;

	static String uniqueName() {
		return "user" + System.nanoTime() + (names++);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Registers straight through the server with a fixed city pair, then logs in and returns the
	 * part of the login msg before its first dot, used as the user token; a msg of "abc.def" gives
	 * "abc". The split needs "[.]" because a bare "." is a regex matching any character.
	 */
	String register(String name, String password) throws Exception {
		call("register", "username", name, "password", password, "city", "2001", "city2", "200101");
		return call("login", "username", name, "password", password).get("msg").getAsString().split("[.]")[0];
	}

	@Test
	public void registerWithTheFixThenLogsIn() throws Exception {
		placeDevice();
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		String name = uniqueName();
		// With every field empty, the input check comes first, so the toast is the input error.
		activity.findViewById(R.id.commit_registration_btn).performClick();
		assertEquals(app.getString(R.string.input_error), toast());
		type(activity, R.id.username_edit, name);
		type(activity, R.id.password_edit, "secret");
		type(activity, R.id.confirm_password_edit, "other");
		TextView city = (TextView) activity.findViewById(R.id.city_sel_hint_text);
		// Waits for the fix and address from placeDevice to fill the city hint, then idles longer
		// so late callbacks land before the next click.
		idleUntil(() -> "广东省.广州市".equals(city.getText().toString()));
		idleFor(500);
		activity.findViewById(R.id.commit_registration_btn).performClick();
		// The two passwords differ, so the mismatch toast shows.
		assertEquals(app.getString(R.string.confirm_password_error), toast());

		type(activity, R.id.confirm_password_edit, "secret");
		activity.findViewById(R.id.commit_registration_btn).performClick();
		// Success finishes the activity; the login flag and token are then read from preferences,
		// and the token fetches the stored details.
		idleUntil(activity::isFinishing);
		assertTrue(ValraDexPreference.getLoginFlag(app));
		JsonObject info = call("getuserinfo", "userid", ValraDexPreference.getUserToken(app)).getAsJsonObject("msg");
		assertEquals(name, info.get("username").getAsString());
		// The district matches the address placeDevice supplied, showing the geocoded place went
		// out with the registration.
		assertEquals("天河区", info.get("city2name").getAsString());
	}

	@Test
	public void registerAsksForTheCityWithoutAnAddressAndShowsATakenName() throws Exception {
		String taken = uniqueName();
		// Takes the name through the server first, so the screen's later attempt with it must be
		// refused.
		register(taken, "x");
		// a fix that the geocoder finds no address for
		placeDevice(false);
		RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Lets the location lookup finish without an address before anything is typed.
		idleFor(1500);
		type(activity, R.id.username_edit, taken);
		type(activity, R.id.password_edit, "secret");
		type(activity, R.id.confirm_password_edit, "secret");
		activity.findViewById(R.id.commit_registration_btn).performClick();
		// With no address the city is unset, so submit asks for a city instead of sending.
		assertEquals(app.getString(R.string.location_sel_please), toast());

		activity.findViewById(R.id.city_sel_layout).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationSelActivity.class.getName(), pick.getComponent().getClassName());
		// Hands back the picker's result as the picker would, with province and city extras, which
		// the hint joins with a dot.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("province", "浙江省").putExtra("city", "宁波市"));
		assertEquals("浙江省.宁波市", ((TextView) activity.findViewById(R.id.city_sel_hint_text)).getText().toString());
		idleFor(1000);
		activity.findViewById(R.id.commit_registration_btn).performClick();
		// The server's refusal text is shown as given, and the screen stays open.
		idleUntil(() -> ("the user name " + taken + " is taken").equals(toast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logInKeepsTheTokenOrShowsTheReason() throws Exception {
		String name = uniqueName();
		String token = register(name, "pw");
		// Cuts plain http so the login screen's requests arrive only over https; register ran
		// before the cut because call() uses plain http.
		cutPlainHttp();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals(app.getString(R.string.input_error), toast());
		type(activity, R.id.username_edit, name);
		type(activity, R.id.password_edit, "wrong");
		activity.findViewById(R.id.login_btn).performClick();
		// A wrong password shows the server's text and leaves the login flag false.
		idleUntil(() -> "wrong user name or password".equals(toast()));
		assertFalse(ValraDexPreference.getLoginFlag(app));

		type(activity, R.id.password_edit, "pw");
		activity.findViewById(R.id.login_btn).performClick();
		idleUntil(activity::isFinishing);
		assertTrue(ValraDexPreference.getLoginFlag(app));
		// The saved token equals the one register() took from the server's login answer.
		assertEquals(token, ValraDexPreference.getUserToken(app));
	}

	@Test
	public void changePasswordChecksInOrderAndTheNewOneLogsIn() throws Exception {
		String name = uniqueName();
		// Puts the token in preferences directly so the screen acts for a logged-in user.
		ValraDexPreference.setUserToken(app, register(name, "old"));
		ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		// Each click fills one more field, showing the checks run old, new, confirm, then whether
		// new and confirm match.
		activity.findViewById(R.id.change_password_btn).performClick();
		assertEquals(app.getString(R.string.old_password_null), toast());
		type(activity, R.id.old_password_edit, "bad");
		activity.findViewById(R.id.change_password_btn).performClick();
		assertEquals(app.getString(R.string.new_password_null), toast());
		type(activity, R.id.new_password_edit, "new");
		activity.findViewById(R.id.change_password_btn).performClick();
		assertEquals(app.getString(R.string.confirm_password_null), toast());
		type(activity, R.id.confirm_password_edit, "neu");
		activity.findViewById(R.id.change_password_btn).performClick();
		assertEquals(app.getString(R.string.new_confirm_password_equle), toast());

		type(activity, R.id.confirm_password_edit, "new");
		activity.findViewById(R.id.change_password_btn).performClick();
		android.app.ProgressDialog dialog = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The wrong old password passes the local checks and goes to the server; once the dialog
		// closes, the latest toast is still the earlier mismatch one.
		idleUntil(() -> !dialog.isShowing());
		assertEquals(app.getString(R.string.new_confirm_password_equle), toast());

		type(activity, R.id.old_password_edit, "old");
		activity.findViewById(R.id.change_password_btn).performClick();
		idleUntil(() -> app.getString(R.string.change_password_success).equals(toast()));
		// After the change the old password no longer logs in and the new one does.
		assertFalse(call("login", "username", name, "password", "old").get("result").getAsBoolean());
		assertTrue(call("login", "username", name, "password", "new").get("result").getAsBoolean());

		// the server out of reach: the dialog closes and the failure shows
		setServerReachable(false);
		// The fields still hold valid values, so this click sends a request that cannot connect.
		activity.findViewById(R.id.change_password_btn).performClick();
		android.app.Dialog unreached = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		idleUntil(() -> !unreached.isShowing());
		assertEquals(app.getString(R.string.request_error), toast());
	}

	@Test
	public void personalDetailsLoadPickAnAreaAndSave() throws Exception {
		String name = uniqueName();
		ValraDexPreference.setUserToken(app, register(name, "pw"));
		PersonalDetailActivity activity = Robolectric.buildActivity(PersonalDetailActivity.class).setup().get();
		EditText userName = (EditText) activity.findViewById(R.id.user_name_edit);
		// Waits until the loaded details fill the user name, which shows the request has answered.
		idleUntil(() -> name.equals(userName.getText().toString()));
		assertEquals("广州市.天河区", ((TextView) activity.findViewById(R.id.city_sel_text)).getText().toString());

		activity.findViewById(R.id.commit_personal_detail_btn).performClick();
		// Nothing is typed yet, so submit refuses locally with the empty-details toast.
		assertEquals(app.getString(R.string.personal_detail_null), toast());

		activity.findViewById(R.id.area_layout).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// A three-level pick of province, city and district, later read back from the server as
		// cityname and city2name.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("province", "北京市")
				.putExtra("city", "北京市").putExtra("district", "海淀区"));
		// Gives the area lookup time to answer before the fields are filled and saved.
		idleFor(1000);
		type(activity, R.id.nick_name_edit, "Xiao Li");
		type(activity, R.id.age_edit, "31");
		type(activity, R.id.phone_edit, "13912345678");
		activity.findViewById(R.id.commit_personal_detail_btn).performClick();
		idleUntil(() -> app.getString(R.string.commit_success).equals(toast()));
		JsonObject info = call("getuserinfo", "userid", ValraDexPreference.getUserToken(app)).getAsJsonObject("msg");
		assertEquals("Xiao Li", info.get("name").getAsString());
		assertEquals("31", info.get("age").getAsString());
		assertEquals("13912345678", info.get("mobile").getAsString());
		assertEquals("北京市", info.get("cityname").getAsString());
		assertEquals("海淀区", info.get("city2name").getAsString());

		// the server out of reach: the area look-up and the save each close the dialog and tell it
		setServerReachable(false);
		// A second pick while unreachable: the area lookup fails, closes its dialog and shows the
		// request error.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("province", "浙江省")
				.putExtra("city", "宁波市"));
		android.app.Dialog unreached = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		idleUntil(() -> !unreached.isShowing());
		assertEquals(app.getString(R.string.request_error), toast());
		activity.findViewById(R.id.commit_personal_detail_btn).performClick();
		// The save shows the same dialog object again, and it stays open until its request fails
		// with commit_fail.
		assertTrue(unreached.isShowing());
		idleUntil(() -> !unreached.isShowing());
		assertEquals(app.getString(R.string.commit_fail), toast());
	}
}
