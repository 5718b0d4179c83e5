/*
 * Resets shared state before each Robolectric test, because statics outlive a single test. It
 * clears `installState`'s and `main`'s private statics by reflection, turns Amazon payment off and
 * resets `ShadowPISDLIB`. After each test the last started activity is paused, stopped and
 * destroyed. Helpers create the installed-data folder, start an activity, run the main looper,
 * wait for an engine call, and read the latest dialog title or a text by id.
 */
package com.evsavo.fmh2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evsavo.fmh2013.stubs.ShadowPISDLIB;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** Starts each test as a fresh process would: app statics cleared, the engine stand-in reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected Application app;
	protected ActivityController<? extends Activity> controller;
	/**
	 * Refers to `ShadowPISDLIB`'s call list, which subclasses read and clear.
	 */
	protected final List<String> calls = ShadowPISDLIB.calls;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// These names must match the private static fields; a renamed field makes
		// `getDeclaredField` throw `NoSuchFieldException`, which fails every test.
		for (String name : new String[] { "instance", "file_url", "install_dir_location",
				"install_base_dir_location", "download_file_string", "skin_check_file_string" }) {
			setStatic(installState.class, name, null);
		}
		setStatic(main.class, "twitter", null);
		// `Field.set` unboxes false into the primitive field.
		setStatic(main.class, "logged_into_twitter", false);
		setStatic(main.class, "more_games_ready", false);
		PurchasingManager.setPaid(false);
		ShadowPISDLIB.reset();
	}

	@After
	public void closeActivity() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected File installFolder() {
		// The data folder under the app's internal files directory.
		return new File(app.getFilesDir(), "fmh2013_data");
	}

	/** The game data as an earlier install left it in the internal storage. */
	protected void installData() throws Exception {
		installFolder().mkdirs();
		new File(installFolder(), ".nomedia").createNewFile();
	}

	protected <T extends Activity> T start(Class<T> type) {
		// `setup()` takes the activity through create, start, resume and making it visible; the
		// idle then runs what those steps posted.
		ActivityController<T> started = Robolectric.buildActivity(type).setup();
		controller = started;
		idle();
		return started.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the engine got the call, or 10 s have passed. */
	protected boolean awaitCall(String call) {
		// A wall-clock limit of 10 000 ms; idling every 10 ms lets work posted from background
		// threads reach the engine.
		long end = System.currentTimeMillis() + 10000;
		while (!calls.contains(call) && System.currentTimeMillis() < end) {
			idle();
			SystemClock.sleep(10);
		}
		// Checked once more, so a call that arrives just at the deadline still counts.
		return calls.contains(call);
	}

	protected static String latestDialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	protected static String text(int id) {
		return Language.get_instance().get_translation(id);
	}
}
