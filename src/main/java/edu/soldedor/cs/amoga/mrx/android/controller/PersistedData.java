/*
 * Keeps the app's settings and setup between runs in one private SharedPreferences file, reached
 * through the single instance from getInstance. Numbers, flags and strings are stored as plain
 * preference values. The own configuration and the list of other players go through write, which
 * stores them as Base64 text of their Java serialization, and come back through read, which
 * rebuilds a fresh object from that text. Getters fall back to string resources or fixed values
 * when a key is absent, and each setter ends with commit, so the value is written before the call
 * returns.
 */
package edu.soldedor.cs.amoga.mrx.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The saved state of the app, kept in the SharedPreferences
 * Constants.USER_PREFERENCES. Configurations and lists are stored as Base64
 * of their Java serialization.
 */
public class PersistedData {
	/**
	 * These are preference keys. HELP_SHOWN is a prefix: the simple class name of an activity is
	 * appended to it, and resetHelp removes every key that starts with it.
	 */
	private static final String OWN_CONFIGURATION = "own_configuration";
	private static final String PLAYER_LIST = "player_list";
	private static final String GAME_DURATION = "game_duration";
	private static final String GAME_SHOW_UP = "game_show_up";
	private static final String GAME_RADIUS = "game_radius";
	private static final String GAME_CENTER_LAT = "game_center_lat";
	private static final String GAME_CENTER_LNG = "game_center_lng";
	private static final String LAST_USER_EMAIL = "last_user_email";
	private static final String LAST_MAP_CACHE_CLEAR = "last_map_cache_clear";
	private static final String COMMUNICATION_SERVER = "communication_server";
	private static final String RESOURCE_SERVER = "resource_server";
	private static final String MAP_SERVER = "map_server";
	private static final String HELP_SERVER = "help_server";
	private static final String SHOW_EULA = "show_eula";
	private static final String SHOW_HELP_SPLASH = "show_help_splash";
	private static final String HELP_SHOWN = "help_shown_";

	/**
	 * Created lazily by getInstance. The class has no other state, since every value lives in the
	 * preferences.
	 */
	private static PersistedData instance = null;

	private PersistedData() {
	}

	public static synchronized PersistedData getInstance() {
		if (instance == null) {
			instance = new PersistedData();
		}
		return instance;
	}

	/**
	 * Looked up again through the application instance on each call, so the singleton never holds
	 * a Context of its own.
	 */
	private SharedPreferences prefs() {
		return MrXApplication.getInstance().getSharedPreferences(Constants.USER_PREFERENCES,
				Context.MODE_PRIVATE);
	}

	/**
	 * @return the saved own configuration, an empty one if none is saved
	 */
	public synchronized PlayerConfiguration getOwnConfiguration() {
		// read returns null when the key was never written or was removed by writing null, so
		// callers get an empty configuration instead.
		PlayerConfiguration own = (PlayerConfiguration) read(OWN_CONFIGURATION);
		return own != null ? own : new PlayerConfiguration();
	}

	/**
	 * Merges the fields that are set (not null, color not -1) into the saved
	 * own configuration.
	 */
	public synchronized void update(PlayerConfiguration config) {
		// Starts from the saved copy so that fields the caller left unset keep their saved values.
		// For example, a config with only a name set changes the name and leaves e-mail, phone,
		// password hash and color as they were saved.
		PlayerConfiguration own = getOwnConfiguration();
		if (config.getName() != null) {
			own.setName(config.getName());
		}
		if (config.getEmail() != null) {
			own.setEmail(config.getEmail());
		}
		if (config.getPhone() != null) {
			own.setPhone(config.getPhone());
		}
		if (config.getPasswordHash() != null) {
			own.setPasswordHash(config.getPasswordHash());
		}
		if (config.getColor() != -1) {
			own.setColor(config.getColor());
		}
		// Unlike the other fields, the Mr. X flag has no unset value, so it is always taken over.
		// The saved copy is always marked as the device's own player.
		own.setMrX(config.isMrX());
		own.setMe(true);
		write(OWN_CONFIGURATION, own);
	}

