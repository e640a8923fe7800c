/*
 * Checks the two start paths of the splash screen. A first start activates the device, stores a
 * located address and opens MainActivity once. A later start, with activation already stored,
 * opens MainActivity only after its timer.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valradex.kj.activities.SplashActivity;
import com.valradex.kj.data.ValraDexPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends AppTestBase {

	@Test
	public void firstStartActivatesLocatesUploadsAndOpensMainOnce() throws Exception {
		placeDevice();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		// peek leaves the intent queued, so the getNextStartedActivity below still finds it.
		idleUntil(() -> shadow.peekNextStartedActivity() != null);

		assertTrue(ValraDexPreference.getActivateFlag(app));
		assertNotNull(ValraDexPreference.getActivateValue(app));
		assertFalse(ValraDexPreference.getClientId(app).isEmpty());
		assertEquals("广州市", ValraDexPreference.getUserAddrCity(app));
		// The stored address is the located one, ending in street, district, city and province
		// joined by commas.
		assertTrue(ValraDexPreference.getUserAddr(app).endsWith(",385号,天河路,天河区,广州市,广东省"));
		Intent main = shadow.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// the 4 s timer fires after the upload already opened the main screen
		idleFor(4500);
		// getNextStartedActivity already consumed the first launch, so null here means the timer
		// started no second MainActivity.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void secondStartSkipsActivationAndOpensMainAfterFourSecondsWithoutAFix() throws Exception {
		ValraDexPreference.setActivateFlag(app, true);
		// A stored flag and value make this start skip activation; the value is checked unchanged
		// at the end.
		ValraDexPreference.setActivateValue(app, "77");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// No location is placed, so only the timer can open the main screen, and at 3 s it has not
		// yet fired.
		idleFor(3000);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("77", ValraDexPreference.getActivateValue(app));
	}
}
