/*
 * Decides where the app's data bundle lives on the device and unpacks it there.
 * checkInstallSituation must run first: it records the context and picks external or internal
 * storage. It prefers an existing install (a data directory holding a .nomedia marker) and
 * otherwise a volume with enough free space, then sets the static path strings and the
 * needs_install, install_local and disk-space flags. set_download_file_strings then picks a
 * screen-size-specific archive name, URL and skin marker name. attemptInstall unpacks an optional
 * downloaded archive plus the bundled data.zip asset into the chosen directory, writing marker
 * files as it goes. State lives in one lazily created instance plus static strings, so every
 * caller sees the same paths and flags.
 */
package com.evsavo.fmh2013;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Only one instance exists, obtained through getInstance, since the constructor is private.
 */
public class installState {
	/**
	 * Created on the first getInstance call and then kept.
	 */
	private static installState instance 				= null;
	/**
	 * Stored by checkInstallSituation; every method that resolves internal storage through
	 * getFilesDir depends on it, so none of them may run before that call.
	 */
	private Context this_context							= null;
	
	private static final String APP_TAG					= "EvsaVo";
	private static final String INSTALL_DIR				= "/fmh2013_data";

	/**
	 * Gate the optional verbose logging; the install flag covers the per-entry messages during
	 * unzip. Some messages are logged regardless of these flags.
	 */
	private boolean display_debug						= false;
	private boolean display_install_debug				= false;

	/**
	 * Package-private, so code in the same package can read them directly; each branch of
	 * checkInstallSituation sets all three together.
	 */
	boolean needs_install								= false;
	boolean unable_to_find_disk_space					= false;
	/**
	 * True means the app's files directory from the context, false means the external storage
	 * root.
	 */
	boolean install_local								= false;

	/**
	 * Free megabytes that must be strictly exceeded for a volume to be chosen for a new install.
	 */
	private final int INSTALL_SPACE_REQUIRED_MB			= 160;
	/**
	 * Larger threshold, also strict, that marks a volume as roomy enough for the picture bundle;
	 * see is_truck_loads_free_space.
	 */
	private final int LOADSA_MB							= 350;
	/**
	 * Set only at the end of a full checkInstallSituation pass; the early return when no space is
	 * found leaves it false, so the next call re-evaluates.
	 */
	private boolean setup								= false;
	private boolean install_completed					= false;
	/**
	 * Set by an IO failure in attemptInstall or create_skin_check_file and not cleared there;
	 * checkInstallSituation clears it when called again.
	 */
	private boolean unable_to_install					= false;
	/**
	 * The two directory strings are filled by checkInstallSituation and the rest by
	 * set_download_file_strings; they stay null until those run.
	 */
	static String file_url;
	static String install_dir_location;
	static String install_base_dir_location;
	static String download_file_string;
	static String skin_check_file_string;
	/**
	 * Tells attemptInstall to unzip the downloaded archive before the bundled asset; cleared after
	 * a successful install.
	 */
	private boolean unpack_download_required			= false;
	private boolean should_install_pics					= false;
	private boolean is_room_to_install_pics				= false;

	public boolean get_unpack_download_required() {
		return unpack_download_required;
	}

	public void set_unpack_download_required() {
		unpack_download_required = true;
	}

	public void clear_unpack_download_required() {
		unpack_download_required = false;
	}

	public boolean get_install_local() {
		return install_local;
	}

	public boolean get_needs_install() {
		return needs_install;
	}

	public void clear_unable_to_find_disk_space() {
		unable_to_find_disk_space = false;
	}

	public boolean get_unable_to_find_disk_space() {
		return unable_to_find_disk_space;
	}

	/**
	 * Storage root (files directory or external root) without the data subdirectory.
	 */
	public static String get_install_dir_string() {
		return install_dir_location;
	}

	/**
	 * Storage root plus the fmh2013_data subdirectory, which is where attemptInstall unpacks.
	 */
	public static String get_install_base_dir_string() {
		return install_base_dir_location;
	}

