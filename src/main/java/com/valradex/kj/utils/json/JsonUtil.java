/*
 * Converts JSON response strings into the app's model objects with Gson. Each parseXFromJson
 * method first calls isGoodJson, and only when that returns true does it create a Gson and map the
 * text onto the target class; otherwise it returns null, so callers must check for null.
 * isGoodJson tests syntax only, so a well-formed document whose shape does not fit the target
 * class can still make fromJson throw a JsonSyntaxException.
 */
package com.valradex.kj.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.valradex.kj.model.AppNewsAdinfo;
import com.valradex.kj.model.AppNewsQTypeList;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatCome;
import com.valradex.kj.model.ChatData;
import com.valradex.kj.model.ChatDetailsHistory;
import com.valradex.kj.model.HospitalInfo;
import com.valradex.kj.model.HotDoctors;
import com.valradex.kj.model.Login;
import com.valradex.kj.model.MedPush;
import com.valradex.kj.model.MyQuestionListNewReply;
import com.valradex.kj.model.NewQuestion;
import com.valradex.kj.model.Offices;
import com.valradex.kj.model.Provinces;
import com.valradex.kj.model.QTypeLastUpdTime;
import com.valradex.kj.model.QuestionList;
import com.valradex.kj.model.Register;
import com.valradex.kj.model.ResponseMessage;
import com.valradex.kj.model.ResponseMessageInteger;
import com.valradex.kj.model.UnRead;
import com.valradex.kj.model.UserChatList;
import com.valradex.kj.model.UserGpsCityId;
import com.valradex.kj.model.UserInfo;

/**
 * Holds only static methods and no state, so no instance is needed.
 */
public class JsonUtil {

	/**
	 * Returns null for null or malformed input; otherwise a Provinces object whose fields Gson
	 * fills from JSON members of the same name.
	 */
	public static Provinces parseProvincesFromJson(String json) {
		Provinces provinces = null;
		if (isGoodJson(json)) {
			// A new Gson per call; no method keeps a parser or result between calls.
			Gson gson = new Gson();
			// JSON members with no matching field are ignored, and fields missing from the JSON
			// keep the values the object was created with.
			provinces = gson.fromJson(json, Provinces.class);
		}
		return provinces;
	}

