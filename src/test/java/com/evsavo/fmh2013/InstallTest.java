/*
 * Drives the launcher activity splashSi and the installState singleton through a first install, a
 * repeat start, a missing archive, a device with no free storage, the choice between internal and
 * external storage, the skin picked by screen size and an archive entry that leaves the install
 * folder. launch starts splashSi and runs the main looper through GameStart.nextStartedActivity
 * until splashSi starts another activity. A null result therefore means nothing was started within
 * that wait. DownloadServer serves the skin archives from a local folder, and stopServer shuts it
 * down after each test.
 */
package com.evsavo.fmh2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.evsavo.fmh2013.stubs.DownloadServer;
import com.evsavo.fmh2013.stubs.GameStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The launcher's install of the game data, and the installState rules it rests on. */
public class InstallTest extends GameTestBase {
	/**
	 * Set only by the tests that serve archives and null in the others, which is why stopServer
	 * checks it.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 stops the server at once, without waiting for open exchanges to finish.
			server.stop(0);
		}
	}

	private Intent launch() {
		splashSi launcher = start(splashSi.class);
		// This is null when splashSi starts no activity within the wait, which the warning tests
		// assert.
		return GameStart.nextStartedActivity(launcher);
	}

	@Test
	public void firstStartWithRoomDownloadsTheSkinInstallsAndStartsMain() throws Exception {
		// Registers free space on both storages; noRoomAnywhereWarnsAndInstallsNothing skips this
		// and gets the no-room warning instead.
		GameStart.registerFreeStorage(app);
		server = DownloadServer.start(DownloadServer.ARCHIVES);

		Intent next = launch();

		assertEquals(main.class.getName(), next.getComponent().getClassName());
		// The .nomedia and sd_installed.txt files mark the install, and the skin and data files
		// come out of the served archives; sd_installed.txt is the check file skinByScreenSize
		// gets for a 320x240 screen.
		assertTrue(new File(installFolder(), ".nomedia").exists());
		assertTrue(new File(installFolder(), "sd_installed.txt").exists());
		assertTrue(new File(installFolder(), "skin/hvga_pics.txt").exists());
		assertTrue(new File(installFolder(), "data/game.txt").exists());
	}

	@Test
	public void nextStartDownloadsNothingAndStartsMain() throws Exception {
		GameStart.registerFreeStorage(app);
		server = DownloadServer.start(DownloadServer.ARCHIVES);
		launch();
		// The second launch runs with the server already stopped, so any download would fail;
		// reaching main again shows the existing install was accepted as it is.
		server.stop(0);
		freshProcess();

		Intent next = launch();

		assertEquals(main.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void missingSkinArchiveWarnsAndDoesNotStartMain() throws Exception {
		GameStart.registerFreeStorage(app);
		// An empty temporary folder makes the server answer 404 for every archive name.
		server = DownloadServer.start(Files.createTempDirectory("empty").toFile());

		assertNull(launch());
		assertEquals(text(17), latestDialogTitle());
	}

	@Test
	public void noRoomAnywhereWarnsAndInstallsNothing() {
		// With no registerFreeStorage call, neither storage reports room, and the install folder
		// is never even created.
		assertNull(launch());
		assertEquals(text(26), latestDialogTitle());
		assertFalse(installFolder().exists());
	}

	@Test
	public void storageChoice() throws Exception {
		// Three phases. First, mounted external storage with room gives an external install that
		// is still to be done. Second, with the data already installed inside, the install becomes
		// local and needs nothing. Third, with the external storage removed and the .nomedia
		// marker deleted, the install goes local again and the disk space check does not fail.
		installState state = installState.getInstance();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GameStart.registerFreeStorage(app);
		state.checkInstallSituation(app);
		assertFalse("external storage with room", state.get_install_local());
		assertTrue(state.get_needs_install());
		assertTrue(state.get_is_room_to_install_pics());

		installData();
		freshProcess();
		installState.getInstance().checkInstallSituation(app);
		assertTrue("data already inside", installState.getInstance().get_install_local());
		assertFalse(installState.getInstance().get_needs_install());

		freshProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new File(installFolder(), ".nomedia").delete();
		installState.getInstance().checkInstallSituation(app);
		assertTrue("no external storage", installState.getInstance().get_install_local());
		assertFalse(installState.getInstance().get_unable_to_find_disk_space());
	}

	@Test
	public void skinByScreenSize() {
		// The skin follows the screen size. 960x640 gives retina.zip; 800x480 with the flag true
		// gives wvga_pics.zip and wvga_installed.txt. Both 480x320 and 320x240 fall to hvga.zip,
		// and 320x240 checks sd_installed.txt. Only the first call's return value is asserted.
		assertTrue(installState.set_download_file_strings(960, 640, false));
		assertEquals("retina.zip", installState.get_download_file_string());
		assertTrue(installState.get_file_url().endsWith("/retina.zip"));
		installState.set_download_file_strings(800, 480, true);
		assertTrue(installState.get_file_url().endsWith("/wvga_pics.zip"));
		assertEquals("wvga_installed.txt", installState.get_skin_check_file_string());
		installState.set_download_file_strings(480, 320, false);
		assertTrue(installState.get_file_url().endsWith("/hvga.zip"));
		installState.set_download_file_strings(320, 240, false);
		assertTrue(installState.get_file_url().endsWith("/hvga.zip"));
		assertEquals("sd_installed.txt", installState.get_skin_check_file_string());
	}

	@Test
	public void archiveEntryOutsideTheInstallFolderIsRefused() throws Exception {
		installState state = installState.getInstance();
		state.checkInstallSituation(app);
		installState.set_download_file_strings(480, 320, false);
		installFolder().mkdirs();
		// Writes a zip under the archive's name straight into the install folder, holding one
		// entry, ../escaped.txt, which would land one level above that folder if unpacked by its
		// name.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
				new File(installFolder(), installState.get_download_file_string())))) {
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write(1);
		}
		state.set_unpack_download_required();

		// attemptInstall returns false, nothing appears under the app's files folder, and no
		// .nomedia marker is written, so the refused unpack leaves nothing marked as installed.
		assertFalse(state.attemptInstall());
		assertFalse(new File(app.getFilesDir(), "escaped.txt").exists());
		assertFalse(new File(installFolder(), ".nomedia").exists());
	}
}
