/*
 * Gathers feature switches, timing values, retry counts and player limits as static final
 * constants of one interface, so every class that implements or references it reads the same fixed
 * values, none of which can change while the app runs.
 */
package edu.soldedor.cs.amoga.mrx.android;

public interface Constants {

	public static final boolean ENABLE_PREFERENCES = true;

	public static final int SERVICE_COMMUNICATION_UPDATE_RATE = 5000;
	public static final int SERVICE_LOCATION_UPDATE_RATE = 5000;
	/**
	 * Zero meters sets no minimum movement, so SERVICE_LOCATION_UPDATE_RATE is the only limit on
	 * location updates that these constants express.
	 */
	public static final int SERVICE_LOCATION_MIN_METERS_MOVED = 0;
	public static final boolean SHOW_POSITION_TEXT_ON_MAP = false;
	// DEBUG OVERRIDES
	public static final boolean OSM_DEBUGMODE = false;
	// NOTIFY NO GPS Threshold
	public static final int NOTIFY_NO_GPS_THRESHOLD = 15 * 1000; // 15 seconds
	public static final boolean DEBUG_ADD_MENU_ENTRIES = false;
	public static final boolean ENABLE_AR_IN_MAP = false;
	public static final boolean CHANGE_TO_GAME_SETUP_IF_NO_ONE_SELECTED = true;
	public static final boolean LOCKWHEEL_TEST = false;
	public static final boolean ENABLE_DIRECTION_INDICATOR_ARROW = false;
	public static final boolean ROTATE_ON_COMPASS_CLICK = true;
	/**
	 * The two postfixes differ only in "not", so a base name plus a postfix plus BITMAP_EXTENSION
	 * gives distinct names such as name_pressed.png and name_not_pressed.png.
	 */
	public static final String BUTTON_PRESSED_POSTFIX = "_pressed";
	public static final String BUTTON_NOT_PRESSED_POSTFIX = "_not_pressed";

	public static final String BITMAP_EXTENSION = ".png";
	public static final String USER_PREFERENCES = "user_preferences";

	public static final int CONECTION_ERROR_RETRY_DELAY = 1000;
	public static final long WAIT_FOR_SENDING_GB = 3000;

	public static final int TIMES_TO_TRY_RECONNECT_AFETER_SERVER_ERROR = 10;
	public static final int TIMES_TO_RETRY_DOWNLOAD = 3;

	public static final boolean WAIT_FOR_GPS_FIX_BEFORE_GAME_START = true;
	public static final boolean ENABLE_NETWORK_LOCATION_FOR_GAMESTART = false;

	/**
	 * With FIX_WAIT_TIMES at 5, five checks spaced this far apart span 5 * 5000 = 25000, less than
	 * the 60000 of MAX_STARTING_FIX_OLDNESS.
	 */
	public static final long FIX_CHECK_EVERY = 5000;
	public static final int FIX_WAIT_TIMES = 5;

	public static final boolean ENABLE_NETWORK_LOCATION = true;
	public static final boolean ENABLE_NETWORK_LOCATION_IN_GAME = true;

	public static final int FALLBACK_TO_NETWORK_THRESHOLD = 60000;
	/**
	 * This is one tenth of MAXIMUM_LOCATION_OLDNESS: 60000 against 10 * 60 * 1000 = 600000.
	 */
	public static final long MAX_STARTING_FIX_OLDNESS = 60000;

	public static final long MAXIMUM_LOCATION_OLDNESS = 10 * 60 * 1000; // 600 seconds

	public static final int MINPLAYERS = 2;
	public static final int MAXPLAYERS = 6;
}
