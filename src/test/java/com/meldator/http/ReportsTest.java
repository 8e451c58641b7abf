/*
 * Triggers reports the app sends in the background and confirms each one by reading lines appended
 * to the backend log after a mark taken just before the action. The share test answers
 * WXEntryActivity with a successful reply and expects a share-count line with the user's uid and
 * number. The crash tests push an exception through CrashHandler, or write saved report files and
 * ask for them to be sent, then look for the report text.
 */
package com.meldator.http;

import static com.meldator.AppTestSupport.registerAndLogin;
import static com.meldator.AppTestSupport.BACKEND_LOG;
import static com.meldator.AppTestSupport.logged;
import static com.meldator.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import com.garlero.vphone.wxapi.WXEntryActivity;
import com.meldator.UApplication;
import com.meldator.common.CrashHandler;
import com.meldator.common.UConfig;
import com.meldator.http.result.RegisterResult;
import com.tencent.mm.sdk.modelbase.BaseResp;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports the app sends without showing their answer, against the stand-in backend: the
 * share count and the crash report (the start-up use report: StartActivityTest). The backend's log shows what it took.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * A generous limit, since each report goes out over HTTP on a background thread.
	 */
	private static final long WAIT = 20000;

	@Test
	public void shareCountAfterWeChatAnswersOk() throws Exception {
		RegisterResult user = registerAndLogin("secret1");
		// Only log text after this offset counts, so lines from earlier tests cannot satisfy the
		// check.
		long mark = BACKEND_LOG.length();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// An anonymous subclass with only errCode set serves as the reply.
		BaseResp ok = new BaseResp() {
		};
		ok.errCode = BaseResp.ErrCode.ERR_OK;
		entry.onResp(ok);
		// counted for the signed-in user (the backend checks the sign)
		assertTrue("share not counted", waitFor(WAIT, () -> logged(mark, "http sharecount uid="
				+ user.getUid() + " number=" + user.getNumber() + " sharetype="
				+ UConfig.WEBCHATFRIENDS + " -> 1")));
		// Once it has handled the reply, the entry activity finishes itself.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void crashReportIsUploaded() {
		long mark = BACKEND_LOG.length();
		// A random marker ties the uploaded report to this run.
		String marker = "crash " + UUID.randomUUID();
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(UApplication.getApplication());
		// Called directly instead of throwing, so the test thread survives.
		handler.uncaughtException(Thread.currentThread(), new IllegalStateException(marker));
		assertTrue("no crash report", waitFor(WAIT,
				() -> logged(mark, "crash report:\njava.lang.IllegalStateException: " + marker)));
	}

	@Test
	public void savedCrashReportsAreUploadedAtStart() throws Exception {
		long mark = BACKEND_LOG.length();
		String marker = "crash " + UUID.randomUUID();
		UApplication app = UApplication.getApplication();
		// reports saved offline by earlier runs: an empty one, then one with its stack
		app.openFileOutput("crash-1", 0).close();
		try (OutputStream out = app.openFileOutput("crash-2", 0)) {
			out.write(marker.getBytes(StandardCharsets.UTF_8));
		}
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(app);
		// Reads the saved files from the app's files directory and uploads them.
		handler.checkUnsendReport();
		assertTrue("saved report not uploaded", waitFor(WAIT, () -> logged(mark, "crash report:\n" + marker)));
	}
}