	/**
	 * Forgets e-mail and password of the own configuration.
	 */
	public synchronized void removeLoginData() {
		PlayerConfiguration own = getOwnConfiguration();
		own.setEmail(null);
		own.setPasswordHash(null);
		write(OWN_CONFIGURATION, own);
	}

	/**
	 * @return a fresh list of the other players, null if none is saved
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<PlayerConfiguration> getPlayerList() {
		// Each call deserializes anew, so changes to the returned list are not saved until the
		// list is passed to persist.
		return (ArrayList<PlayerConfiguration>) read(PLAYER_LIST);
	}

	public synchronized void persist(ArrayList<PlayerConfiguration> players) {
		// A null list removes the key, after which getPlayerList returns null again.
		write(PLAYER_LIST, players);
	}

	public synchronized void persist(GameSettings settings) {
		// The game center is not written here; setGameCenter saves it under separate keys.
		prefs().edit().putInt(GAME_DURATION, settings.getGameDuration())
				.putInt(GAME_SHOW_UP, settings.getShowUpInterval())
				.putInt(GAME_RADIUS, settings.getGameRadius()).commit();
	}

	/**
	 * @return the saved game settings (duration in minutes, Mr. X show up
	 *         interval in seconds, radius in metres), defaults from the
	 *         resources
	 */
	public synchronized GameSettings getGameSettings() {
		Context context = MrXApplication.getInstance();
		SharedPreferences prefs = prefs();
		// Each default is parsed from a string resource, so a resource value that is not an
		// integer throws NumberFormatException here.
		GameSettings settings = new GameSettings(
				prefs.getInt(GAME_DURATION, Integer.parseInt(context.getString(R.string.DefaultGameTime))),
				prefs.getInt(GAME_SHOW_UP, Integer.parseInt(context.getString(R.string.DefaultMrXShowUp))),
				prefs.getInt(GAME_RADIUS, Integer.parseInt(context.getString(R.string.DefaultGameRadius))));
		// The center is optional and only the latitude key is checked. Without a saved center, the
		// settings keep whatever center the GameSettings constructor gives them.
		if (prefs.contains(GAME_CENTER_LAT)) {
			settings.setGameCenter(new SyGoLocation(Double.parseDouble(prefs.getString(GAME_CENTER_LAT, "0")),
					Double.parseDouble(prefs.getString(GAME_CENTER_LNG, "0"))));
		}
		return settings;
	}

	public synchronized void setGameCenter(SyGoLocation location) {
		// String.valueOf writes the full double text, so parseDouble in getGameSettings gets back
		// exactly the same coordinates.
		prefs().edit().putString(GAME_CENTER_LAT, String.valueOf(location.getLatitude()))
				.putString(GAME_CENTER_LNG, String.valueOf(location.getLongitude())).commit();
	}

	public String getLastUserEMail() {
		return prefs().getString(LAST_USER_EMAIL, null);
	}

	public void setLastUserEMail(String email) {
		prefs().edit().putString(LAST_USER_EMAIL, email).commit();
	}

	public long getLastMapCacheClear() {
		// Returns 0 when no clear time was ever saved.
		return prefs().getLong(LAST_MAP_CACHE_CLEAR, 0);
	}

	public void setLastMapCacheClear(long time) {
		prefs().edit().putLong(LAST_MAP_CACHE_CLEAR, time).commit();
	}

	/**
	 * @return the saved server URLs over the defaults from the resources; the
	 *         communication server URL holds "%@" for the device id
	 */
	public synchronized ServerSettings getServerSettings() {
		Context context = MrXApplication.getInstance();
		SharedPreferences prefs = prefs();
		// The default base is the shipped server URL followed by the server path. The resource and
		// help servers default to that base plus the static path.
		String url = getServerURLfromXML(context) + context.getString(R.string.server_path);
		String resources = url + context.getString(R.string.server_static_path);
		ServerSettings settings = new ServerSettings();
		// With a base B, the default becomes B + "?d=%@", and the placeholder is left for the
		// caller to replace.
		settings.setCommunicationServer(prefs.getString(COMMUNICATION_SERVER, url + "?d=%@"));
		settings.setResourceServer(prefs.getString(RESOURCE_SERVER, resources));
		settings.setMapServer(prefs.getString(MAP_SERVER, context.getString(R.string.map_server_url)));
		settings.setHelpServer(prefs.getString(HELP_SERVER, resources));
		return settings;
	}