	public boolean isSetup() {
		return setup;
	}

	public boolean was_install_completed(){
		return install_completed;
	}

	public boolean was_unable_to_install(){
		return unable_to_install;
	}

	public static String get_download_file_string() {
		return download_file_string;
	}

	public static String get_skin_check_file_string() {
		return skin_check_file_string;
	}

	public static String get_file_url() {
		return file_url;
	}

	public boolean get_should_install_pics() {
		return should_install_pics;
	}

	public void set_should_install_pics() {
		should_install_pics = true;
	}

	public void clear_should_install_pics() {
		should_install_pics = false;
	}

	/**
	 * Only checkInstallSituation sets this, only to true, and nothing resets it.
	 */
	public boolean get_is_room_to_install_pics() {
		return is_room_to_install_pics;
	}

	/**
	 * Synchronized so two threads on first use cannot create two instances; the other methods have
	 * no locking.
	 */
	public static synchronized installState getInstance(){
		if(instance == null){
			instance = new installState();
		}
		return instance;
	}

	private installState(){
	}

	public void checkInstallSituation(Context context){
		// A completed earlier pass is reused unless it left an install pending or failed; in those
		// cases the failure flag is cleared and everything is re-evaluated, since storage may have
		// changed.
		if (isSetup()) {
			if (unable_to_install || needs_install) {
				unable_to_install = false;
			} else {
				if (display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - already initialised, early exit");
				}
				return;
			}
		}
		if(display_debug) {
			Log.i(APP_TAG, "installState::checkInstallSituation() called");			
		}
	  
		this_context = context;
		
		// With mounted external storage the order is: existing external install, existing internal
		// install, external with space, internal with space. For example, with no install yet, 120
		// MB free externally and 500 MB internally, the external space test fails (120 is not
		// above 160) and internal is chosen.
		if(is_external_storage()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::checkInstallSituation() - Not installed on internal card - external storage present");
			}
			
			// The first call looks for the folder and its .nomedia marker; the second, with the
			// update-marker argument, decides between up to date and still needing an install.
			if(is_app_installed_externally(false)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - External Storage Found (already present)");
				}
				if(is_app_installed_externally(true)){
					install_local = false;
					needs_install = false;
					unable_to_find_disk_space = false;
				} else {
					install_local = false;
					needs_install = true;
					unable_to_find_disk_space = false;
				}
			} else if(is_app_installed_internally(false)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)");
				}
				if(is_app_installed_internally(true)){
					needs_install = false;
					install_local = true;
					unable_to_find_disk_space = false;
				} else {
					needs_install = true;
					install_local = true;
					unable_to_find_disk_space = false;
				}
			} else if(is_ample_free_space(false)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Using External Storage (ample space)");
				}
				needs_install = true;
				install_local = false;
				unable_to_find_disk_space = false;
			}else if(is_ample_free_space(true)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (ample space)");
				}
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
			} else {
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no free space anywhere?");
				}
				// Nothing fits, so the flags report the problem.
				unable_to_find_disk_space = true;
				needs_install = true;
				install_local = false;
				// Returning here leaves setup false and the directory strings unchanged (null on a
				// first run), so callers must check get_unable_to_find_disk_space before using the
				// paths.
				return; // if this happens then there is no install drive
			}
		} else {
			// Without mounted external storage only the internal files directory is considered.
			if(is_app_installed_internally(false)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage (already present)");
				}
				if(is_app_installed_internally(true)){
					needs_install = false;
					install_local = true;
					unable_to_find_disk_space = false;
				} else {
					needs_install = true;
					install_local = true;
					unable_to_find_disk_space = false;
				}
			} else if(is_ample_free_space(true)){
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Using Internal Storage");
				}
				needs_install = true;
				install_local = true;
				unable_to_find_disk_space = false;
				
			}else { // SD card, no disk space?  ... how did the app boot to get this far?
				if(display_debug) {
					Log.i(APP_TAG, "installState::checkInstallSituation() - Big Problems, no disk at all ... how did the app boot?");
				}
				// Unlike the external branch this case does not return, so the paths still point
				// at internal storage and setup becomes true with the failure flag raised.
				unable_to_find_disk_space = true;
				needs_install = true;
				install_local = true;
			}
		}
		// Measured on the chosen volume; since the flag is only raised here, a later call with
		// less space leaves it true.
		if (is_truck_loads_free_space(install_local)) {
			is_room_to_install_pics = true;
		}
		File root_install_storage_folder;
		File root_storage_folder;
		// Both directory strings follow the chosen volume: install_dir_location is the root,
		// install_base_dir_location adds the data subdirectory.
		if(install_local == true){
			root_install_storage_folder = new File(this_context.getFilesDir().toString() + INSTALL_DIR);
			root_storage_folder = this_context.getFilesDir();
		} else{
			root_install_storage_folder = new File(Environment.getExternalStorageDirectory().toString() + INSTALL_DIR);			
			root_storage_folder = Environment.getExternalStorageDirectory();			
		}	
		install_dir_location = root_storage_folder.getAbsolutePath();
		install_base_dir_location = root_install_storage_folder.getAbsolutePath();
		setup = true;
	}

	/**
	 * Only the exact MEDIA_MOUNTED state counts; read-only, removed or unmounted states all report
	 * no external storage.
	 */
	public boolean is_external_storage(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reports an install only when the external data folder exists, is a directory and holds the
	 * .nomedia marker. attemptInstall writes that marker as its final step, so a half-finished
	 * unpack reads as not installed.
	 */
	public boolean is_app_installed_externally(boolean check_for_update_marker){
		boolean result = true;
		File root_storage_folder = new File(Environment.getExternalStorageDirectory().toString() + INSTALL_DIR);

		// The non-short-circuit & evaluates both tests; the result is the same as with &&.
		if (root_storage_folder.exists() & root_storage_folder.isDirectory()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::is_app_installed_externally() - Root directory present on External SD Card, " + root_storage_folder.toString());
			}
			if(check_for_no_media_marker_file(root_storage_folder))
			{
				if(display_debug) {
					Log.i(APP_TAG, "installState::is_app_installed_externally() - Files already installed on External SD Card, " + root_storage_folder.toString());
				}
				//check for update marker file in here somewhere
				return result;
			}
		}
		return false;
	}

	/**
	 * Same test against the data folder under the app's files directory; needs this_context to be
	 * set.
	 */
	public boolean is_app_installed_internally(boolean check_for_update_marker){
		boolean result = true;
		File root_storage_folder = new File(this_context.getFilesDir().toString() + INSTALL_DIR);

		if (root_storage_folder.exists() & root_storage_folder.isDirectory()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::is_app_installed_internally() - Root directory found on Internal SD Card, " + root_storage_folder.toString());
			}
			if(check_for_no_media_marker_file(root_storage_folder))
			{
				if(display_debug) {
					Log.i(APP_TAG, "installState::is_app_installed_internally() - Files already installed on Internal SD Card, " + root_storage_folder.toString());
				}
				//check for update marker file in here somewhere
				return result;
			}
		}
		return false;
	}

	/**
	 * Same measurement as is_ample_free_space but compared with LOADSA_MB, deciding whether the
	 * picture bundle fits. Any exception from StatFs is logged and yields false.
	 */
	public boolean is_truck_loads_free_space(boolean internal_sd_card) {
		boolean result = false;
			try {
				StatFs stat;
				long bytesAvailable;
				long mb_available;
			if (internal_sd_card == true) {
				stat = new StatFs(this_context.getFilesDir().getPath());
				// Both operands are widened to long before multiplying so large volumes do not
				// overflow int. For example, 4096-byte blocks times 100000 available blocks gives
				// 409600000 bytes, and dividing by 1048576 truncates to 390 MB, which exceeds 350.
				bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
				mb_available = bytesAvailable/1048576;
				Log.i(APP_TAG, "installState::is_ample_free_space() - Internal Space: " + mb_available + "Mb");
			} else {
				stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
				mb_available = bytesAvailable / 1048576;
				Log.i(APP_TAG, "installState::is_ample_free_space() - External Space: " + mb_available + "Mb");
			}

			if (mb_available > LOADSA_MB) {
				result = true;
			}
			} catch (Exception e) {
			Log.e("DM",
					"checkFreeSpace :" + e.toString()
					);
			e.printStackTrace();
			}

		return result;
	}

	/**
	 * True when free megabytes on the chosen volume are strictly above 160; a failure to query the
	 * volume yields false, which checkInstallSituation treats as no room.
	 */
	public boolean is_ample_free_space(boolean internal_sd_card) {
		boolean result = false;
		try {
			StatFs stat;
			long bytesAvailable;
			long mb_available;
			if (internal_sd_card == true) {
				stat = new StatFs(this_context.getFilesDir().getPath());
				bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
				mb_available = bytesAvailable/1048576;
				Log.i(APP_TAG, "installState::is_ample_free_space() - Internal Space: " + mb_available + "Mb");
			} else {
				stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
				mb_available = bytesAvailable / 1048576;				
				Log.i(APP_TAG, "installState::is_ample_free_space() - External Space: " + mb_available + "Mb");

			}

			// Exactly 160 MB free fails this test, while 161 passes.
			if (mb_available > INSTALL_SPACE_REQUIRED_MB) {
				result = true;
			}
		} catch (Exception e) {
			Log.e("DM", "checkFreeSpace :" + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Looks for update1.txt directly inside the given directory; returns true only if it exists.
	 */
	public boolean check_for_update_marker_file(File base_directory){
		boolean result = true;
		String newFileName = base_directory + "/update1.txt";
		File update_marker_file = new File(newFileName);
		if(display_debug) {
			Log.i(APP_TAG, "installState::check_for_update_marker_file() - Location: " + newFileName);
		}
		if(update_marker_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::check_for_update_marker_file() - File already exists, " + newFileName);
			}
			return result;
		}
		else{
			Log.i(APP_TAG, "installState::check_for_update_marker_file() - File not present, " + newFileName);
			result = false;		
		}
		return result;
	}

	/**
	 * Creates an empty marker file in the chosen data folder if it is absent; internal and
	 * external storage use different file names. A creation failure is only logged.
	 */
	private void create_update_marker_file(){
		String newFileName;
		File update_marker_file;
		
		if(install_local) {
			newFileName = this_context.getFilesDir().toString() + "/fmh2013_data/update1.txt";		
			update_marker_file = new File(newFileName);
 			if(display_debug) {
				Log.i(APP_TAG, "installState::create_update_marker_file() - Internal SD: " + newFileName);
			}
		}
		else{
			newFileName = Environment.getExternalStorageDirectory().toString() + "/fmh2013_data/update2.txt";
			update_marker_file = new File(newFileName);
			if(display_debug) {
				Log.i(APP_TAG, "installState::create_update_marker_file() - External SD: " + newFileName);
			}
		}

		if(update_marker_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "create_update_marker_file() - File already exists" + newFileName);
			}
		}
		else{
			try {
				update_marker_file.createNewFile();
				if(display_debug) {
				Log.i(APP_TAG, "create_update_marker_file() - File Created" + newFileName);
				}
			} catch (IOException e) {
				if(display_debug) {
					Log.i(APP_TAG, "create_update_marker_file() - File Creation Error" + newFileName);
				}
			}
		}
	}

	/**
	 * Returns whether a .nomedia file exists directly in the given directory; the install checks
	 * use this as their completeness test.
	 */
	public boolean check_for_no_media_marker_file(File base_directory){
		boolean result = true;
		String newFileName = base_directory + "/.nomedia";
		File no_media_marker_file = new File(newFileName);
		if(display_debug) {
			Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Location: " + newFileName);
		}
		if(no_media_marker_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
			}
			return result;
		}
		else{
			Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + newFileName);
			result = false;		
		}
		return result;
	}

	/**
	 * Same check, but the directory is derived from install_local, so it follows the volume chosen
	 * by checkInstallSituation.
	 */
	public boolean check_for_no_media_marker_file(){
		String newFileName;
		File no_media_marker_file;
		boolean result = true;

		if(install_local) {
			newFileName = this_context.getFilesDir().toString() + "/fmh2013_data/.nomedia";		
			no_media_marker_file = new File(newFileName);
 			if(display_debug) {
				Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - Internal SD: " + newFileName);
			}
		}
		else{
			newFileName = Environment.getExternalStorageDirectory().toString() + "/fmh2013_data/.nomedia";
			no_media_marker_file = new File(newFileName);
			if(display_debug) {
				Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - External SD: " + newFileName);
			}
		}

		if(no_media_marker_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File already exists, " + newFileName);
			}
		} else {
			Log.i(APP_TAG, "installState::check_for_no_media_marker_file() - File not present, " + newFileName);
			result = false;
		}
		return result;
	}

	/**
	 * Writes the .nomedia marker into the chosen data folder. It is the last file attemptInstall
	 * creates, so its presence marks a finished install. A creation error is only logged and does
	 * not fail the install.
	 */
	private void create_no_media_marker_file(){
		String newFileName;
		File no_media_marker_file;
		
		if(install_local) {
			newFileName = this_context.getFilesDir().toString() + "/fmh2013_data/.nomedia";		
			no_media_marker_file = new File(newFileName);
 			if(display_debug) {
				Log.i(APP_TAG, "installState::create_no_media_marker_file() - Internal SD: " + newFileName);
			}
		}
		else{
			newFileName = Environment.getExternalStorageDirectory().toString() + "/fmh2013_data/.nomedia";
			no_media_marker_file = new File(newFileName);
			if(display_debug) {
				Log.i(APP_TAG, "installState::create_no_media_marker_file() - External SD: " + newFileName);
			}
		}

		if(no_media_marker_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "create_no_media_marker_file() - File already exists" + newFileName);
			}
		}
		else{
			try {
				no_media_marker_file.createNewFile();
				if(display_debug) {
					Log.i(APP_TAG, "create_no_media_marker_file() - File Created" + newFileName);
				}
			} catch (IOException e) {
				if(display_debug) {
					Log.i(APP_TAG, "create_no_media_marker_file() - File Creation Error" + newFileName);
				}
			}
		}
	}

	/**
	 * Unpacks data into the chosen data folder and returns true on success. The order is: optional
	 * downloaded archive, skin marker, bundled data.zip asset, then .nomedia, so only a fully
	 * successful run leaves the marker the install checks look for. Needs checkInstallSituation,
	 * plus set_download_file_strings when unpacking a download. unable_to_install is not reset
	 * here, so a retry needs a fresh checkInstallSituation first.
	 */
	public boolean attemptInstall(){
		int BUFFER = 2048;

		if(display_debug) {
			Log.i(APP_TAG, "installState::attemptInstall() - Started");
		}
		String install_location;
		if(install_local == true){
			install_location = this_context.getFilesDir().toString() + INSTALL_DIR;
		} else{
			install_location = Environment.getExternalStorageDirectory().toString() + INSTALL_DIR;			
		}
		File file = new File(install_location);
		// A missing folder is created. An existing one is passed to File.delete, which removes
		// only an empty directory, then to mkdirs, which does nothing if the folder still exists.
		if (!file.exists()) {
			file.mkdirs();
		} else {
			file.delete();
			file.mkdirs();
		}
		if(display_debug) {
			Log.i(APP_TAG, "installState::attemptInstall() - Install Location: " + install_location);
		}
		if (get_unpack_download_required()) {
			ZipInputStream inputStream = null;
			BufferedOutputStream bufferedOutputStream = null;
			try {
				if(display_debug) {
					Log.i(APP_TAG, "installState::attemptInstall() - Unpacking downloaded data");
				}
				// The downloaded archive is expected inside the data folder itself, under the name
				// chosen by set_download_file_strings.
				String stream_file_name = install_location + "/" + download_file_string;
				File downloaded_file = new File(stream_file_name);
				FileInputStream file_input_stream = new FileInputStream(downloaded_file);
				inputStream = new ZipInputStream(file_input_stream);
		        ZipEntry entry = null;
				// getNextEntry returns null after the last entry; each read loop below stops at
				// -1, the end of the current entry rather than of the archive.
				while ((entry = inputStream.getNextEntry()) != null) {
					// Any entry whose name contains .DS_Store, at any depth, is skipped.
					if (entry.getName().contains(".DS_Store")) {
						inputStream.closeEntry();
						if(display_install_debug) {
							Log.i(APP_TAG, "installState::attemptInstall() - Skipping problematic .DS_Store files ...");
						}
						continue;
					}
					if(display_install_debug) {
						Log.i(APP_TAG, "installState::attemptInstall() - Extracting: " + entry.getName() + "...");
					}
					String innerFileName = install_location + File.separator + entry.getName();
					// Throws IOException when the entry name resolves outside the data folder, for
					// example an entry named ../x; the catch below then marks the install as
					// failed and extraction stops.
					ensure_within_install_location(install_location, innerFileName);
					File innerFile = new File(innerFileName);
					// Parent folders are created first because an archive need not list directory
					// entries before the files inside them.
					if (!innerFile.getParentFile().exists()) {
						if(display_install_debug) {
							Log.i(APP_TAG, "installState::attemptInstall() - Making parent directories");
						}
						innerFile.getParentFile().mkdirs();
					}
					// An existing directory is left alone; an existing file is deleted and
					// rewritten, so stale content is replaced.
					if (innerFile.exists()) {
						if (entry.isDirectory()) {
							if(display_install_debug) {
								Log.i(APP_TAG, "installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
							}
							// Skipping without closeEntry works because getNextEntry closes the
							// current entry itself.
							continue;
						} else {
							if(display_install_debug) {
								Log.i(APP_TAG, "installState::attemptInstall() - Deleting existing instance of file");
							}
							innerFile.delete();
						}
					}

					if (!entry.isDirectory()) {
						FileOutputStream outputStream = new FileOutputStream(innerFileName);
						bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER);
						// Copies in 2048-byte chunks; a 5000-byte entry takes reads of 2048, 2048
						// and 904 bytes before -1.
						byte[] data = new byte[BUFFER];
						int count = 0;
						while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
							bufferedOutputStream.write(data, 0, count);
						}
						bufferedOutputStream.flush();
						// Closed per entry so each file is complete on disk; the finally below
						// only matters when an exception interrupts a copy.
						bufferedOutputStream.close();
					} else {
						innerFile.mkdirs();
					}
					if(display_install_debug) {
						Log.i(APP_TAG, "installState::attemptInstall() - Completed");
					}
					inputStream.closeEntry();
				}
				inputStream.close();
				Log.i(APP_TAG, "installState::attemptInstall() - Skin data downloaded and installed completely");
			} catch (IOException e) {
				Log.i(APP_TAG, "installState::attemptInstall() - Exception occured: " + e.getMessage());
				// Any IO failure, including an out-of-folder entry, aborts the rest of this
				// archive and skips the bundled asset below.
				unable_to_install = true;
			} finally {
				close_stream(bufferedOutputStream);
				close_stream(inputStream);
			}
		}
		if (unable_to_install) {
			return false;
		}
		// Written before the bundled asset is unpacked; a failure here sets unable_to_install,
		// which is checked only after the asset loop.
		create_skin_check_file();
		ZipInputStream inputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			// The bundled archive is unpacked on every install, with the same entry handling as
			// the downloaded one.
			inputStream = new ZipInputStream(this_context.getAssets().open("data.zip"));
	        ZipEntry entry = null;
			while ((entry = inputStream.getNextEntry()) != null) {
				if (entry.getName().contains(".DS_Store")) {
					inputStream.closeEntry();
					if(display_install_debug) {
						Log.i(APP_TAG, "installState::attemptInstall() - Skipping problematic .DS_Store files ...");
					}
					continue;
				}
				if(display_install_debug) {
					Log.i(APP_TAG, "installState::attemptInstall() - Extracting: " + entry.getName() + "...");
				}
				String innerFileName = install_location + File.separator + entry.getName();
				ensure_within_install_location(install_location, innerFileName);
				File innerFile = new File(innerFileName);
				if (!innerFile.getParentFile().exists()) {
					if(display_install_debug) {
						Log.i(APP_TAG, "installState::attemptInstall() - Making parent directories");
					}
					innerFile.getParentFile().mkdirs();
				}
				if (innerFile.exists()) {
					if (entry.isDirectory()) {
						if(display_install_debug) {
							Log.i(APP_TAG, "installState::attemptInstall() - Directory already exists, not a crime in itself, skipping");
						}
						continue;
					} else {
						if(display_install_debug) {
							Log.i(APP_TAG, "installState::attemptInstall() - Deleting existing instance of file");
						}
						innerFile.delete();
					}
				}

				if (!entry.isDirectory()) {
					FileOutputStream outputStream = new FileOutputStream(innerFileName);
					bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER);
					byte[] data = new byte[BUFFER];
					int count = 0;
					while ((count = inputStream.read(data, 0, BUFFER)) != -1) {
						bufferedOutputStream.write(data, 0, count);
					}
					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} else {
					innerFile.mkdirs();
				}
				if(display_install_debug) {
					Log.i(APP_TAG, "installState::attemptInstall() - Completed");
				}
				inputStream.closeEntry();
			}
			inputStream.close();
			Log.i(APP_TAG, "installState::attemptInstall() - Unzipping complete");
		} catch (IOException e) {
			Log.i(APP_TAG, "installState::attemptInstall() - Exception occured: " + e.getMessage());
			unable_to_install = true;
		} finally {
			close_stream(bufferedOutputStream);
			close_stream(inputStream);
		}
		if (unable_to_install) {
			return false;
		}
		
		// The marker and flags are updated only after both archives succeeded.
		create_no_media_marker_file();
		install_completed = true;
		needs_install = false;
		unpack_download_required = false;
		return true;
	}

	/**
	 * Closes a possibly null stream and ignores close errors, so cleanup in finally blocks cannot
	 * hide the failure already reported.
	 */
	private static void close_stream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// closed already, or left open by a failure that has been reported
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The target must
	 * equal the base or start with the base plus a separator; the separator stops a sibling such
	 * as fmh2013_data2/x from passing just because it shares the prefix.
	 */
	private static void ensure_within_install_location(String install_location, String file_name) throws IOException {
		String base_path = new File(install_location).getCanonicalPath();
		String target_path = new File(file_name).getCanonicalPath();
		if (!target_path.equals(base_path) && !target_path.startsWith(base_path + File.separator)) {
			throw new IOException("Zip entry outside install directory: " + file_name);
		}
	}

	/**
	 * Checks for the skin marker named by set_download_file_strings inside the data folder; both
	 * that call and checkInstallSituation must have set the static strings.
	 */
	public boolean is_skin_already_installed(){
		String full_skin_check_file_string = install_dir_location + "/fmh2013_data/" + skin_check_file_string;
		File skin_check_file = new File(full_skin_check_file_string);
		if(skin_check_file.exists()){
			Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin already installed: " + full_skin_check_file_string);
			return true;
		} else {
			Log.i(APP_TAG, "installState::is_skin_already_installed() - Skin not installed: " + full_skin_check_file_string);
		}
		return false;
	}
	
	/**
	 * Creates the empty skin marker if it is absent; a creation failure sets unable_to_install, so
	 * attemptInstall returns false.
	 */
	public void create_skin_check_file(){
		File skin_check_file = new File(install_dir_location + "/fmh2013_data/" + skin_check_file_string);
		if(skin_check_file.exists()){
			if(display_debug) {
				Log.i(APP_TAG, "installState::create_skin_check_file() - File already exists (" + skin_check_file_string + ")");
			}
		} else {
			try {
				skin_check_file.createNewFile();
				if(display_debug) {
					Log.i(APP_TAG, "installState::create_skin_check_file() - File Created (" + skin_check_file_string + ")");
				}
			} catch (IOException e) {
				if(display_debug) {
					Log.i(APP_TAG, "installState::create_skin_check_file() - File Creation Error unable to create " + skin_check_file_string);
				}
				unable_to_install = true;
			}
		}
	}

	/**
	 * Picks the skin marker name, archive name and URL from the screen size, largest tier first.
	 * Returns false without changing anything when the marker named by the current
	 * skin_check_file_string already exists. Both sizes must meet a tier, so argument order
	 * matters: 960x540 misses the first tier (540 < 640) and lands in the 800x480 one, while a
	 * portrait 480x800 gets the smallest tier.
	 */
	public static boolean set_download_file_strings(int screen_size_x, int screen_size_y, boolean want_to_install_pics){
		File skin_check_file = new File(install_dir_location + "/fmh2013_data/" + skin_check_file_string);
		if(skin_check_file.exists()){
			return false;
		} 	
		if(screen_size_x >= 960 && screen_size_y >= 640){
			skin_check_file_string = new String("retina_installed.txt");
			if(want_to_install_pics){
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/retina_data/retina_pics/retina_pics.zip");
				download_file_string = new String("retina_pics.zip");
			} else{
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/retina_data/retina/retina.zip");
				download_file_string = new String("retina.zip");
			}
		} else if (screen_size_x >= 800 && screen_size_y >= 480) {
			skin_check_file_string = new String("wvga_installed.txt");
			if(want_to_install_pics){
				download_file_string = new String("wvga_pics.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/wvga_data/wvga_pics/wvga_pics.zip");
			} else {
				download_file_string = new String("wvga.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/wvga_data/wvga/wvga.zip");
			}
		} else if (screen_size_x >= 480 && screen_size_y >= 320) {
			skin_check_file_string = new String("sd_installed.txt");
			if(want_to_install_pics){
				download_file_string = new String("sd_pics.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/hvga_data/hvga_pics/hvga_pics.zip");
			} else{
				download_file_string = new String("sd.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/hvga_data/hvga/hvga.zip");
			}
		} else {
			Log.i(APP_TAG, "set_download_file_string() - Unsupported resolution, giving HVGA anyway");
			skin_check_file_string = new String("sd_installed.txt");
			if(want_to_install_pics){
				download_file_string = new String("sd_pics.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/hvga_data/hvga_pics/hvga_pics.zip");
			} else{
				download_file_string = new String("sd.zip");
				file_url = new String("http://downloads.example/footballmanager/fmh2013/android/402/hvga_data/hvga/hvga.zip");
			}
		}
		// The chosen archive name and URL are logged only for picture installs.
		if(want_to_install_pics){
		Log.i(APP_TAG, "installState::set_download_file_strings() - Picture install requested");
		Log.i(APP_TAG, download_file_string);
		Log.i(APP_TAG, file_url);
		} else {
			Log.i(APP_TAG, "installState::set_download_file_strings() - No pics");
		}
		return true;
	}

	/**
	 * Internal storage is treated as always available; external storage counts only while mounted.
	 */
	public boolean is_install_disk_awake(){
		if(get_install_local()){
			return true;
		}
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return true;
		}
		return false;
	}
}
