package edu.soldedor.cs.amoga.mrx.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.andnav.osm.util.GeoPoint;

/**
 * utilities class
 * 
 * 
 */
public class Utils
{
	private static final String TAG = "MrX " + Utils.class.getSimpleName();

	/** hold a random generated device id here */
	private static String myRndDeviceId;
	/** location manager object used in several locating functions */
	private static LocationManager locationManager;

	private static int i = 0;

	/**
	 * The id is cached in a static field, so it stays fixed within a process but gets a new random
	 * part after every restart.
	 */
	public static String getDeviceId(Context myContext)
	{
		if (myRndDeviceId == null)
		{
			generateDeviceId(myContext);
		}
		return myRndDeviceId;
	}

	/**
	 * creates a device id out of a random and an hashed out of the device id itself.
	 */
	public static void generateDeviceId(Context myContext)
	{
		// Yields 0 to 99999998.
		int rndDeviceId = new Random().nextInt(99999999);
		TelephonyManager tm = (TelephonyManager) myContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// If the telephony id is null, concatenation hashes the text "null" followed by the random
		// number.
		myRndDeviceId = md5Digest(tm.getDeviceId() + Integer.toString(rndDeviceId));
	}

	/**
	 * Keeps the last 10 of the 32 hex characters, i.e. substring(22, 32).
	 */
	public static String getChallenge(String email)
	{
		String fullChallenge = md5Digest(email + "CHALLENGE_SALT_PLACEHOLDER");
		return fullChallenge
				.substring(
						fullChallenge.length() - 10,
						fullChallenge.length());
	}

	/**
	 * Returns 32 lowercase hex characters, or null if MD5 is unavailable. getBytes uses the
	 * platform charset, so non-ASCII input can hash differently on another charset.
	 */
	public static String md5Digest(String arg)
	{
		// Create MD5 Hash
		String digestString = null;
		MessageDigest digest;
		try
		{
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(arg.getBytes());
			byte[] digestBytes = digest.digest();
			StringBuffer strHexString = new StringBuffer();
			for (int i = 0; i < digestBytes.length; i++)
			{
				// Masking with 0xFF makes the byte unsigned (-1 becomes 255, "ff"), and %02x pads
				// 0x0a to "0a", so each byte always gives two characters.
				String hex = String.format("%02x", 0xFF & digestBytes[i]);
				strHexString.append(hex);
			}
			digestString = strHexString.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// No client-side hashing
		}
		return digestString;
	}

	/**
	 * Never returns null: without an enabled provider or a last fix, a location with provider
	 * "dummy" at fixed coordinates is returned.
	 */
	public static Location getLastLocation(Context appContext)
	{
		if (locationManager == null)
		{
			// Cached from the first context passed in and reused for every later call.
			locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		}

		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		String bestProvider = locationManager.getBestProvider(c, true);
		Location loc = null;
		if (bestProvider != null)
		{
			loc = locationManager.getLastKnownLocation(bestProvider);
		}
		if (loc == null)
		{
			loc = new Location("dummy");
			loc.setLongitude(7.099814);
			loc.setLatitude(50.733992);
		}
		return loc;
	}

	public static int dpToPixels(Context context, float dp)
	{
		Resources r = context.getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// The result is truncated, e.g. 10 dp at density 1.5 gives 15 pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
	}

	/**
	 * Converts degrees to integer microdegrees, truncating toward zero, e.g. 7.5 gives 7500000.
	 * ±180 degrees fits in an int.
	 */
	public static int toE6(double coordinate)
	{
		return (int) (coordinate * 1e6);
	}

	// returns the equally valued GeoPoint for the player's location, or (0, 0) if unknown
	public static GeoPoint getGeoPoint(PlayerEntity me)
	{
		return me.getLocation() == null ? new GeoPoint(0, 0) :
				new GeoPoint(toE6(me.getLocation().getLatitude()), toE6(me
						.getLocation().getLongitude()));
	}

	public static GeoPoint getGeoPoint(SyGoLocation currentLocation)
	{
		return new GeoPoint(toE6(currentLocation.getLatitude()), toE6(currentLocation.getLongitude()));
	}

