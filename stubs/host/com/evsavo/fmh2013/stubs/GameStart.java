/*
 * The start (no test): runs the game under Robolectric as Android runs it. It launches the
 * manifest's launcher activity on a device with free storage, the download and billing stand-ins
 * in place, lets it install the game data and start main, and prints the app's log.
 * Run: mvn -B test-compile exec:exec
 */
package com.evsavo.fmh2013.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GameStart.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Free space a device gives: 1 GiB on the internal and the external storage. */
	public static void registerFreeStorage(Application application) {
		ShadowStatFs.registerStats(application.getFilesDir(), 262144, 262144, 262144);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
	}

	/** Runs the main looper until the activity starts another one, or 10 s have passed. */
	public static Intent nextStartedActivity(Activity activity) {
		long end = System.currentTimeMillis() + 10000;
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		}
		return next;
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Application application = RuntimeEnvironment.getApplication();
		registerFreeStorage(application);
		DownloadServer.start(DownloadServer.ARCHIVES);
		GooglePlayBilling.register(application);

		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		System.out.println("START: launching " + launch.getComponent().getClassName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		Intent game = nextStartedActivity(launcher);
		if (game == null) {
			throw new AssertionError("the launcher started no game");
		}
		System.out.println("START: the launcher started " + game.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(
				Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game)
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("START: " + main.getClass().getSimpleName() + " shows "
				+ ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
		System.out.println("START: engine calls " + ShadowPISDLIB.calls);
	}
}
