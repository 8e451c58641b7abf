/*
 * Drives the app screen by screen inside Robolectric. start restores the saved device storage,
 * hooks the tab host, and follows the launch intent and every activity started after it. It then
 * optionally logs in a user from a system property and saves the app's data directory back. follow
 * builds each activity, runs the looper, waits for the cores when a user is stored, renders the
 * decor view to a numbered PNG, and remembers any LoginActivity in login. delete and copy are
 * recursive directory helpers used for both the storage and the screenshots.
 */
package com.meldator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garlero.vphone.R;
import com.meldator.common.PreferencesUtil;
import com.meldator.core.UCore;
import com.meldator.ui.activitys.LoginActivity;
import com.meldator.ui.view.AutoEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the app in its host, as a phone does: the launcher activity from the manifest, then each
 * activity a screen starts; the main looper runs long enough for the cores to log in, and every
 * screen reached is saved as target/screens/NN-Name.png. The app's storage (preferences, database)
 * is kept in target/device between starts, as on a phone: a fresh device shows the log in screen,
 * a saved user the tab screen. -Dvphone.user=<phone>:<password> logs that user in on the log in
 * screen. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

	private static final File STORAGE = new File("target/device");
	private static final File SCREENS = new File("target/screens");

	/**
	 * Count of saved screens, shared by both follow calls. It numbers the PNG files and caps the
	 * walk at 20 screens in total.
	 */
	private int screens;
	/**
	 * The last LoginActivity reached, or null; start types in credentials only when one was shown.
	 */
	private Activity login;

	@Test
	public void start() throws Exception {
		// The storage goes back in place before the Application is created, as it reads it.
		Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.garlero.vphone-dataDir");
		// copy does nothing when target/device does not exist yet, which is the fresh-device case.
		copy(STORAGE.toPath(), data);
		Application app = RuntimeEnvironment.getApplication();
		// Must run before any activity is built, so the tab children get their parent.
		AppTestSupport.hostTabs();
		// Screens from an earlier run are removed, so numbering starts again from 01.
		delete(SCREENS.toPath());
		SCREENS.mkdirs();
		follow(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String user = System.getProperty("vphone.user");
		if (login != null && user != null) {
			// The user's part: -Dvphone.user=<phone>:<password> is typed in and sent; a number the
			// backend does not know yet is registered there first.
			String[] pw = user.split(":", 2);
			try {
				AppTestSupport.register(pw[0], pw[1]);
			} catch (AssertionError registered) {
				// the backend refuses a code for a number it knows: log in as that user
			}
			((AutoEditText) login.findViewById(R.id.login_edit_account)).setText(pw[0]);
			((AutoEditText) login.findViewById(R.id.login_edit_pwd)).setText(pw[1]);
			login.findViewById(R.id.img_btn_login).performClick();
			// The result of this wait is not checked; if nothing was started, follow receives null
			// and saves nothing more.
			AppTestSupport.waitFor(20000, () -> login.isFinishing());
			follow(app, shadowOf(app).getNextStartedActivity());
		}
		// The old copy is deleted first, so files the app removed during this run do not come back
		// on the next start.
		delete(STORAGE.toPath());
		copy(Path.of(app.getApplicationInfo().dataDir), STORAGE.toPath());
	}

	/** Starts intent, then each activity the screens start; saves each screen that stays. */
	private void follow(Application app, Intent intent) throws Exception {
		// The 20-screen cap stops activities that keep starting each other from looping forever.
		while (intent != null && screens < 20) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup() runs the activity through create, start, resume and visible, so its views
			// are ready to draw.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			AppTestSupport.idle(1000);
			// An activity that finishes during its own start-up is followed but not saved.
			if (!activity.isFinishing()) {
				// With a stored user the cores log in on start, so the screenshot waits up to 30 s
				// for UCore to be online, then one more second for the screen to update.
				if (PreferencesUtil.hasUserInfo()) {
					AppTestSupport.waitFor(30000, () -> UCore.getInstance().isOnline());
					AppTestSupport.idle(1000);
				}
				File png = new File(SCREENS, String.format("%02d-%s.png", ++screens, cls.getSimpleName()));
				save(activity.getWindow().getDecorView(), png);
				System.out.println("screen: " + png);
				if (activity instanceof LoginActivity) {
					login = activity;
				}
			}
			// Each call takes one intent from the queue of started activities; null ends the walk.
			intent = shadowOf(app).getNextStartedActivity();
		}
	}

	private static void save(View view, File png) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.isDirectory(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse path order visits children before their directory, so each directory is
				// already empty when it is deleted.
				for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> files = Files.walk(from)) {
			// walk yields the root first and parents before children, so each directory exists
			// before its files are copied into it.
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolving by string rather than by Path keeps working when the two paths belong
				// to different file system providers.
				Path t = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else {
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
