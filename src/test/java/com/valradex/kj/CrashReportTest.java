/*
 * Checks that the default uncaught-exception handler, installed once the splash screen is set up,
 * posts a crash report to the test server, shows a toast and exits the process with status 10. A
 * temporary SecurityManager catches that exit so the JVM keeps running. The new report is then
 * read by its index in the server's list.
 */
package com.valradex.kj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valradex.kj.activities.SplashActivity;
import com.valradex.kj.exception.DefaultExceptionHandler;

import java.security.Permission;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CrashReportTest extends AppTestBase {

	@Test
	@SuppressWarnings("removal")
	public void uncaughtExceptionSendsTheReportAndEndsTheProcess() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof DefaultExceptionHandler);
		// Reports already on the server are counted so that get(before) below reads the first one
		// sent by this test.
		int before = server.crashReports().size();
		cutPlainHttp();

		// the handler ends the JVM: its exit is intercepted here
		SecurityManager previous = System.getSecurityManager();
		// A one-element array lets the anonymous manager record the status; -1 stays if no exit is
		// attempted.
		final int[] exitStatus = { -1 };
		System.setSecurityManager(new SecurityManager() {
			// Allowing every permission keeps the test's own calls, including restoring the
			// previous manager, from being refused.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit intercepted");
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(),
					new IllegalStateException("boom", new NullPointerException("root cause")));
		} catch (SecurityException expected) {
			// the exit
		} finally {
			System.setSecurityManager(previous);
		}
		assertEquals(10, exitStatus[0]);
		idleUntil(() -> server.crashReports().size() > before);
		Map<String, String> report = server.crashReports().get(before);
		assertTrue(report.get("exception").startsWith("boom\n"));
		assertTrue(report.get("exception").contains("NullPointerException: root cause"));
		assertEquals("com.valradex.kj", report.get("appname"));
		assertEquals("2.2", report.get("appversion"));
		assertTrue(report.get("osversion").startsWith("Product Model: "));
		assertEquals("send error log", ShadowToast.getTextOfLatestToast());
	}
}