	/**
	 * converts arguments to a geopoint.
	 */
	public static GeoPoint getGeoPoint(double lat, double lon)
	{
		return new GeoPoint(toE6(lat), toE6(lon));
	}

	public static String getOwnNumber(Context myContext)
	{
		TelephonyManager tm = (TelephonyManager) myContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	public static boolean emailValid(String email)
	{
		String regex2822 = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+" +
				"(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)" +
				"+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
		// Lowercased first because the pattern lists only lowercase letters. A null email throws.
		boolean matches = email.toLowerCase().matches(regex2822);
		SyGoLog.i(TAG, "RFC 2822 regex for email matches: " + matches);

		return matches;
	}

	// no debug menu entries are added
	public static void addDebugMenuEntries(final Context context, final Menu menu)
	{
	}

	/**
	 * The drawable resource wins; only when no such field exists is markerName.png read from local
	 * storage. Returns null if neither is found.
	 */
	public static Bitmap getBitmap(Context context, final String markerName)
	{
		try
		{
			return getBitmapFromResources(context, markerName);
		}
		catch (NoSuchFieldException nsfe)
		{
			// look in local storage
			List<String> fileList = Arrays.asList(context.fileList());
			if (fileList.contains(markerName + Constants.BITMAP_EXTENSION))
			{
				return getBitmapFromLocalDir(context, markerName);
			}

		}
		catch (Exception e)
		{
			System.err.println("DEBUG");
		}
		return null;
	}

	/**
	 * Load Bitmap with the specified name from resources.
	 * 
	 * @param markerName The name of the Bitmap to be loaded
	 * @return A bitmap loaded from resources
	 * 
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchFieldException
	 */
	private static Bitmap getBitmapFromResources(final Context ctx, final String markerName)
			throws IllegalAccessException, SecurityException, NoSuchFieldException
	{
		// The name must match a field of R.drawable exactly. Because the field is static, the
		// instance passed to getInt is ignored.
		Field f = R.drawable.class.getField(markerName);
		R.drawable rd = new R.drawable();
		int id = f.getInt(rd);
		return BitmapFactory.decodeResource(ctx.getResources(), id);
	}

	/**
	 * Load Bitmap with the specified name from local storage
	 * 
	 * @param markerName The name of the Bitmap to be loaded
	 * @return A bitmap loaded from local storage
	 */
	private static Bitmap getBitmapFromLocalDir(final Context ctx, final String markerName)
	{
		try
		{
			FileInputStream fis = ctx.openFileInput(markerName + Constants.BITMAP_EXTENSION);
			FileDescriptor fd = fis.getFD();
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd);
			fis.close();
			return bitmap;
		}
		catch (FileNotFoundException fnfe)
		{
			SyGoLog.e(TAG, "Failed to load Image from App dir", fnfe);

		}
		catch (IOException ioe)
		{
			SyGoLog.e(TAG, "Failed to load Image from App dir", ioe);
		}
		return null;
	}

	public static String generateActivityString(final Intent intent)
	{
		// Intents without an explicit component are labelled "--EXTERN--".
		final String cn = intent.getComponent() != null ? intent.getComponent().getShortClassName() : "--EXTERN--";
		StringBuilder sb = new StringBuilder();
		sb.append(cn).append("@").append(intent.hashCode());
		return sb.toString();
	}

