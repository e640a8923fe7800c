/*
 * Tests the per-office question lists of OfficesConsultationActivity and the
 * ConsultationDetailsActivity they open, using data posted to the test server through call. The
 * first test checks paging, item order, the detail rows, and the buttons leading to ordering,
 * online consultation and the doctor and hospital pages. The second stops the Volley queue while
 * the screens are created and stopped. It then checks that their lists still fill after they
 * return and after the activity is recreated. listOfPage finds a page's list through the fragment
 * manager.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valradex.kj.activities.ConsultationDetailsActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.OfficesConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationActivity;
import com.valradex.kj.activities.OrderActivity;
import com.valradex.kj.app.MyVolley;
import com.valradex.kj.model.DoctorInfo;
import com.valradex.kj.model.ParentOffice;
import com.valradex.kj.model.Question;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class OfficeQaTest extends AppTestBase {

	/**
	 * Parent office id 11 with three children, 1101 to 1103, turned into a ParentOffice with Gson
	 * for the intent extra; child index 1 is 1102 and index 2 is 1103.
	 */
	static final String GYNAECOLOGY = "{\"id\":11,\"name\":\"妇科\",\"childs\":[{\"id\":1101,\"name\":\"妇科炎症\"},"
			+ "{\"id\":1102,\"name\":\"月经不调\"},{\"id\":1103,\"name\":\"宫颈疾病\"}]}";

	@Test
	public void officeQuestionsPageOnAndOpenTheirDetails() throws Exception {
		String user = call("createuserdata").get("msg").getAsString();
		// 22 questions under child 1102, more than one page of the list, each answered by doctor
		// 501.
		for (int i = 1; i <= 22; i++) {
			String question = call("postquestion", "userid", user, "type", "11", "typechild", "1102",
					"question", "question " + i).get("msg").getAsString();
			call("doctor_reply", "doctorid", "501", "questionid", question, "msg", "answer " + i);
		}
		Intent intent = new Intent(app, OfficesConsultationActivity.class);
		intent.putExtra("parent_office", new Gson().fromJson(GYNAECOLOGY, ParentOffice.class));
		// Position 1 opens the page for child 1102, which holds the posted questions.
		intent.putExtra("position", 1);
		OfficesConsultationActivity activity = Robolectric.buildActivity(OfficesConsultationActivity.class, intent)
				.setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("月经不调", pager.getAdapter().getPageTitle(1));
		ListView list = listOfPage(activity, 1);
		idleUntil(() -> list.getAdapter() != null && list.getFooterViewsCount() == 1);
		// The first page holds 20 questions; the adapter count also includes the footer row that
		// loads more.
		assertEquals(20, list.getAdapter().getCount() - 1);
		Question first = (Question) list.getAdapter().getItem(0);
		// Newest first: the last posted question heads the list.
		assertEquals("question 22", first.getTitle());

		// Row 20 is the footer; clicking it loads the remaining 2, and the footer is gone once all
		// 22 are in.
		list.getAdapter().getView(20, null, list).performClick();
		idleUntil(() -> list.getFooterViewsCount() == 0);
		assertEquals(22, list.getAdapter().getCount());
		assertEquals("question 1", ((Question) list.getAdapter().getItem(21)).getTitle());

		// Item 0 is question 22, answered by doctor 501, so the details screen opens for that
		// doctor.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(ConsultationDetailsActivity.class.getName(), details.getComponent().getClassName());

		ConsultationDetailsActivity detailsActivity = Robolectric.buildActivity(ConsultationDetailsActivity.class, details)
				.setup().get();
		ListView rows = (ListView) detailsActivity.findViewById(R.id.consultation_details_list);
		idleUntil(() -> rows.getAdapter() != null);
		assertEquals("张明", ((TextView) detailsActivity.findViewById(R.id.doctor_name_text)).getText().toString());
		// header, the question, the doctor's answer
		assertEquals(3, rows.getAdapter().getCount());
		// Row 2 is the doctor's answer to question 22.
		TextView answer = (TextView) rows.getAdapter().getView(2, null, rows).findViewById(R.id.doctor_chat_text);
		assertEquals("answer 22", answer.getText().toString());

		detailsActivity.findViewById(R.id.go_order_btn).performClick();
		Intent order = shadowOf(detailsActivity).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		// The order screen gets doctor info with hid 301, the same hid that appears in both page
		// URLs below.
		assertEquals(301, ((DoctorInfo) order.getSerializableExtra("doctorInfo")).getHid());
		detailsActivity.findViewById(R.id.go_online_btn).performClick();
		Intent online = shadowOf(detailsActivity).getNextStartedActivity();
		assertEquals(OnlineConsultationActivity.class.getName(), online.getComponent().getClassName());
		assertEquals(1, online.getIntExtra("position", -1));
		// The header buttons are reached through the private scrollHeader view rather than the
		// activity's own view lookup.
		scrollHeaderButton(detailsActivity, R.id.doctor_details_btn).performClick();
		Intent doctorPage = shadowOf(detailsActivity).getNextStartedActivity();
		assertEquals(MyBrowserActivity.class.getName(), doctorPage.getComponent().getClassName());
		assertTrue(doctorPage.getStringExtra("html5_url").contains("hospital_doctordetail.php?did=501&hid=301"));
		scrollHeaderButton(detailsActivity, R.id.hos_details_btn).performClick();
		assertTrue(shadowOf(detailsActivity).getNextStartedActivity().getStringExtra("html5_url")
				.contains("hospitaldetail.php?hid=301"));
	}

	@Test
	public void officeQuestionsAndTheirDetailsStillLoadAfterALeaveBeforeTheyCame() throws Exception {
		String user = call("createuserdata").get("msg").getAsString();
		// One answered question under child 1103, which is page 2 of the activity.
		String question = call("postquestion", "userid", user, "type", "11", "typechild", "1103",
				"question", "cervix question").get("msg").getAsString();
		call("doctor_reply", "doctorid", "502", "questionid", question, "msg", "come and see me");
		Intent intent = new Intent(app, OfficesConsultationActivity.class);
		intent.putExtra("parent_office", new Gson().fromJson(GYNAECOLOGY, ParentOffice.class));
		intent.putExtra("position", 2);
		// left before the list came, then back
		MyVolley.getRequestQueue().stop();
		ActivityController<OfficesConsultationActivity> controller = Robolectric.buildActivity(
				OfficesConsultationActivity.class, intent).setup();
		controller.pause().stop();
		MyVolley.getRequestQueue().start();
		controller.restart().resume();
		ListView list = listOfPage(controller.get(), 2);
		idleUntil(() -> list.getAdapter() != null);
		assertEquals("cervix question", ((Question) list.getAdapter().getItem(0)).getTitle());

		list.performItemClick(null, 0, 0);
		MyVolley.getRequestQueue().stop();
		ActivityController<ConsultationDetailsActivity> details = Robolectric.buildActivity(
				ConsultationDetailsActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		details.pause().stop();
		MyVolley.getRequestQueue().start();
		details.restart().resume();
		ListView rows = (ListView) details.get().findViewById(R.id.consultation_details_list);
		// The details screen goes through the same stop and return before its data is checked.
		idleUntil(() -> rows.getAdapter() != null);
		assertEquals("李芳", ((TextView) details.get().findViewById(R.id.doctor_name_text)).getText().toString());

		// rebuilt by the system, as after the process was killed: the pages come back without newInstance
		controller.recreate();
		// listOfPage matches on the page_position argument, which restored fragments keep, so it
		// finds the recreated page.
		ListView restored = listOfPage(controller.get(), 2);
		idleUntil(() -> restored.getAdapter() != null);
		assertEquals("cervix question", ((Question) restored.getAdapter().getItem(0)).getTitle());
	}

	/**
	 * Reads the private scrollHeader field of ConsultationDetailsActivity by reflection and looks
	 * the button up inside that view; renaming the field makes getDeclaredField throw
	 * NoSuchFieldException.
	 */
	static android.view.View scrollHeaderButton(ConsultationDetailsActivity activity, int id) throws Exception {
		java.lang.reflect.Field header = ConsultationDetailsActivity.class.getDeclaredField("scrollHeader");
		header.setAccessible(true);
		return ((android.view.View) header.get(activity)).findViewById(id);
	}

	/**
	 * Scans the activity's fragments for the one whose page_position argument equals page and
	 * returns its consultation_list, or throws an AssertionError when none matches.
	 */
	static ListView listOfPage(OfficesConsultationActivity activity, int page) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment.getArguments().getInt("page_position") == page) {
				return (ListView) fragment.getView().findViewById(R.id.consultation_list);
			}
		}
		throw new AssertionError("no page " + page);
	}
}