	public static Offices parseOfficesFromJson(String json) {
		Offices offices = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			offices = gson.fromJson(json, Offices.class);
		}
		return offices;
	}

	/**
	 * Same null-on-bad-input rule as parseProvincesFromJson, with QuestionList as the target.
	 */
	public static QuestionList parseQuestionListFromJson(String json) {
		QuestionList questionList = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			questionList = gson.fromJson(json, QuestionList.class);
		}
		return questionList;
	}

	public static Chat parseChatFromJson(String json) {
		Chat chat = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			chat = gson.fromJson(json, Chat.class);
		}
		return chat;
	}

	public static ChatCome parseChatComeFromJson(String json) {
		ChatCome chatcome = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			chatcome = gson.fromJson(json, ChatCome.class);
		}
		return chatcome;
	}

	public static ChatData parseChatDataFromJson(String json) {
		ChatData chatData = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			chatData = gson.fromJson(json, ChatData.class);
		}
		return chatData;
	}

	/**
	 * A null result here means the input was null or malformed, not a value decoded from the
	 * server.
	 */
	public static Login parseLoginFromJson(String json) {
		Login login = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			login = gson.fromJson(json, Login.class);
		}
		return login;
	}

	public static Register parseRegisterFromJson(String json) {
		Register reg = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			reg = gson.fromJson(json, Register.class);
		}
		return reg;
	}

	/**
	 * Same pattern as parseResponseMessageIntegerFromJson below; only the target class differs.
	 */
	public static ResponseMessage parseResponseMessageFromJson(String json) {
		ResponseMessage res = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			res = gson.fromJson(json, ResponseMessage.class);
		}
		return res;
	}

	public static NewQuestion parseNewQuestionFromJson(String json) {
		NewQuestion newQuestion = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			newQuestion = gson.fromJson(json, NewQuestion.class);
		}
		return newQuestion;
	}

	/**
	 * The input is parsed twice, once as a tree in isGoodJson and again by fromJson.
	 */
	public static UserGpsCityId parseUserGpsCityIdFromJson(String json) {
		UserGpsCityId userGpsCityId = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			userGpsCityId = gson.fromJson(json,
					UserGpsCityId.class);
		}
		return userGpsCityId;
	}

	public static UserChatList parseUserChatListFromJson(String json) {
		UserChatList userChatList = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			userChatList = gson.fromJson(json, UserChatList.class);
		}
		return userChatList;
	}

	/**
	 * Gson maps nested objects and arrays onto the target class's field types.
	 */
	public static MyQuestionListNewReply parseMyQuestionListNewReplyFromJson(String json) {
		MyQuestionListNewReply myQuestionListNewReply = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			myQuestionListNewReply = gson.fromJson(json,
					MyQuestionListNewReply.class);
		}
		return myQuestionListNewReply;
	}

	public static HotDoctors parseHotDoctorsFromJson(String json) {
		HotDoctors hotDoctors = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			hotDoctors = gson.fromJson(json,
					HotDoctors.class);
		}
		return hotDoctors;
	}

	public static QTypeLastUpdTime parseQTypeLastUpdTimeFromJson(String json) {
		QTypeLastUpdTime qTypeLastUpdTime = null;
		if (isGoodJson(json)) {
			Gson gson =  new Gson();
			qTypeLastUpdTime = gson.fromJson(json,
					QTypeLastUpdTime.class);
		}
		return qTypeLastUpdTime;
	}

	/**
	 * Same check-then-map flow; null input returns null without touching Gson.
	 */
	public static AppNewsAdinfo parseAppNewsAdinfoFromJson(String json) {
		AppNewsAdinfo appNewsAdinfo = null;
		if (isGoodJson(json)) {
			Gson gson =  new Gson();
			appNewsAdinfo = gson.fromJson(json,
					AppNewsAdinfo.class);
		}
		return appNewsAdinfo;
	}

    public static AppNewsQTypeList parseAppNewsQTypeListFromJson(String json) {
        AppNewsQTypeList appNewsQTypeList = null;
        if (isGoodJson(json)) {
            Gson gson =  new Gson();
            appNewsQTypeList = gson.fromJson(json,
                    AppNewsQTypeList.class);
        }
        return appNewsQTypeList;
    }

    public static HospitalInfo parseHospitalInfoFromJson(String json) {
        HospitalInfo hospitalInfo = null;
        if (isGoodJson(json)) {
            Gson gson =  new Gson();
            hospitalInfo = gson.fromJson(json,
                    HospitalInfo.class);
        }
        return hospitalInfo;
    }

    /**
     * A JSON value that does not fit MedPush's fields makes fromJson throw even though isGoodJson
     * passed.
     */
    public static MedPush parseMedPushFromJson(String json) {
        MedPush medPush = null;
        if (isGoodJson(json)) {
            Gson gson = new Gson();
            medPush = gson.fromJson(json, MedPush.class);
        }
        return medPush;
    }

	public static UserInfo parseUserInfoFromJson(String json) {
		UserInfo userInfo = null;
		if (isGoodJson(json)) {
			Gson gson = new Gson();
			userInfo = gson.fromJson(json, UserInfo.class);
		}
		return userInfo;
	}

    public static ResponseMessageInteger parseResponseMessageIntegerFromJson(String json) {
        ResponseMessageInteger responseMessageInteger = null;
        if (isGoodJson(json)) {
            Gson gson = new Gson();
            responseMessageInteger = gson.fromJson(json, ResponseMessageInteger.class);
        }
        return responseMessageInteger;
    }

    /**
     * Returns null for null or malformed input, like the other parsers.
     */
    public static ChatDetailsHistory parseChatDetailsHistoryFromJson(String json) {
        ChatDetailsHistory chatDetailsHistory = null;
        if (isGoodJson(json)) {
            Gson gson = new Gson();
            chatDetailsHistory = gson.fromJson(json, ChatDetailsHistory.class);
        }
        return chatDetailsHistory;
    }

	/**
	 * The last of the parsers; every one follows the same check-then-map steps.
	 */
	public static UnRead parseUnReadFromJson(String json) {
		UnRead unRead = null;
        if (isGoodJson(json)) {
            Gson gson = new Gson();
            unRead = gson.fromJson(json, UnRead.class);
        }
        return unRead;
	}

	/**
	 * Returns true only when the string is non-null and JsonParser reads it without a
	 * JsonParseException; the parsed tree is discarded. For example {"a":1} gives true, while
	 * {"a": gives false because the object is never closed.
	 */
	public static boolean isGoodJson(String json) {
		boolean good = false;
		// A null string stays false without calling the parser.
		if(json != null) {
			try {
	            JsonParser parser = new JsonParser();
	            parser.parse(json);
	            good = true;
	        } catch (JsonParseException e) {
	            good = false;
	        }
		}
        return good;
    }
}
