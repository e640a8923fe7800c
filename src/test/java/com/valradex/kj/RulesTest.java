/*
 * Runs unit checks on helpers used across the app, with no screen involved: the phone-number test
 * and chat-history merging in CommonUtil, the parameters NormalPostRequest adds, and parsing in
 * JsonUtil. The chat test builds a Chat from JSON, then reads every history item back through
 * texts to see the order. The request test reads Volley's protected getParams by reflection.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.model.ChatDetailsHistory;
import com.valradex.kj.model.ChatDetailsHistoryItem;
import com.valradex.kj.utils.common.CommonUtil;
import com.valradex.kj.utils.https.NormalPostRequest;
import com.valradex.kj.utils.json.JsonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on: phone numbers, chat history order, request fields, JSON checks. */
public class RulesTest extends AppTestBase {

	@Test
	public void mobileNumbersAreElevenDigitsOfTheKnownRanges() {
		// The cases show the check depends on the three-digit prefix as well as on length: 138 and
		// 185 pass, 154 and 181 fail, and 10 or 12 digits fail.
		assertTrue(CommonUtil.isMobileNO("13812345678"));
		assertTrue(CommonUtil.isMobileNO("18512345678"));
		assertFalse(CommonUtil.isMobileNO("15412345678"));
		assertFalse(CommonUtil.isMobileNO("18112345678"));
		assertFalse(CommonUtil.isMobileNO("1381234567"));
		assertFalse(CommonUtil.isMobileNO("138123456789"));
	}

	/**
	 * Wraps the text in the same JSON form as history data, so texts can parse it back.
	 */
	static ChatDetailsHistoryItem item(String text) {
		ChatDetailsHistoryItem item = new ChatDetailsHistoryItem();
		item.setData("{\"text\":\"" + text + "\"}");
		return item;
	}

	/**
	 * Parses each history item's data with parseChatDataFromJson and collects the text, in list
	 * order.
	 */
	static List<String> texts(Chat chat) {
		List<String> texts = new ArrayList<String>();
		for (ChatDetailsHistoryItem item : chat.getMsg().getHistory().getMsg()) {
			texts.add(JsonUtil.parseChatDataFromJson(item.getData()).getText());
		}
		return texts;
	}

	@Test
	public void chatHistoryPutsTheQuestionFirstAndOlderMessagesAfterTheFirstTwo() {
		Chat chat = JsonUtil.parseChatFromJson("{\"result\":true,\"msg\":{\"chatid\":1,\"info\":[{\"from\":\"7\",\"data\":\"Q\"}],"
				+ "\"history\":{\"msg\":[{\"from\":\"9\",\"data\":\"{\\\"text\\\":\\\"A\\\"}\"},"
				+ "{\"from\":\"9\",\"data\":\"{\\\"text\\\":\\\"D\\\"}\"}]}}}");
		// addInfoToHistory puts the info entry Q ahead of the history, giving Q, A, D.
		CommonUtil.addInfoToHistory(chat);
		assertEquals(List.of("Q", "A", "D"), texts(chat));
		ChatDetailsHistory older = new ChatDetailsHistory();
		older.setMsg(new ArrayList<ChatDetailsHistoryItem>(List.of(item("B"), item("C"))));
		// B and C are inserted after the first two entries, landing between A and D.
		CommonUtil.addMoreChatHistory(chat, older);
		assertEquals(List.of("Q", "A", "B", "C", "D"), texts(chat));
		// A null batch leaves the history unchanged.
		CommonUtil.addMoreChatHistory(chat, null);
		assertEquals(5, texts(chat).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void postRequestsCarryTheAppAndDeviceFieldsWithoutNulls() throws Exception {
		ValraDexPreference.setActivateValue(app, "42");
		ValraDexPreference.setClientId(app, "cid");
		Map<String, String> params = new HashMap<String, String>();
		// A null parameter value must come out as an empty string.
		params.put("userid", null);
		NormalPostRequest request = new NormalPostRequest(app, "http://x/", null, null, params);
		Method getParams = Request.class.getDeclaredMethod("getParams");
		getParams.setAccessible(true);
		// Request.getParams is protected, hence the reflective call; the map holds the caller's
		// params plus the app and device fields.
		Map<String, String> sent = (Map<String, String>) getParams.invoke(request);
		assertEquals("android", sent.get("os"));
		assertEquals("valradex", sent.get("source"));
		assertEquals("3", sent.get("appid"));
		// The stored activate value is sent as deviceid and the client id as token.
		assertEquals("42", sent.get("deviceid"));
		assertEquals("cid", sent.get("token"));
		assertEquals("", sent.get("userid"));
		assertEquals("", sent.get("imei"));
	}

	@Test
	public void badJsonParsesToNothing() {
		assertFalse(JsonUtil.isGoodJson(null));
		// A truncated object is rejected and parses to null rather than throwing.
		assertFalse(JsonUtil.isGoodJson("{\"text\":"));
		assertNull(JsonUtil.parseChatDataFromJson("{\"text\":"));
		ChatData data = JsonUtil.parseChatDataFromJson("{\"text\":\"hi\"}");
		assertEquals("hi", data.getText());
	}
}
