/*
 * Serializes chat models to JSON strings with a default Gson, the reverse direction of JsonUtil's
 * parsers.
 */
package com.valradex.kj.utils.json;

import com.google.gson.Gson;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.model.UserChatListItem;

public class ToJsonUtil {

	/**
	 * By default Gson skips null fields, so a null image leaves no image member in the output.
	 */
	public static String chatDataToJson(String text, String image) {
		Gson gson = new Gson();
		ChatData chatData = new ChatData();
		chatData.setText(text);
		chatData.setImage(image);
		return gson.toJson(chatData);
	}

	public static String chatToJson(Chat chat) {
		Gson gson = new Gson();
		return gson.toJson(chat);
	}

	public static String userChatListItemToJson(UserChatListItem userChatListItem) {
		Gson gson = new Gson();
		return gson.toJson(userChatListItem);
	}
}
