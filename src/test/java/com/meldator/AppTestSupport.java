/*
 * Helpers shared by the tests. waitFor and idle pump the main looper in real time. register and
 * registerAndLogin create users through HTTPInterface, reading the verify code back from the
 * backend's log. hostTabs patches the host so TabActivity's tab children can be created. Reply
 * turns HTTPInterface's callbacks into a blocking await, and because its wait runs the main
 * looper, callbacks posted there get delivered.
 */
package com.meldator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.os.Bundle;
import android.os.Looper;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import com.meldator.common.EncryptUtil;
import com.meldator.http.HTTPInterface;
import com.meldator.http.HTTPResponseListener;
import com.meldator.http.result.BaseResult;
import com.meldator.http.result.RegisterResult;
import com.meldator.ui.activitys.TabActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: waiting while the app's main looper runs, and a registered user of the
 * stand-in backend (started by stubs/start), made through the app's own HTTPInterface.
 * Each test class runs in its own JVM (surefire reuseForks=false), as the app's cores are
 * process-wide singletons.
 */
public final class AppTestSupport {

	/**
	 * Supplies newPhone's last digit, so up to ten calls within the same millisecond still give
	 * different numbers.
	 */
	private static int serial;

	private AppTestSupport() {
	}

	/** Runs the main looper until cond holds; false when ms pass first. */
	public static boolean waitFor(long ms, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The looper is idled before the condition is checked, so a condition that holds after
			// the queued tasks returns true at once, even with ms 0.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Sleeping gives background threads time to make progress between looper passes.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait as if it had timed out.
				return false;
			}
		}
	}

	/** Runs the main looper for ms. */
	public static void idle(long ms) {
		// A condition that never holds turns waitFor into a looper run of fixed length.
		waitFor(ms, () -> false);
	}

	/** A mobile number that no earlier run has registered. */
	public static synchronized String newPhone() {
		// Example: a clock whose last eight digits are 00012345, with serial 7, gives 13000123457.
		// The time part repeats every 100000000 ms.
		long t = System.currentTimeMillis() % 100000000L;
		return String.format("13%08d%d", t, serial++ % 10);
	}

	/** The upper-case MD5 the app sends as the password. */
	public static String md5(String pwd) {
		// Peer logs in to XMPP with this same hash, so it must match what the app sends.
		return EncryptUtil.MD5(pwd).toUpperCase();
	}

	/** The backend's log (stubs/start): what it was asked and answered. */
	public static final File BACKEND_LOG = new File("target/stubs/backend.log");

	/** Whether the backend logged text after mark (BACKEND_LOG.length() taken before). */
	public static boolean logged(long mark, String text) {
		try {
			byte[] all = Files.readAllBytes(BACKEND_LOG.toPath());
			// mark is a byte offset into the log. A missing log, or a mark past the end of the
			// file, throws, and the catch turns that into false.
			return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8).contains(text);
		} catch (Exception e) {
			return false;
		}
	}

	/** The last verify code the backend logged for phone and type (SMS is not rebuilt). */
	public static String verifyCode(String phone, int type) throws Exception {
		Pattern p = Pattern.compile("verify code for " + phone + " \\(type " + type + "\\): (\\d+)");
		String code = null;
		List<String> lines = Files.readAllLines(BACKEND_LOG.toPath(),
				StandardCharsets.UTF_8);
		// The whole log is scanned and the last match kept, so a code logged later wins; the
		// result is null when none was logged.
		for (String line : lines) {
			Matcher m = p.matcher(line);
			if (m.find()) {
				code = m.group(1);
			}
		}
		return code;
	}

	/** Answers of one request made through HTTPInterface. */
	public static class Reply implements HTTPResponseListener<BaseResult> {
		public BaseResult result;
		public Throwable error;
		/**
		 * Set by either callback; result stays null when the request failed.
		 */
		public boolean done;

		@Override
		public void onRequestFinished(BaseResult r, int statusCode, int requestCode) {
			result = r;
			done = true;
		}

		@Override
		public void onFailure(int statusCode, Throwable e, int requestCode) {
			error = e;
			done = true;
		}

		/** Waits for the answer and returns the result (asserts one came). */
		public BaseResult await() {
			// Asserts that an answer came within 20 s and then that it was a success; a failure
			// message carries the error.
			assertTrue("no answer from the backend", waitFor(20000, () -> done));
			assertNotNull("request failed: " + error, result);
			return result;
		}
	}

	/** Registers a new user with password pwd: get code, check code, register. */
	public static RegisterResult register(String phone, String pwd) throws Exception {
		HTTPInterface http = HTTPInterface.getInstance();
		Reply r = new Reply();
		// The leading 1 matches the type that verifyCode looks up below.
		http.getCodeInterface(1, phone, r, 4);
		assertTrue(r.await().isValid());
		// A fresh Reply is used for each request, since done stays true once it is set.
		r = new Reply();
		http.checkCodeInterface(1, phone, verifyCode(phone, 1), r, 6);
		assertTrue(r.await().isValid());
		r = new Reply();
		http.registerInterface(phone, "", md5(pwd), r, 3);
		RegisterResult res = (RegisterResult) r.await();
		assertTrue(res.isValid());
		return res;
	}

	/**
	 * The host's part for the main screen, whose tabs LocalActivityManager starts: Robolectric has
	 * no SDK sandbox service (the platform flag that asks for it goes off), and gives such activities
	 * no parent (each tab gets the TabActivity as parent before it is created).
	 */
	public static void hostTabs() {
		// Replaces the static flags object with a proxy that answers false for
		// sandboxActivitySdkBasedContext and forwards every other call to the original.
		FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// The proxy check keeps repeated calls from wrapping one proxy in another.
		if (!Proxy.isProxyClass(flags.getClass())) {
			ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
					FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class },
					(proxy, m, args) -> m.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE
							: m.invoke(flags, args)));
		}
		UApplication.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			private TabActivity tab;

			@Override
			public void onActivityPreCreated(Activity a, Bundle b) {
				// The TabActivity is seen before its tabs are created, so tab is already set when
				// a tab class appears; a tab built with no TabActivity seen gets a null parent.
				if (a instanceof TabActivity) {
					tab = (TabActivity) a;
				} else if (Arrays.asList(TabActivity.ConValue.mTabClassArray).contains(a.getClass())) {
					shadowOf(a).setParent(tab);
				}
			}

			// Only pre-create matters here; these empty methods exist because the interface
			// requires them.
			public void onActivityCreated(Activity a, Bundle b) { }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle b) { }
			public void onActivityDestroyed(Activity a) { }
		});
	}

	/** The main screen, with the phone tab shown. */
	public static TabActivity startTabs() {
		// Each call registers another lifecycle callback on the application.
		hostTabs();
		return Robolectric.buildActivity(TabActivity.class).setup().get();
	}

	/** Registers a new user and logs the app in as it does after an HTTP log in. */
	public static RegisterResult registerAndLogin(String pwd) throws Exception {
		String phone = newPhone();
		RegisterResult res = register(phone, pwd);
		// Bypasses the log in screen by handing the registration result to the app as if its own
		// HTTP log in had returned it.
		UApplication.getApplication().onHTTPLoginSuccess(res, phone, pwd, md5(pwd));
		return res;
	}
}
