/*
 * Supplies the game's fixed English texts by numeric id through one lazily created shared
 * instance. `get_instance` is synchronized, so two threads making the first call still create only
 * one `Language`. An id with no case, such as 13, returns the empty string, never null.
 */
package com.evsavo.fmh2013;

/** The game's texts by id, in English. */
public class Language {
	private static Language instance = null;

	public static synchronized Language get_instance() {
		if (instance == null) {
			instance = new Language();
		}
		return instance;
	}

	/**
	 * Private, so `get_instance` is the only way to get an instance.
	 */
	private Language() {
	}

	public String get_translation(int id) {
		switch (id) {
		case 11:
			return "Warning";
		case 12:
			return "The game could not start. Please restart the game.";
		case 16:
			return "OK";
		case 17:
			return "Installation failed";
		case 18:
			return "The game data could not be downloaded or installed. Please check your connection and try again.";
		case 22:
			return "Game data installed";
		case 23:
			return "The game data was installed. Please restart the game.";
		case 24:
			return "Storage error";
		case 25:
			return "The storage holding the game data can't be read. Please check your SD card and restart the game.";
		case 26:
			return "Not enough space";
		case 27:
			return "There is not enough free space to install the game data.";
		case 29:
			return "Restoring purchases...";
		case 30:
			return "In-app purchase is not available.";
		case 31:
			return "The purchase failed.";
		case 32:
			return "Purchased:";
		default:
			return "";
		}
	}
}