	/**
	 * Recurses into subdirectories. Only the deletion of path itself is reported, and it fails if
	 * any child could not be removed. For a plain file listFiles returns null, so the file is
	 * simply deleted.
	 */
	public static boolean deleteDirectory(File path)
	{
		if (path.exists())
		{
			File[] files = path.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						deleteDirectory(files[i]);
					}
					else
					{
						files[i].delete();
					}
				}
			}
		}
		return (path.delete());
	}

	/** delta between system time and server time */
	private static long serverTimeDelta = 0;

	/**
	 * get the current time corrected by the difference between server and phone in
	 * milliseconds.
	 * 
	 * @return current server time in milliseconds.
	 */
	public static long getServerTime()
	{
		// The delta is server time minus local time; e.g. local 1000 with delta 250 gives 1250. At
		// the default of 0, local time is returned.
		return System.currentTimeMillis() + serverTimeDelta;
	}

	public static long getServerTimeDelta()
	{
		return serverTimeDelta;
	}

	/**
	 * synchronizes the server time via delta computed after queries.
	 * 
	 * @param delta
	 */
	public static void setServerTimeDelta(long delta)
	{
		serverTimeDelta = delta;
	}

	/** used to display email as a player name */
	public static String convertEmailToName(String email)
	{
		// Example: "john.doe-smith@host" becomes "John Doe-Smith". An '@' at index 0 keeps the
		// whole string, and a null email throws.
		if (email.equals("")) return "";
		// cut off email extension
		int atIndex = email.indexOf('@');
		String prefix = atIndex > 0 ? email.substring(0, atIndex) : email;
		prefix = prefix.replace('_', ' ');
		prefix = prefix.replace('.', ' ');
		String[] words = prefix.split(" ");
		String fn = "";
		for (String word : words)
		{
			String[] minusWords = word.split("-");
			String minusWordBuffer = "";
			for (String minusWord : minusWords)
			{
				minusWordBuffer += (minusWord.length() > 0 ? Character.toUpperCase(minusWord.charAt(0))
						+ minusWord.substring(1) : "") + "-";
			}
			// Drops the trailing "-" appended after the last part.
			minusWordBuffer = minusWordBuffer.substring(0, minusWordBuffer.length() - 1);
			fn += minusWordBuffer + " ";
		}
		fn = fn.trim();
		return fn;
	}

	/** check if player is equal to the service player */
	public static boolean playerEqual(PlayerConfiguration ownPlayer, PlayerEntity servicePlayer)
	{
		// The service email is compared case-insensitively with either the own email or the own
		// challenge. A null service email never matches.
		if (servicePlayer.getEmail() != null)
		{
			return (ownPlayer.getEmail() != null && servicePlayer.getEmail()
					.equalsIgnoreCase(ownPlayer.getEmail()))
					|| (ownPlayer.getChallenge() != null && servicePlayer.getEmail()
							.equalsIgnoreCase(ownPlayer.getChallenge()));
		}
		return false;
	}

	/**
	 * replacement for object.equals();
	 * 
	 * @return true if equal.
	 */
	public static boolean playerEqual(PlayerConfiguration ownPlayer, PlayerConfiguration servicePlayer)
	{
		// Equal if the ids match, or if both challenges are non-null and equal.
		return (servicePlayer.id == ownPlayer.id) || (servicePlayer.getChallenge() != null
				&& ownPlayer.getChallenge() != null && servicePlayer.getChallenge().equals(
						ownPlayer.getChallenge()));
	}

	/**
	 * produce a legit server mail adress. starts with "!".
	 * 
	 * @return a mail string.
	 */
	public static String getRandomMail()
	{
		// The result is "!temp" plus 10 hex characters, 15 characters in all.
		int rndDeviceId = new Random().nextInt(99999999);
		return "!temp" + getChallenge(rndDeviceId + "");
	}

	/**
	 * get default Language of the device.
	 * 
	 * @return the device language
	 */
	public static String getLanguage()
	{
		return Locale.getDefault().getLanguage().toLowerCase();
	}

	/**
	 * load an android raw resource into string.
	 * 
	 * @return a string with the resource
	 */
	public static String loadResToString(final int id, final Activity ctx)
	{
		try
		{
			InputStream is = ctx.getResources().openRawResource(id);
			// Reads in 4096-byte chunks. toString decodes with the platform charset, and any
			// failure returns null.
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read;
			while ((read = is.read(buffer)) != -1)
			{
				bos.write(buffer, 0, read);
			}
			bos.close();
			is.close();
			String string = bos.toString();
			SyGoLog.i(TAG, "ResourceUtils loaded resource to string:" + string);
			return string;
		}
		catch (Exception e)
		{
			SyGoLog.e(TAG, "ResourceUtils failed to load resource to string", e);
			return null;
		}

	}
}
