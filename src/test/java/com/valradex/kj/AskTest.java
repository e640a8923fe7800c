/*
 * Robolectric tests drive the question-asking screens against the test server, which the base
 * class's call helper reaches by API name and key/value pairs. Each test builds an activity from
 * an Intent that carries the chosen doctor or office, types into its fields and clicks send. It
 * then checks the validation toasts in the order the screen tests its fields, and after that
 * either the toast the server sent back, the next screen started, or the question stored in the
 * user's chat list. The location and office pickers are built from the intents the activity
 * starts, and their result intents are handed back with receiveResult, so each pick must be
 * delivered before the next send is checked.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valradex.kj.activities.ChatFirstActivity;
import com.valradex.kj.activities.HotlineConsultationActivity;
import com.valradex.kj.activities.LocationSelActivity;
import com.valradex.kj.activities.OfficeSelActivity;
import com.valradex.kj.activities.OnlineConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationToDoctorActivity;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.HotDoctor;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.ParentOffice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AskTest extends AppTestBase {

	/**
	 * Reads whatever toast was shown last by any code in the test, so an assertion placed right
	 * after a click sees the message that click produced.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Resolves expected messages from the app's resources, so the assertions follow the resource
	 * text rather than a copy of it.
	 */
	String string(int id) {
		return app.getString(id);
	}

	/**
	 * Builds the row view from the adapter and passes the position as both position and id, the
	 * way a real tap on that row reaches the list's item-click listener.
	 */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Element 0 of the returned "msg" array is read by the tests as the question the user just
	 * sent.
	 */
	JsonObject questionsOf(String user) throws Exception {
		return call("userchatlist", "userid", user);
	}

	/**
	 * A hot doctor passed as a Serializable extra fills the office line; with no login beforehand,
	 * a successful send must leave the login flag set and the question stored under the new user
	 * token.
	 */
	@Test
	public void askHotDoctorCreatesTheUserAndPostsToThatDoctor() throws Exception {
		HotDoctor doctor = new HotDoctor();
		doctor.setId("502");
		doctor.setName("李芳");
		doctor.setKeshi("痤疮");
		Intent intent = new Intent(app, OnlineConsultationToDoctorActivity.class).putExtra("hot_doctor", doctor);
		OnlineConsultationToDoctorActivity activity = Robolectric.buildActivity(OnlineConsultationToDoctorActivity.class,
				intent).setup().get();
		assertEquals("痤疮", ((TextView) activity.findViewById(R.id.offices_sel)).getText().toString());

		activity.findViewById(R.id.send_question_btn).performClick();
		// The empty-question check runs before any request, so the toast can be read with no
		// waiting.
		assertEquals(string(R.string.input_question_please), toast());

		((EditText) activity.findViewById(R.id.question_edit)).setText("spots on my face");
		activity.findViewById(R.id.send_question_btn).performClick();
		// The send completes asynchronously; the preferences are read only once the screen has
		// finished.
		idleUntil(activity::isFinishing);
		assertTrue(ValraDexPreference.getLoginFlag(app));
		String user = ValraDexPreference.getUserToken(app);
		JsonObject held = questionsOf(user).getAsJsonArray("msg").get(0).getAsJsonObject();
		assertTrue(held.get("lastmsg").getAsString().contains("spots on my face"));
	}

	/**
	 * The server answers this doctor id with an error text, and the screen shows that text as it
	 * is instead of finishing.
	 */
	@Test
	public void askHotDoctorShowsTheServersReasonAndStays() throws Exception {
		HotDoctor doctor = new HotDoctor();
		doctor.setId("999");
		Intent intent = new Intent(app, OnlineConsultationToDoctorActivity.class).putExtra("hot_doctor", doctor);
		OnlineConsultationToDoctorActivity activity = Robolectric.buildActivity(OnlineConsultationToDoctorActivity.class,
				intent).setup().get();
		((EditText) activity.findViewById(R.id.question_edit)).setText("hello");
		activity.findViewById(R.id.send_question_btn).performClick();
		idleUntil(() -> "unknown doctor".equals(toast()));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void askOnlineWithTheFixSendsTheQuestionAndOpensTheFirstChat() throws Exception {
		// With a device position placed, the action bar's location text is filled asynchronously,
		// which is why the test waits for it before sending.
		placeDevice();
		// Position 0 selects the first child of the deserialised parent office, and the office
		// line joins the parent and child names with a hyphen.
		Intent intent = new Intent(app, OnlineConsultationActivity.class)
				.putExtra("parent_office", new com.google.gson.Gson().fromJson(OfficeQaTest.GYNAECOLOGY, ParentOffice.class))
				.putExtra("position", 0);
		OnlineConsultationActivity activity = Robolectric.buildActivity(OnlineConsultationActivity.class, intent)
				.setup().get();
		TextView location = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.location_text);
		idleUntil(() -> "广东省.广州市".equals(location.getText().toString()));
		assertEquals("妇科-妇科炎症", ((TextView) activity.findViewById(R.id.offices_sel)).getText().toString());

		((EditText) activity.findViewById(R.id.question_edit)).setText("itching for a week");
		activity.findViewById(R.id.send_question_btn).performClick();
		idleUntil(activity::isFinishing);
		// The chat screen is expected to receive both the typed text and the server's NewQuestion,
		// whose msg is not null.
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatFirstActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("itching for a week", chat.getStringExtra("question_text"));
		assertNotNull(((NewQuestion) chat.getSerializableExtra("new_question")).getMsg());
		JsonObject held = questionsOf(ValraDexPreference.getUserToken(app)).getAsJsonArray("msg").get(0).getAsJsonObject();
		assertTrue(held.get("lastmsg").getAsString().contains("itching for a week"));
	}

	@Test
	public void askOnlineChecksLocationOfficeAndTextInOrderWithThePickers() throws Exception {
		// The office tree is stored in the preferences beforehand, so the office picker has rows
		// to show.
		ValraDexPreference.setOfficesData(app, call("getallqtypebyappid").toString());
		// No extras are given, so location, office and text are all missing, and each send below
		// reports only the first gap that remains.
		OnlineConsultationActivity activity = Robolectric.buildActivity(OnlineConsultationActivity.class).setup().get();
		activity.findViewById(R.id.send_question_btn).performClick();
		assertEquals(string(R.string.location_sel_please), toast());

		activity.getActionBar().getCustomView().findViewById(R.id.location_text).performClick();
		Intent pickPlace = shadowOf(activity).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(LocationSelActivity.class, pickPlace).setup().get();
		ListView places = (ListView) picker.findViewById(R.id.location_list);
		// The three taps step through province, city and district: row 0, row 0, then row 1 yields
		// the province and district asserted below, and the third tap finishes the picker.
		click(places, 0);
		click(places, 0);
		click(places, 1);
		assertTrue(picker.isFinishing());
		Intent place = shadowOf(picker).getResultIntent();
		assertEquals("广东省", place.getStringExtra("province"));
		assertEquals("越秀区", place.getStringExtra("district"));
		// The place goes back with the request intent the activity started, so onActivityResult
		// sees the same request it issued.
		shadowOf(activity).receiveResult(pickPlace, Activity.RESULT_OK, place);
		activity.findViewById(R.id.send_question_btn).performClick();
		assertEquals(string(R.string.office_sel_please), toast());

		activity.findViewById(R.id.offices_sel).performClick();
		Intent pickOffice = shadowOf(activity).getNextStartedActivity();
		Activity officePicker = Robolectric.buildActivity(OfficeSelActivity.class, pickOffice).setup().get();
		// Parent row 2 then child row 1 give the office line asserted below.
		click((ListView) officePicker.findViewById(R.id.office_tree_parent), 2);
		click((ListView) officePicker.findViewById(R.id.office_tree_child), 1);
		shadowOf(activity).receiveResult(pickOffice, Activity.RESULT_OK, shadowOf(officePicker).getResultIntent());
		assertEquals("产科-产后护理", ((TextView) activity.findViewById(R.id.offices_sel)).getText().toString());
		activity.findViewById(R.id.send_question_btn).performClick();
		assertEquals(string(R.string.input_question_please), toast());

		// a stale login: the server does not know the user, and its reason is shown
		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, "999");
		((EditText) activity.findViewById(R.id.question_edit)).setText("after birth");
		activity.findViewById(R.id.send_question_btn).performClick();
		idleUntil(() -> "unknown user".equals(toast()));
		// The screen stays open after the server's refusal, so the question is not lost.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void hotlineSendsACodeCountsDownAndPostsTheCallBack() throws Exception {
		placeDevice();
		HotlineConsultationActivity activity = Robolectric.buildActivity(HotlineConsultationActivity.class).setup().get();
		EditText phone = (EditText) activity.findViewById(R.id.phone_edit);
		// A five-digit number is refused before any request; the eleven-digit one below is
		// accepted.
		phone.setText("12345");
		activity.findViewById(R.id.get_confirmation_code_btn).performClick();
		assertEquals(string(R.string.input_phone_num_please), toast());

		phone.setText("13812345678");
		activity.findViewById(R.id.get_confirmation_code_btn).performClick();
		idleUntil(() -> string(R.string.auth_code_success).equals(toast()));
		// The test server keeps the code it sent to each number, so the test can type the correct
		// one.
		String code = server.smsCode("13812345678");
		assertNotNull(code);
		// While the countdown runs, a second request is refused with the retry toast.
		activity.findViewById(R.id.get_confirmation_code_btn).performClick();
		assertEquals(string(R.string.auth_code_retry_error), toast());

		// send: location (from the fix), then office, number and code
		TextView location = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.location_text);
		idleUntil(() -> location.getText().toString().startsWith("广东省"));
		activity.findViewById(R.id.send_phone_btn).performClick();
		assertEquals(string(R.string.office_sel_please), toast());
		// The office result is built directly instead of running the picker; position 2 selects
		// the third child of the parent office.
		Intent office = new Intent().putExtra("parent_office",
				new com.google.gson.Gson().fromJson(OfficeQaTest.GYNAECOLOGY, ParentOffice.class)).putExtra("position", 2);
		activity.findViewById(R.id.offices_sel).performClick();
		// The next started intent is the picker request, so the result matches the request the
		// activity made.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, office);
		activity.findViewById(R.id.send_phone_btn).performClick();
		assertEquals(string(R.string.auth_code_input_please), toast());

		EditText codeEdit = (EditText) activity.findViewById(R.id.confirmation_code_edit);
		// Picks a code that is sure to differ from the real one: when the real code is 000000,
		// 111111 is typed, otherwise 000000.
		codeEdit.setText(code.equals("000000") ? "111111" : "000000");
		activity.findViewById(R.id.send_phone_btn).performClick();
		idleUntil(() -> "wrong SMS code".equals(toast()));
		codeEdit.setText(code);
		activity.findViewById(R.id.send_phone_btn).performClick();
		idleUntil(activity::isFinishing);

		// the countdown ends and the code button works again
		java.lang.reflect.Field recLen = HotlineConsultationActivity.class.getDeclaredField("recLen");
		recLen.setAccessible(true);
		recLen.setInt(activity, 2);
		idleFor(2500);
		assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.time_show_text).getVisibility());
		activity.findViewById(R.id.get_confirmation_code_btn).performClick();
		// A new success toast alone could be the old one, so the code stored on the server must
		// also change, proving that a fresh SMS was sent.
		idleUntil(() -> string(R.string.auth_code_success).equals(toast()) && !code.equals(server.smsCode("13812345678")));
	}
}
