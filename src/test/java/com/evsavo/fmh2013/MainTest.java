/*
 * Starts the game activity main under Robolectric with PISDLIB shadowed by ShadowPISDLIB, and
 * checks the engine calls recorded as strings in calls. The tests cover start, startup errors,
 * touch and key input, pause and resume, and the more-games dialog. Most tests install the game
 * data first. Without it, ShadowPISDLIB reports a display width of -1 unless displayWidth is set,
 * and main takes its fallbacks: going back to splashSi, the post-install warning or the disk
 * warning. ShadowPISDLIB's static fields, such as startupError and soundEnabled, set the engine's
 * answers.
 */
package com.evsavo.fmh2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.evsavo.fmh2013.stubs.ShadowPISDLIB;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

/** The game activity: start, startup errors, input, lifecycle and more games. */
public class MainTest extends GameTestBase {
	/**
	 * A subclass whose GetStore returns DISABLED_STORE, used to reach main's branch where
	 * purchasing is off.
	 */
	public static class DisabledStoreMain extends main {
		@Override
		public InAppStoreType GetStore() {
			return InAppStoreType.DISABLED_STORE;
		}
	}

	@Test
	public void startWithDataInstalledRunsThroughToTheGameView() throws Exception {
		installData();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567");
		main game = start(main.class);

		assertTrue(calls.contains("PISDSetSecureId(1234567)"));
		assertTrue(calls.contains("PISDClearPurchaseList()"));
		// The order is checked: the exit flag is cleared before main registers itself with the
		// engine.
		assertTrue(calls.indexOf("PISDClearExitRequested()") < calls.indexOf("PISDRegisterActivity(main)"));
		PISDVIEW view = (PISDVIEW) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// Each callback on the view's fake surface holder is called by hand with a 320x470
		// surface. The last engine call must then be PISDSetSurface with those sizes; its first
		// argument is whether a surface was passed.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(view.getHolder(), 0, 320, 470);
		}
		assertTrue(calls.get(calls.size() - 1).matches("PISDSetSurface\\(\\w+, 320, 470\\)"));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		assertFalse(game.isFinishing());
	}

	@Test
	public void secureIdAndDisabledStoreBranches() throws Exception {
		installData();
		// This ANDROID_ID is not passed through as it is: the id sent to the engine is 41 followed
		// by twelve digits, as the pattern below requires.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		start(DisabledStoreMain.class);

		String secureId = calls.stream().filter(c -> c.startsWith("PISDSetSecureId(")).findFirst().get();
		assertTrue(secureId, secureId.matches("PISDSetSecureId\\(41\\d{12}\\)"));
		// With the store disabled, purchasing is reported as unavailable (0) and the purchase list
		// is never cleared.
		assertTrue(calls.contains("PISDSetPurchasingAvailable(0)"));
		assertFalse(calls.contains("PISDClearPurchaseList()"));
	}

	@Test
	public void engineThatCannotStartWithoutAnInstallGoesToTheLauncher() {
		// There is no installData here, so ShadowPISDLIB answers -1 for the display width; main
		// then starts splashSi and finishes without registering with the engine.
		main game = start(main.class);

		assertEquals(splashSi.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(game.isFinishing());
		assertFalse(calls.contains("PISDRegisterActivity(main)"));
	}

	@Test
	public void startupErrorAfterAnInstallShowsThePostInstallWarning() {
		// A real install through installState runs first, so the startup error set next happens
		// after an install. It gets the post-install warning text(22), and no activity is started.
		installState install_state = installState.getInstance();
		install_state.checkInstallSituation(app);
		assertTrue(install_state.attemptInstall());
		ShadowPISDLIB.startupError = 1;
		main game = start(main.class);

		assertEquals(text(22), latestDialogTitle());
		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(calls.contains("PISDRegisterActivity(main)"));
	}

	@Test
	public void unseenInstallMarkerShowsTheDiskWarning() {
		// A fixed width skips the shadow's .nomedia check, so the engine reports a screen while no
		// install marker exists; main then shows the disk warning and does not register.
		ShadowPISDLIB.displayWidth = 320;
		start(main.class);

		assertEquals(text(24), latestDialogTitle());
		assertFalse(calls.contains("PISDRegisterActivity(main)"));
	}

	@Test
	public void engineAsksForTheStartupWarning() throws Exception {
		installData();
		start(main.class).displayStartupWarning();

		assertEquals(text(11), latestDialogTitle());
	}

	@Test
	public void inputReachesTheEngine() throws Exception {
		installData();
		main game = start(main.class);
		// spool is private in main, so it is read by reflection to reach the shadow of its
		// SoundPool.
		java.lang.reflect.Field spool = main.class.getDeclaredField("spool");
		spool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((android.media.SoundPool) spool.get(game));

		long now = SystemClock.uptimeMillis();
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
		// Down and move play no click; only the up plays it, and only while the engine reports
		// sound as enabled (soundEnabled 1).
		assertFalse(sounds.wasResourcePlayed(R.raw.click));
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
		assertTrue(calls.containsAll(java.util.List.of("PISDTouchDown(10, 20)", "PISDTouchMove(15, 25)",
				"PISDTouchUp(30, 40)")));
		assertTrue(sounds.wasResourcePlayed(R.raw.click));

		sounds.clearPlayed();
		ShadowPISDLIB.soundEnabled = 0;
		game.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 40, 0));
		assertFalse(sounds.wasResourcePlayed(R.raw.click));

		// The menu key is consumed on both down and up; back is passed to the engine, and the
		// activity does not finish.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		game.onBackPressed();
		assertTrue(calls.contains("PISDAndroidBackButtonPressed()"));
		assertFalse(game.isFinishing());
	}

	@Test
	public void pauseStopsBatteryLevelsAndResumeBringsThemBack() throws Exception {
		installData();
		start(main.class);

		controller.pause();
		assertTrue(calls.contains("PISDPause()"));
		// While the activity is paused, a battery broadcast with level 15 reaches no engine call;
		// after resume, level 80 does.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15));
		idle();
		assertFalse(calls.contains("PISDSetBatteryLevel(15)"));

		calls.clear();
		controller.resume();
		assertTrue(calls.contains("PISDResume()"));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		idle();
		assertTrue(calls.contains("PISDSetBatteryLevel(80)"));
	}

	@Test
	public void moreGamesShowOnlyOnceTheAdViewIsReady() throws Exception {
		installData();
		// Only create is run here, not the full setup. The first more-games call shows no dialog;
		// after the main looper has run, the same call shows the More games dialog.
		controller = org.robolectric.Robolectric.buildActivity(main.class).create();
		main game = (main) controller.get();
		game.display_more_games_games();
		assertNull(ShadowDialog.getLatestDialog());

		idle();
		game.display_more_games_games();
		assertEquals("More games", latestDialogTitle());
	}
}