	/**
	 * Saves the server URLs that are set (not null).
	 */
	public synchronized void persistServerSettings(ServerSettings settings) {
		// Nulls are skipped rather than written, so a partly filled ServerSettings changes only
		// the URLs it sets. A saved URL then takes precedence over the resource default in
		// getServerSettings.
		SharedPreferences.Editor editor = prefs().edit();
		if (settings.getCommunicationServer() != null) {
			editor.putString(COMMUNICATION_SERVER, settings.getCommunicationServer());
		}
		if (settings.getResourceServer() != null) {
			editor.putString(RESOURCE_SERVER, settings.getResourceServer());
		}
		if (settings.getMapServer() != null) {
			editor.putString(MAP_SERVER, settings.getMapServer());
		}
		if (settings.getHelpServer() != null) {
			editor.putString(HELP_SERVER, settings.getHelpServer());
		}
		editor.commit();
	}

	/**
	 * @return the game server URL shipped in the resources (R.string.server_url)
	 */
	public String getServerURLfromXML(Context context) {
		return context.getString(R.string.server_url);
	}

	/**
	 * @return true until the EULA was agreed to
	 */
	public boolean isShowEula() {
		// Returns true while the key was never written, so a fresh install shows the EULA.
		return prefs().getBoolean(SHOW_EULA, true);
	}

	public void setShowEula(boolean show) {
		prefs().edit().putBoolean(SHOW_EULA, show).commit();
	}

	/**
	 * @return true if help splashes are on and the activity's help was not
	 *         shown yet
	 */
	public boolean isShowHelpSplash(Activity activity) {
		SharedPreferences prefs = prefs();
		// Two switches must agree: the global one must be on, and the flag for this activity's
		// simple class name must be unset. Activities that share a simple name share one flag.
		return prefs.getBoolean(SHOW_HELP_SPLASH, true)
				&& !prefs.getBoolean(HELP_SHOWN + activity.getClass().getSimpleName(), false);
	}

	public void setHelpShown(Activity activity) {
		prefs().edit().putBoolean(HELP_SHOWN + activity.getClass().getSimpleName(), true).commit();
	}

	/**
	 * Shows every help splash again.
	 */
	public synchronized void resetHelp() {
		SharedPreferences.Editor editor = prefs().edit();
		// Keys come from a snapshot of all preferences, and every removal goes into one editor.
		// All per-activity flags therefore vanish in the single commit below, together with the
		// global switch being turned back on.
		for (String key : prefs().getAll().keySet()) {
			if (key.startsWith(HELP_SHOWN)) {
				editor.remove(key);
			}
		}
		editor.putBoolean(SHOW_HELP_SPLASH, true).commit();
	}

	public void setShowHelpSplash(boolean show) {
		prefs().edit().putBoolean(SHOW_HELP_SPLASH, show).commit();
	}

	private Object read(String key) {
		String s = prefs().getString(key, null);
		if (s == null) {
			return null;
		}
		try {
			// NO_WRAP matches write. The decoded bytes must form a serialization stream of classes
			// the app has, otherwise readObject fails.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s,
					Base64.NO_WRAP)));
			Object o = in.readObject();
			in.close();
			return o;
		} catch (IOException e) {
			// Unreadable data is rethrown unchecked, so getOwnConfiguration does not fall back to
			// an empty object in that case. The stored string stays as it is until it is
			// overwritten.
			throw new IllegalStateException("Could not read " + key, e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Could not read " + key, e);
		}
	}

	private void write(String key, Serializable value) {
		// Null removes the key instead of storing anything, and read then reports it as null.
		if (value == null) {
			prefs().edit().remove(key).commit();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			// NO_WRAP keeps the text on one line and matches the flag read decodes with.
			prefs().edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
					.commit();
		} catch (IOException e) {
			throw new IllegalStateException("Could not write " + key, e);
		}
	}
}
