/*
 * Drives the home and offices pages of MainActivity against the test server: the hot-office and
 * hot-doctor grids, the ad image, the office tree and the office data cached in
 * ValraDexPreference. Each test builds MainActivity, waits for network data with idleUntil, then
 * taps items through click and reads the launched screen with next. One test seeds cached data
 * with version numbers. It shows that a cached set at the server's version is kept, while an older
 * one is fetched again.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.valradex.kj.activities.HotlineConsultationActivity;
import com.valradex.kj.activities.MyBrowserActivity;
import com.valradex.kj.activities.OfficesConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationActivity;
import com.valradex.kj.activities.OnlineConsultationToDoctorActivity;
import com.valradex.kj.data.DataCenter;
import com.valradex.kj.data.ValraDexPreference;
import com.valradex.kj.model.HotDoctor;
import com.valradex.kj.model.ParentOffice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeAndOfficesTest extends AppTestBase {

	/**
	 * Builds the row view at position and passes the position as both position and id, so the
	 * list's item-click listener runs as it would for a real tap.
	 */
	static void click(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees only launches made
	 * since the previous one.
	 */
	Intent next(MainActivity main) {
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void homePageShowsHotOfficesDoctorsAndAdAndOpensTheirScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> offices = (AdapterView<?>) main.findViewById(R.id.hot_offices_grid);
		AdapterView<?> doctors = (AdapterView<?>) main.findViewById(R.id.hot_doctors_grid);
		NetworkImageView ad = (NetworkImageView) main.findViewById(R.id.main_home_jkzx_image);
		// The ad counts as loaded only once its drawable holds a bitmap; asserting earlier would
		// race the image request.
		idleUntil(() -> offices.getAdapter() != null && doctors.getAdapter() != null
				&& ad.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ad.getDrawable()).getBitmap() != null);

		// The server's hot-office set has 9 cells and version 3, and that version is stored as the
		// cached one.
		assertEquals(9, offices.getAdapter().getCount());
		assertEquals(3, ValraDexPreference.getHotOfficesVersion(app));
		View cell = offices.getAdapter().getView(1, null, offices);
		assertNotNull(((ImageView) cell.findViewById(R.id.hot_office_image)).getDrawable());
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView2).getVisibility());
		assertTrue(doctors.getAdapter().getCount() > 0);

		click(offices, 1);
		Intent office = next(main);
		assertEquals(OfficesConsultationActivity.class.getName(), office.getComponent().getClassName());
		assertEquals(11, ((ParentOffice) office.getSerializableExtra("parent_office")).getId());
		// Tapping a hot office leaves the static POST_QUESTION_FROM at 2.
		assertEquals(2, DataCenter.POST_QUESTION_FROM);

		click(doctors, 0);
		Intent doctor = next(main);
		assertEquals(OnlineConsultationToDoctorActivity.class.getName(), doctor.getComponent().getClassName());
		assertNotNull(((HotDoctor) doctor.getSerializableExtra("hot_doctor")).getName());

		ad.performClick();
		Intent browser = next(main);
		assertEquals(MyBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertTrue(browser.getStringExtra("html5_url").contains("ad.php"));

		main.findViewById(R.id.top_menu_online_btn).performClick();
		assertEquals(OnlineConsultationActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.top_menu_hotline_btn).performClick();
		assertEquals(HotlineConsultationActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void cachedOfficesAreKeptUntilTheServerHasANewerSetAndTapsOpenWhatIsShown() throws Exception {
		// A cached set with one office (id 10, one child), written as both the hot-office and the
		// office-tree cache, at versions 3 and 4.
		String cached = "{\"result\":true,\"lastactivetime\":3,\"msg\":[{\"id\":10,\"name\":\"cached\",\"childs\":[{\"id\":1,\"name\":\"c\"}]}]}";
		ValraDexPreference.setHotOfficesData(app, cached);
		ValraDexPreference.setHotOfficesVersion(app, 3);
		ValraDexPreference.setOfficesData(app, cached);
		ValraDexPreference.setOfficesVersion(app, 4);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> offices = (AdapterView<?>) main.findViewById(R.id.hot_offices_grid);
		ListView children = (ListView) main.findViewById(R.id.office_tree_child);
		// The grid fills from the cache before any response is handled, so it has that one office.
		assertEquals(1, offices.getAdapter().getCount());
		// hot offices are at version 3 on the server: kept; the office tree is at 5: fetched again
		idleUntil(() -> ValraDexPreference.getOfficesVersion(app) == 5);
		// Extra idle time lets any late hot-office refresh land, so the next check shows the cache
		// was really kept.
		idleFor(500);
		assertEquals(cached, ValraDexPreference.getHotOfficesData(app));
		assertFalse(ValraDexPreference.getOfficesData(app).equals(cached));
		// The refetched tree has the server's 21 parent offices.
		assertEquals(21, ((ListView) main.findViewById(R.id.office_tree_parent)).getAdapter().getCount());
		click(children, 0);
		Intent child = next(main);
		// The parent_office extra together with the position extra must name the child that was
		// shown at row 0.
		assertEquals(children.getAdapter().getItem(0), ((ParentOffice) child.getSerializableExtra("parent_office"))
				.getChilds().get(child.getIntExtra("position", -1)).getName());

		// an older hot-office set: the grid shows the server's set, and a cell opens the office it names
		ValraDexPreference.setHotOfficesVersion(app, 2);
		// A new activity reads the lowered version and fetches the server's 9-cell set.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> grid = (AdapterView<?>) again.findViewById(R.id.hot_offices_grid);
		idleUntil(() -> grid.getAdapter().getCount() == 9);
		// The name is read from the rendered cell, so the tap is checked against what the user
		// saw.
		String shown = ((TextView) grid.getAdapter().getView(8, null, grid).findViewById(R.id.hot_office_name)).getText().toString();
		click(grid, 8);
		assertEquals(shown, ((ParentOffice) next(again).getSerializableExtra("parent_office")).getName());
	}

	@Test
	public void officesPageShowsTheTreeAndAChildOpensItsQuestions() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView parents = (ListView) main.findViewById(R.id.office_tree_parent);
		ListView children = (ListView) main.findViewById(R.id.office_tree_child);
		idleUntil(() -> parents.getAdapter() != null && children.getAdapter() != null);
		// Without a cache the tree comes from the server: 21 parents, version 5, and the first
		// parent's children shown.
		assertEquals(21, parents.getAdapter().getCount());
		assertEquals(5, ValraDexPreference.getOfficesVersion(app));
		assertEquals("双眼皮", children.getAdapter().getItem(0));

		// Tapping parent 1 swaps the child list to that parent's 3 children.
		click(parents, 1);
		assertEquals(3, children.getAdapter().getCount());
		assertEquals("月经不调", children.getAdapter().getItem(1));
		click(children, 1);
		Intent intent = next(main);
		assertEquals(OfficesConsultationActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries the parent office (id 11) and the tapped child's index, not the child
		// itself.
		assertEquals(11, ((ParentOffice) intent.getSerializableExtra("parent_office")).getId());
		assertEquals(1, intent.getIntExtra("position", -1));
	}
}
