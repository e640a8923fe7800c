package com.valradex.kj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.valradex.kj.app.MyVolley;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import server.ClinicServer;

/** Helpers shared by the tests: the server replacement, the device's place, and waiting for answers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

	protected static ClinicServer server;
	protected Application app;
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void setUpDevice() throws Exception {
		if (server == null) {
			server = ClinicServer.startInProcess();
		}
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@After
	public void restoreHandlerAndStopRequests() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		MyVolley.getRequestQueue().stop();
		setServerReachable(true);
	}

	/** Out of reach, the app's requests go to a port where nothing listens, as with the network down. */
	protected static void setServerReachable(boolean reachable) {
		System.setProperty("http.proxyPort", String.valueOf(reachable ? server.getPort() : closedPort()));
		System.setProperty("https.proxyPort", String.valueOf(reachable ? server.getTlsPort() : closedPort()));
	}

	/** Plain http goes nowhere, so only what is sent over https arrives. */
	protected static void cutPlainHttp() {
		System.setProperty("http.proxyPort", String.valueOf(closedPort()));
	}

	static int closedPort() {
		try (ServerSocket closed = new ServerSocket(0)) {
			return closed.getLocalPort();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Puts the device in Guangzhou, Tianhe: a GPS fix and the geocoder's address for it. */
	protected void placeDevice() {
		placeDevice(true);
	}

	/** A GPS fix in Guangzhou, Tianhe, and the geocoder's address for it only when it knows one. */
	protected void placeDevice(boolean addressKnown) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(23.13);
		location.setLongitude(113.32);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		if (!addressKnown) {
			return;
		}
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("广东省");
		address.setLocality("广州市");
		address.setSubLocality("天河区");
		address.setThoroughfare("天河路");
		address.setSubThoroughfare("385号");
		shadowOf(SDKInitializer.getGeocoder()).setFromLocation(Collections.singletonList(address));
	}

	/** Runs the main looper (where Volley delivers) until done holds, for at most 15 s. */
	protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue("timed out waiting", done.getAsBoolean());
	}

	/** Runs the main looper for the given real time, so that nothing more than expected happens. */
	protected static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Calls the server as another party would (the doctor, or a user set up for the test). */
	protected static JsonObject call(String action, String... keyValues) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://app.clinic-service.example/api/m.php?action="
				+ action).openConnection();
		conn.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}
}
