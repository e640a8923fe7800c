/*
 * Robolectric tests cover the chat screens, the consultation list and push handling against the
 * test server. ChatFirstActivity shows a new question and waits for its answer, then polls.
 * ChatActivity loads recent history, pages older messages on refresh, sends, and polls for new
 * ones on a thread held in its private simpleChatThread field; both are checked to resume after a
 * stop and restart, and the thread is checked to end once the screen stops. The helpers build
 * server state through call: postquestion creates a question, doctor_reply with a questionid opens
 * a chat and returns its id, and doctor_reply with a chatid adds a later message. logIn must run
 * first, because ask and chatItem read the user it sets.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.valradex.kj.activities.ChatActivity;
import com.valradex.kj.activities.ChatFirstActivity;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.UserChatListItem;
import com.valradex.kj.utils.https.HttpUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestBase {

	String user;

	/**
	 * Creates a fresh user on the server, marks it logged in, and keeps its id in user for the
	 * other helpers.
	 */
	String logIn() throws Exception {
		user = call("createuserdata").get("msg").getAsString();
		ValraDexPreference.setLoginFlag(app, true);
		ValraDexPreference.setUserToken(app, user);
		return user;
	}

	/**
	 * Posts under a fixed office pair and returns the new question's id from "msg".
	 */
	String ask(String text) throws Exception {
		return call("postquestion", "userid", user, "type", "29", "typechild", "2901", "question", text)
				.get("msg").getAsString();
	}

	/**
	 * The first reply to a question opens a chat, and the returned "msg" is that chat's id.
	 */
	String answer(String doctor, String question, String text) throws Exception {
		return call("doctor_reply", "doctorid", doctor, "questionid", question, "msg", text).get("msg").getAsString();
	}

	/**
	 * A reply that names a chat adds one more doctor message; its response is not needed.
	 */
	void write(String doctor, String chat, String text) throws Exception {
		call("doctor_reply", "doctorid", doctor, "chatid", chat, "msg", text);
	}

	/**
	 * Fetches the user's chat list filtered to one chat and turns element 0 into the item that the
	 * list screen would pass to ChatActivity.
	 */
	UserChatListItem chatItem(String chat) throws Exception {
		return new Gson().fromJson(call("userchatlist", "userid", user, "chatid", chat).getAsJsonArray("msg").get(0),
				UserChatListItem.class);
	}

	/**
	 * Rows of view type 1 are doctor messages and hold their text in doctor_chat_text; every other
	 * type uses user_chat_text.
	 */
	static String rowText(ListView list, int position) {
		TextView text = (TextView) list.getAdapter().getView(position, null, list).findViewById(
				list.getAdapter().getItemViewType(position) == 1 ? R.id.doctor_chat_text : R.id.user_chat_text);
		return text.getText().toString();
	}

	/**
	 * Reads the private poll thread by reflection, so a test can join it after a stop and check
	 * that polling has ended.
	 */
	static Thread pollThread(android.app.Activity activity) throws Exception {
		java.lang.reflect.Field field = activity.getClass().getDeclaredField("simpleChatThread");
		field.setAccessible(true);
		return (Thread) field.get(activity);
	}

	void send(android.app.Activity activity, String text) {
		((EditText) activity.findViewById(R.id.chat_edit)).setText(text);
		activity.findViewById(R.id.chat_send_btn).performClick();
	}

	@Test
	public void firstChatWaitsForTheAnswerThenChatsAndPolls() throws Exception {
		logIn();
		String question = ask("stomach ache after meals");
		NewQuestion newQuestion = new NewQuestion();
		newQuestion.setResult(true);
		newQuestion.setMsg(question);
		Intent intent = new Intent(app, ChatFirstActivity.class).putExtra("new_question", newQuestion)
				.putExtra("question_text", "stomach ache after meals");
		ActivityController<ChatFirstActivity> controller = Robolectric.buildActivity(ChatFirstActivity.class, intent).setup();
		ChatFirstActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.consultation_details_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("stomach ache after meals", rowText(list, 0));
		send(activity, "hello?");
		assertEquals(app.getString(R.string.input_question_please), ShadowToast.getTextOfLatestToast());

		// left and back before the answer: the check for it runs again
		controller.pause().stop();
		controller.restart().resume();
		// The answer is written only after the restart, so it is the restarted check that must add
		// it as row 1.
		String chat = answer("505", question, "eat slowly");
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("eat slowly", rowText(list, 1));

		// left and back while polling: the poll runs again
		controller.pause().stop();
		controller.restart().resume();
		// The pause gives the restarted poll time to begin before the doctor writes.
		idleFor(500);
		write("505", chat, "and drink warm water");
		idleUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("and drink warm water", rowText(list, 2));

		send(activity, "thank you");
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("thank you", rowText(list, 3));
		// A successful send adds the user's row and empties the input.
		assertEquals("", ((EditText) activity.findViewById(R.id.chat_edit)).getText().toString());
		send(activity, "");
		assertEquals(app.getString(R.string.input_question_please), ShadowToast.getTextOfLatestToast());

		controller.pause().stop();
		// After stop, the poll thread must exit within 5 seconds.
		Thread poll = pollThread(activity);
		poll.join(5000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void myConsultationsListsThreeRowKindsAndFollowsNewReplies() throws Exception {
		logIn();
		String unanswered = ask("first question");
		String answered = ask("second question");
		answer("503", answered, "doctor wrote last");
		String replied = ask("third question");
		String chat = answer("501", replied, "an answer");
		call("chat_post2", "chatid", chat, "fromid", user, "msg", "user wrote last", "hospitalid", "301");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idleUntil(() -> main.findViewById(R.id.my_consultation_list) != null);
		ListView list = (ListView) main.findViewById(R.id.my_consultation_list);
		idleUntil(() -> list.getAdapter() != null);

		assertEquals(3, list.getAdapter().getCount());
		assertEquals(1, list.getAdapter().getItemViewType(0));
		assertEquals(2, list.getAdapter().getItemViewType(1));
		assertEquals(0, list.getAdapter().getItemViewType(2));
		android.view.View doctorRow = list.getAdapter().getView(1, null, list);
		assertEquals("王强", ((TextView) doctorRow.findViewById(R.id.doctor_name_text)).getText().toString());
		assertEquals("doctor wrote last", ((TextView) doctorRow.findViewById(R.id.doctor_reply_content_text)).getText().toString());
		// The doctor row shows the doctor's name, the last message and a count of 1.
		assertEquals("1", ((TextView) doctorRow.findViewById(R.id.consultation_count_text)).getText().toString());

		// An answered row opens ChatActivity; the unanswered row opens ChatFirstActivity and shows
		// the no-answer toast.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		assertEquals(ChatFirstActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(app.getString(R.string.consultation_no_answer), ShadowToast.getTextOfLatestToast());

		// answered while the list is open, after a swipe to the next page and back: the poll
		// brings the row its doctor, and a tap opens the chat
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		pager.setCurrentItem(2);
		answer("502", unanswered, "late answer");
		// The polled entry for the once-unanswered row gains its doctor info and one unread
		// message.
		idleUntil(() -> ((UserChatListItem) list.getAdapter().getItem(2)).getDoctorinfo() != null);
		assertEquals(1, ((UserChatListItem) list.getAdapter().getItem(2)).getUnreadnum());
		assertEquals("late answer", ((TextView) list.getAdapter().getView(2, null, list)
				.findViewById(R.id.doctor_reply_content_text)).getText().toString());
		list.performItemClick(null, 2, 2);
		ActivityController<ChatActivity> late = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("李芳", ((TextView) late.get().getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		// Stopping the chat screen ends its poll thread before the test finishes.
		late.pause().stop();
	}

	@Test
	public void myConsultationsShowsNoListLoggedOut() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
		idleUntil(() -> main.findViewById(R.id.my_consultation_list) != null);
		// With nobody logged in, the list still has no adapter after a short idle.
		idleFor(300);
		assertNull(((ListView) main.findViewById(R.id.my_consultation_list)).getAdapter());
	}

	@Test
	public void chatLoadsOlderMessagesSendsAndFollowsTheDoctor() throws Exception {
		logIn();
		String question = ask("back pain");
		String chat = answer("501", question, "message 1");
		for (int i = 2; i <= 13; i++) {
			write("501", chat, "message " + i);
		}
		Intent intent = new Intent(app, ChatActivity.class).putExtra("user_chat_list_item", chatItem(chat));
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.consultation_details_list);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals("张明", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		// Loading the chat shows the doctor-online toast.
		assertEquals(app.getString(R.string.doctor_online), ShadowToast.getTextOfLatestToast());
		// the question, the first message and the latest ten
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("message 4", rowText(list, 2));

		activity.onRefresh();
		idleUntil(() -> list.getAdapter().getCount() == 14);
		assertEquals("message 1", rowText(list, 1));
		assertEquals("message 2", rowText(list, 2));
		assertEquals("message 4", rowText(list, 4));
		activity.onRefresh();
		idleUntil(() -> app.getString(R.string.chat_loading_no_more_history).equals(ShadowToast.getTextOfLatestToast()));

		send(activity, "it hurts less");
		// The sent message and the polled doctor reply are each appended at the end, giving 15 and
		// then 16 rows.
		idleUntil(() -> list.getAdapter().getCount() == 15);
		assertEquals("it hurts less", rowText(list, 14));
		write("501", chat, "good");
		idleUntil(() -> list.getAdapter().getCount() == 16);
		assertEquals("good", rowText(list, 15));

		controller.pause().stop();
		pollThread(activity).join(5000);
		assertFalse(pollThread(activity).isAlive());
	}

	@Test
	public void chatLoadsAndPollsAgainAfterAStopAndAFailedPoll() throws Exception {
		logIn();
		String chat = answer("501", ask("knee pain"), "rest it");
		Intent intent = new Intent(app, ChatActivity.class).putExtra("user_chat_list_item", chatItem(chat));
		// left before the chat came: it is asked for again on return
		MyVolley.getRequestQueue().stop();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		ChatActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.consultation_details_list);
		controller.pause().stop();
		MyVolley.getRequestQueue().start();
		idleFor(300);
		// Restarting the queue while the screen is stopped must not fill the list; the reload
		// comes only with the restart.
		assertNull(list.getAdapter());
		controller.restart().resume();
		idleUntil(() -> list.getAdapter() != null);
		// The reloaded chat holds the question and the answer.
		assertEquals(2, list.getAdapter().getCount());

		// left and back while polling: the poll runs again
		controller.pause().stop();
		controller.restart().resume();
		idleFor(500);
		write("501", chat, "ice helps");
		idleUntil(() -> list.getAdapter().getCount() == 3);

		// a poll that breaks off is tried again
		idleFor(500);
		// Cuts the connection of the poll in progress; the 4000 ms idle that follows gives the
		// screen time to poll again before the next doctor message.
		HttpUtil.conn.disconnect();
		idleFor(4000);
		write("501", chat, "see me if it swells");
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("see me if it swells", rowText(list, 3));

		controller.pause().stop();
		pollThread(activity).join(5000);
		assertFalse(pollThread(activity).isAlive());
	}

	/**
	 * Sends the push broadcast as action 10001 with the JSON payload encoded as UTF-8 bytes;
	 * action 10002 instead carries the client id.
	 */
	void push(String payload) {
		Intent intent = new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10001)
				.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(intent);
	}

	@Test
	public void pushStoresTheClientIdAndNotifiesOfChatMessagesOnly() throws Exception {
		app.sendBroadcast(new Intent(PushManager.ACTION).setPackage(app.getPackageName()).putExtra("action", 10002)
				.putExtra("clientid", "cid-1"));
		idleUntil(() -> "cid-1".equals(ValraDexPreference.getClientId(app)));

		logIn();
		String chat = answer("503", ask("dizzy"), "sit down");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		push("{\"msg\":\"news\",\"data\":{\"type\":\"news\",\"id\":1}}");
		push("{\"msg\":\"the doctor answered\",\"data\":{\"type\":\"chat\",\"id\":" + chat + "}}");
		idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		// The extra idle rules out a notification from the news push arriving late.
		idleFor(300);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("the doctor answered", shadowOf(notification).getContentText().toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Integer.parseInt(chat), ((UserChatListItem) open.getSerializableExtra("user_chat_list_item")).getChatid());

		// logged out, the chat is no longer the user's: no list item, no notification
		ValraDexPreference.setLoginFlag(app, false);
		ValraDexPreference.setUserToken(app, "");
		push("{\"msg\":\"the doctor wrote\",\"data\":{\"type\":\"chat\",\"id\":" + chat + "}}");
		idleFor(1000);
		// The count staying at 1 shows that the chat push sent while logged out posted nothing.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
	}
}
