/*
 * Defines request codes, result codes, intent action names and a notification id as constants of
 * one interface, so code that exchanges intents and activity results can share the same values.
 */
package edu.soldedor.cs.amoga.mrx.android;

public interface RequestsAndResults
{
	public static final String INTENT_NOTIFICATION =
			"edu.soldedor.cs.amoga.mrx.android.controller.service.intent_notification";

	/**
	 * Android delivers a result to onActivityResult only for request codes of 0 or more, so -1
	 * asks for no result; the other request codes are all positive and distinct.
	 */
	public static final int REQUEST_NOTHING = -1;
	public static final int REQUEST_COMPLETE_USER_DATA = 200;
	public static final int REQUEST_GAME_SETUP = 201;
	public static final int REQUEST_LOGIN = 202;
	public static final int REQUEST_SHUTDOWN = 203;
	public static final int REQUEST_MAP = 204;
	public static final int REQUEST_ENABLE_GPS = 205;
	public static final int REQUEST_EULA = 206;
	public static final int REQUEST_REGISTER = 207;
	public static final int REQUEST_CREDITS = 208;
	public static final int REQUEST_WELCOME_SCREEN = 304;
	public static final int REQUEST_SEND_SIGNALS = 305;
	public static final int REQUEST_DISCOVER_PLAYERS = 306;
	public static final int REQUEST_CHANGE_OWN_DETAILS = 401;
	public static final int REQUEST_MESSAGES = 501;
	public static final int REQUEST_INVENTORY_ID = 601;
	public static final int REQUEST_TEAM_ID = 602;

	// SPECIAL REQUESTS

	public static final String REQUEST_GAME_CLOSE = "game_close_dialog";

	// RESULTS
	public static final int RESULT_FINISH_APPLICATION_AND_SERVICE = 1;
	/**
	 * These result codes start at 1, the first value Android leaves for user codes, so they never
	 * clash with RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public static final int RESULT_CLOSE_APPLICATION_KEEP_SERVICE = 2;
	public static final int RESULT_START_GAME = 3;
	public static final int RESULT_LOGOUT_PLAYER = 4;
	public static final int RESULT_FINAL_FINISH = 801;

	public static final String ACTION_LOGIN = "edu.soldedor.cs.amoga.mrx.android.LOGIN";
	public static final String ACTION_REGISTER = "edu.soldedor.cs.amoga.mrx.android.REGISTER";
	public static final String ACTION_VIEW = "android.intent.action.VIEW";

	/**
	 * Posting another notification with this same id replaces the earlier one instead of adding a
	 * second.
	 */
	public static final int NOTIFICATION_ONGOING_GAME_ID = 5;
}
