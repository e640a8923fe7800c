/*
 * Stateless static helpers. Two of them rebuild a Chat's history list in place and return the same
 * Chat. The others build address strings and polling URLs, convert dates and dp values, check
 * phone numbers and connectivity, make random numbers and read manifest meta-data.
 */
package com.valradex.kj.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.valradex.kj.data.ValraDexURL;
import com.valradex.kj.model.Chat;
import com.valradex.kj.model.ChatDetailsHistory;
import com.valradex.kj.model.ChatDetailsHistoryItem;
import com.valradex.kj.model.ChatDetailsInfoItem;
import com.valradex.kj.utils.json.ToJsonUtil;
import com.valradex.kj.utils.log.IWLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class CommonUtil {

	/**
	 * Each info item is turned into a history item placed ahead of the old history, whose order is
	 * kept; e.g. info [a, b] with history [x, y] gives [a', b', x, y].
	 */
	public static Chat addInfoToHistory(Chat chat) {
		List<ChatDetailsHistoryItem> cdhis = new ArrayList<ChatDetailsHistoryItem>();
		List<ChatDetailsHistoryItem> oldCdhis = chat.getMsg().getHistory().getMsg();
		List<ChatDetailsInfoItem> cdiis = chat.getMsg().getInfo();
		ChatDetailsHistoryItem cdhi;
		for (int i = 0; i < cdiis.size(); i++) {
			cdhi = new ChatDetailsHistoryItem();
			cdhi.setFrom(cdiis.get(i).getFrom());
			cdhi.setTo(cdiis.get(i).getTo());
			cdhi.setData(ToJsonUtil.chatDataToJson(cdiis.get(i).getData(), ""));
			cdhis.add(cdhi);
		}
		for (int i = 0; i < oldCdhis.size(); i++) {
			cdhis.add(oldCdhis.get(i));
		}

		chat.getMsg().getHistory().setMsg(cdhis);

		return chat;
	}

	public static String pinAddrdetail(String latString, String lngString,
			String streetNumber, String street, String district, String city,
			String province) {
		// Longitude comes first even though latitude is the first parameter; e.g. lat "31.2", lng
		// "121.5" gives "121.5,31.2,...".
		String pin = lngString + "," + latString + "," + streetNumber + "," + street + "," + district + "," + city
				+ "," + province;
		IWLog.i("pin", pin);
		return pin;
	}

	/**
	 * @return the hour of day of the given date
	 */
	public static int conversionHours(Date date) {
		// HH gives 0 to 23 in the default time zone, so 14:05 yields 14 and 07:30 yields 7.
		SimpleDateFormat format = new SimpleDateFormat("HH");
		String str = format.format(date);
		System.out.println(str);
		int hours = Integer.parseInt(str);
		System.out.println(hours);
		return hours;
	}

	public static boolean isMobileNO(String mobiles) {
		// Requires eleven digits: 13 plus any digit, 15 plus any digit but 4, or 18 plus 0 or 5–9,
		// then eight more; e.g. 13812345678 passes, while 15412345678 fails.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	public static boolean isNetworkConnected(Context context) {
		// Returns false for a null context, a missing service or no active network; otherwise it
		// reports isAvailable, not isConnected.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null) {
				NetworkInfo mNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					return mNetworkInfo.isAvailable();
				}
			}
		}
		return false;
	}

	public static String getSimpleChatPollingUrl(String id, String module,
			String log_id, String version, String imei) {
		String simpleChatPollingUrl = ValraDexURL.REQUEST_SIMPLE_CHAT + "?id="
				+ id + "&module=" + module + "&log_id=" + log_id + "&version="
				+ version + "&imei=" + imei;
		return simpleChatPollingUrl;
	}

	public static String StringToUnixTimesTamp(String stringTime) {

		long myTimeTamp = 0l;
		// The date is parsed in the default time zone, so the result is that day's local midnight
		// in seconds; a parse failure returns "0".
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");

		try {
			Date myDate = sf.parse(stringTime);
			myTimeTamp = myDate.getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return String.valueOf(myTimeTamp);

	}

	public static String getRandom() {
		Random random = new Random();
		int intNumber = random.nextInt();
		String stringNum = String.valueOf(intNumber);

		return stringNum;
	}

	public static String getMetaValue(Context ctx, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		if (ctx == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				// Bundle.getString returns null for a non-String value, so numeric meta-data gives
				// null, just as a missing package or key does.
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}

	public static int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds the result; e.g. 3 dp at density 1.5 gives 4.5 + 0.5
		// = 5 px.
		return (int) (dp * scale + 0.5f);
	}

	public  static int getRandomInt(){
		Random random = new Random();
		// Can be any int, negatives included; PushMedReceiver uses it as a notification id.
		int intNumber=random.nextInt();
		
		return intNumber;
	}
	
	
	/**
	 * The current history needs at least two entries, or get throws; e.g. old [a, b, c, d] with h
	 * [x, y] gives [a, b, x, y, c, d].
	 */
	public static Chat addMoreChatHistory(Chat chat, ChatDetailsHistory h) {
		List<ChatDetailsHistoryItem> clis = new ArrayList<ChatDetailsHistoryItem>();
		List<ChatDetailsHistoryItem> oldClis = chat.getMsg().getHistory().getMsg();
		ChatDetailsHistoryItem cli;
		// keep the first two entries in front, then the older history, then the rest
		for (int i = 0; i < 2; i++) {
			cli = oldClis.get(i);
			clis.add(cli);
		}
		
		int history_msg_size = 0;
		if (h != null && h.getMsg().size() > 0) {
			history_msg_size = h.getMsg().size();
		}
		
		for (int i = 0; i < history_msg_size; i++) {
			cli = h.getMsg().get(i);
			clis.add(cli);
		}
		
		for (int i = 2; i < oldClis.size(); i++) {
			cli = oldClis.get(i);
			clis.add(cli);
		}
		chat.getMsg().getHistory().setMsg(clis);
		return chat;
	}
	
}
