/*
 * Launch activity that gets the game data ready before starting `main`. It asks the `installState`
 * singleton about storage and sets the download names from the screen size in pixels. If data must
 * be installed or the skin is missing, it runs `InstallTask`, which downloads the skin when needed
 * and calls `attemptInstall` off the UI thread. Success starts `main` and finishes this activity.
 * Failure shows warning 17/18. With no usable disk space found, warning 26/27 is shown and the
 * game is not started.
 */
package com.evsavo.fmh2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Launcher: shows the legal splash, downloads the skin for this screen and installs the game data
 * where installState says, then starts main.
 */
public class splashSi extends Activity {
	private static final String APP_TAG = "EvsaVo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashlegal);

		installState install_state = installState.getInstance();
		install_state.checkInstallSituation(getApplicationContext());
		if (install_state.get_unable_to_find_disk_space()) {
			displayWarning(26, 27);
			// Returning here leaves the splash and the warning on screen; `main` is never started.
			return;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		installState.set_download_file_strings(dm.widthPixels, dm.heightPixels,
				install_state.get_is_room_to_install_pics());
		boolean download_skin = !install_state.is_skin_already_installed();

		// Either a missing data install or a missing skin needs the task; otherwise the game
		// starts at once.
		if (install_state.get_needs_install() || download_skin) {
			new InstallTask(download_skin).execute();
		} else {
			startGame();
		}
	}

	private void startGame() {
		startActivity(new Intent(this, main.class));
		// Finishing removes the splash from the back stack, so Back from the game doesn't return
		// to it.
		finish();
	}

	private void displayWarning(int title, int message) {
		// The dialog gets only a title and message, no buttons.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(Language.get_instance().get_translation(title));
		alertDialog.setMessage(Language.get_instance().get_translation(message));
		alertDialog.show();
	}

	/** Downloads the skin when asked, then unpacks it with the game data, off the UI thread. */
	private class InstallTask extends AsyncTask<Void, Void, Boolean> {
		private final boolean download_skin;

		InstallTask(boolean download_skin) {
			this.download_skin = download_skin;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			installState install_state = installState.getInstance();
			if (download_skin) {
				File base_dir = new File(installState.get_install_base_dir_string());
				// The result of `mkdirs` is not checked; a folder that can't be made makes the
				// `FileOutputStream` below throw, and the task returns false.
				base_dir.mkdirs();
				Log.i(APP_TAG, "splashSi - downloading " + installState.get_file_url());
				// Try-with-resources closes both streams on success and on failure.
				try (InputStream in = new URL(installState.get_file_url()).openStream();
						OutputStream out = new FileOutputStream(new File(base_dir,
								installState.get_download_file_string()))) {
					byte[] data = new byte[8192];
					int count;
					// Copies in 8 KB chunks until `read` returns -1 at the end of the stream.
					while ((count = in.read(data)) != -1) {
						out.write(data, 0, count);
					}
				} catch (Exception e) {
					Log.e(APP_TAG, "splashSi - download failed: " + e);
					// A failed download skips `attemptInstall` entirely and leads to warning
					// 17/18.
					return false;
				}
				// Marks the downloaded file for unpacking, so `attemptInstall` unpacks it along
				// with the game data.
				install_state.set_unpack_download_required();
			}
			return install_state.attemptInstall();
		}

		@Override
		protected void onPostExecute(Boolean installed) {
			// Runs on the UI thread once `doInBackground` has returned.
			if (installed) {
				startGame();
			} else {
				displayWarning(17, 18);
			}
		}
	}
}
