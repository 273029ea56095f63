package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.Menu;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.andnav.osm.util.GeoPoint;

public class Utils {
	private static final String TAG = "MrX " + Utils.class.getSimpleName();

	/**
	 * Cached for the process lifetime. It is generated on the first getDeviceId call unless
	 * generateDeviceId has already set it.
	 */
	private static String myRndDeviceId;
	
	private static int itemCounter = 0;
	private static int i = 0;
	
	public static String getDeviceId(Context context) {
		if(myRndDeviceId == null)
			generateDeviceId(context);
		return myRndDeviceId;
	}
	
	/**
	 * MD5 of the telephony device id plus a random number in 0..99999998. Each call gives a new id
	 * and replaces the cached one.
	 */
	public static void generateDeviceId(Context context) {
		Random randomno = new SecureRandom();
		int rndDeviceId = randomno.nextInt(99999999);
		
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		myRndDeviceId = Utils.md5Digest(tel.getDeviceId()+Integer.toString(rndDeviceId));
	}
	
	public static String getChallenge(String phoneNumber)
	{
		 // The last 10 hex characters of an MD5. The same phone number always yields the same
		 // challenge.
		 String fullChallenge = Utils.md5Digest(phoneNumber+"I love gaming");
		 return fullChallenge.substring(fullChallenge.length()-10,fullChallenge.length());
	}

	public static String md5Digest(String text) {
		String hexString = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			// getBytes() uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			messageDigest.update(text.getBytes());
			byte[] resultByte = messageDigest.digest();

			StringBuffer hexStringBuffer = new StringBuffer();
			for (int i = 0; i < resultByte.length; i++) {
				// Masking with 0xFF turns negative bytes into 0..255, so each byte prints as two
				// hex digits, e.g. (byte) -1 gives "ff". A successful result is always 32
				// characters.
				hexStringBuffer.append(String.format("%02x", resultByte[i] & 0xFF));

			}
			hexString = hexStringBuffer.toString();
		} catch (NoSuchAlgorithmException nsae) {
			// ignored
		}
		// null when MD5 is unavailable.
		return hexString;
	}

	private static LocationManager locationManager;

	/**
	 * @param context
	 * @return the last known Location of the best fine-accuracy provider if
	 *         available, else a dummy Location with fixed coordinates.
	 */
	public static Location getLastLocation(Context context) {
		Location retValue = null;
		// Cached from the first context passed in.
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Only enabled providers are considered. null means none qualifies.
		final String provider = locationManager.getBestProvider(criteria, true);
		if (provider != null) {
			retValue = locationManager.getLastKnownLocation(provider);
		}
		// The fallback covers both "no provider" and "provider without a last fix".
		if (retValue == null) {
			// constructing a dummy Location-Object with fixed coordinates
			retValue = new Location("dummy");
			retValue.setLongitude(7.099814);
			retValue.setLatitude(50.733992);
		}
		return retValue;
	}
	
	/**
	 * calculates E6 representation of the given double
	 * @param value
	 * @return
	 */
	public static int toE6(double value)
	{
		// Truncates toward zero rather than rounding, e.g. 1.5 gives 1500000 and -0.0000015 gives
		// -1.
		return (int) (1e6 * value);
	}
	
	/**
	 * creates and returns a GeoPoint for given PlayerEntitiy
	 * @param player
	 * @return
	 */
	public static GeoPoint getGeoPoint(PlayerEntity player)
	{
		// A player without a location maps to (0, 0).
		if ( player.getLocation() == null )
			return new GeoPoint(0, 0); 
		
		return new GeoPoint(toE6(player.getLocation().getLatitude()), toE6(player.getLocation().getLongitude()));
	}
	
	/**
	 * creates and returns a GeoPoint for given SyGoLocation
	 * @param currentLocation
	 * @return
	 */
	public static GeoPoint getGeoPoint(SyGoLocation currentLocation)
	{
		return new GeoPoint(toE6(currentLocation.getLatitude()), toE6(currentLocation.getLongitude()));
	}

	/**
	 * creates and returns a GeoPoint
	 * @param lat latitude in degrees
	 * @param lng longitude in degrees
	 * @return
	 */
	public static GeoPoint getGeoPoint(double lat, double lng)
	{
		return new GeoPoint(toE6(lat), toE6(lng));
	}

	/**
	 * gets phone number from Sim
	 * @return phone number or null
	 */
	public static String getOwnNumber(Context context) {
		TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tel.getLine1Number();
	}

	public static boolean emailValid(String eMail)
	{
		// modified RFC 2822 Regex
		String emailRegexRFC2822 = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"; 
		
		// Input is lowercased first, so upper-case letters pass. matches() requires the whole
		// string to fit.
		boolean retValue = eMail.toLowerCase().matches(emailRegexRFC2822);
		
		SyGoLog.i(TAG, "RFC 2822 regex for email matches: " + retValue);
		return retValue;
	}

	/**
	 * Hook for adding debug menu entries to the given menu; does nothing.
	 * 
	 * @param context
	 * @param menu
	 */
	public static void addDebugMenuEntries(Context context, Menu menu) {
		// do nothing
	}
	
	/**
	 * Tries a drawable field named markerName first, then markerName + ".png" in the app's files.
	 * Returns null if neither exists or any other exception occurs.
	 */
	public static Bitmap getBitmap(Context context, String markerName){
		try {
			return getBitmapFromResources(context,markerName);
		} catch (NoSuchFieldException e) {
			List<String> list = Arrays.asList(context.fileList());
			if (list.contains(markerName+".png")) {
				return getBitmapFromLocalDir(context,markerName);
			}
		} catch (Exception e){
			System.err.println("DEBUG");
		}
		return null;
	}
		
	
	
	private static Bitmap getBitmapFromResources(Context context,String markerName)throws IllegalAccessException, SecurityException, NoSuchFieldException{
			// look up the drawable resource by name
			Field field = R.drawable.class.getField(markerName);
			return BitmapFactory.decodeResource(context.getResources(), field.getInt(new R.drawable()));
	}
	

	
	private static Bitmap getBitmapFromLocalDir(Context context,String markerName){
		try {
			FileInputStream in = context.openFileInput(markerName+".png");
			Bitmap bitmap = BitmapFactory.decodeFileDescriptor(in.getFD());
			in.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", e);
		} catch (IOException e) {
			SyGoLog.e(TAG, "Failed to load Image from App dir", e);
		}
		return null;
	}
	
	/**
	 * Generates a String describing the current activity. This is controlled by
	 * the ShortClassName of some intent/activity and the hashcode of a passed
	 * Intent object.
	 * 
	 * @param intent of a current controller/activity object
	 * @return text corresponding to the activity
	 */
	public static String generateActivityString(Intent intent) {
		// Key format is short class name + "@" + intent.hashCode(). Intents without a component
		// use "--EXTERN--".
		String packName = intent.getComponent() != null ? intent.getComponent().getShortClassName() : "--EXTERN--";
		return packName + "@" + intent.hashCode();
	}
	
	/**
	 * Deletes a directory recursively
	 * @param path the directory to be deleted
	 * @return <code>true</code>if the directory has been deleted successfully,
	 *         <code>false</code> otherwise.
	 */
	public static boolean deleteDirectory(File path) {
	    // Children are deleted first because delete() fails on a non-empty directory. Child
	    // results are ignored, and only the final delete decides the return value, so a missing
	    // path gives false.
	    if(path.exists()) {
	        File[] files = path.listFiles();
	        for(int i=0; i<files.length; i++) {
	            if(files[i].isDirectory()) {
	                deleteDirectory(files[i]);
	            }
	            else {
	                files[i].delete();
	            }
	        }
	    }
	    return(path.delete());
	}

	/**
	 * provides a method to generate time stamps from the server's point of view
	 */
	private static long serverTimeDelta = 0;
	/**
	 * The delta is added, so a positive delta means the server is ahead, e.g. 2000 means 2 s
	 * ahead.
	 */
	public static long getServerTime() {
		return System.currentTimeMillis() + serverTimeDelta;
	}
	
	public static long getServerTimeDelta() {
		return serverTimeDelta;
	}
	
	/**
	 * to store the delta between the local client time and the server's time (for matters of synchronisation) 
	 * @param serverTimeDelta the delta between client and server time in milliseconds
	 */
	public static void setServerTimeDelta(long serverTimeDelta) {
		Utils.serverTimeDelta = serverTimeDelta;
	}
	
	/**
	 * Builds a display name from the part before '@', e.g. "first_second.third-fourth@host" gives
	 * "First Second Third-Fourth". Empty input gives "".
	 */
	public static String convertEmailToName(String eMail)
	{
		String retValue = "";
		
		if (eMail.equals(""))
			return retValue;
		
		int index = eMail.indexOf('@');
		// Requiring index > 0 means an address starting with '@' keeps its whole text.
		if (index > 0)
			retValue = eMail.substring(0, index);
		else
			retValue = eMail;
		
		//replace _ with space
		retValue = retValue.replace('_', ' ');	
		//replace . with space
		retValue = retValue.replace('.', ' ');
		
		//capitalizes (in afterwards split) 
		
		String [] words = retValue.split(" ");

		retValue = "";
		
		for(String word : words)
		{	
			String wordLetters= "";
			
			//check for - and capitalize letters afterwards
			
			String [] letters = word.split("-");
			for(String letter:letters )
			{				
				// Empty parts from doubled separators stay empty, e.g. "a--b" gives "A--B".
				wordLetters += (letter.length() > 0 ? Character.toUpperCase(letter.charAt(0)) + letter.substring(1) : "") + "-";
			}

			// Drops the '-' appended after the last part.
			wordLetters = wordLetters.substring(0,wordLetters.length()-1);
			
			retValue += wordLetters + " ";			
		} 
			
		// trim() removes the space appended after the last word.
		return retValue.trim();
	}

	/**
	 * slightly better than equals()
	 * compares a player's player configuration (local) with a service side player entity (PO)
	 * @param ownPlayer the local player configuration
	 * @param servicePlayer the service side player entity to be compared with ownPlayer
	 * @return <code>true</code> if the player (PO) the own client (PC) is .equals() to ownPlayer, <code>false</code> othise
	 */
	public static boolean playerEqual(PlayerConfiguration ownPlayer, PlayerEntity servicePlayer) {
		// A null service email never matches. Otherwise it is compared case-insensitively with the
		// own email, then with the own challenge.
		if (servicePlayer.getEmail() == null) {
			return false;
		}
		if (ownPlayer.getEmail() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getEmail())) {
			return true;
		} else if (ownPlayer.getChallenge() != null && servicePlayer.getEmail().equalsIgnoreCase(ownPlayer.getChallenge())) {
			return true;
		}
		return false;
	}
	
	/**
	 * slightly better than equals()
	 * compares a player's (registered) player configuration (local) with another player's (registered) player configuration (local)
	 * @param player1
	 * @param player2
	 * @return <code>true</code> if player1 and player2 have the same id or challenge, <code>false</code> othise
	 */
	public static boolean playerEqual(PlayerConfiguration player1, PlayerConfiguration player2) {
		// Equal ids are enough. Otherwise both challenges must be non-null and equal, compared
		// case-sensitively, unlike the other overload.
		if ((player2.id == player1.id) ||
				(player2.getChallenge() != null
				&& player1.getChallenge() != null
				&& player2.getChallenge().equals(player1.getChallenge()))) {
			return true;
		}
		return false;
	}
	
	public static String getRandomMail()
	{
		Random randomno = new SecureRandom();
		int rndInt = randomno.nextInt(99999999);
		
		// Result is "!temp" followed by 10 hex characters, 15 characters in all.
		return "!temp" + getChallenge("" + rndInt);
		
	}

	public static String getLanguage(){	
		// The default locale's language code at the moment of the call.
		return Locale.getDefault().getLanguage().toLowerCase();
	}
	
	public static String loadResToString(int resId, Activity context)
	{
		try {
			InputStream is = context.getResources().openRawResource(resId);
			// Reads in 4 KB chunks until read() returns -1. toString() decodes with the default
			// charset. Any failure returns null.
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				int read = is.read(buffer);
				if (read == -1)
					break;
				baos.write(buffer, 0, read);
			}
			baos.close();
			is.close();
			String retValue = baos.toString();
			SyGoLog.i(TAG, "ResourceUtils loaded resource to string:" + retValue);
			return retValue;
		}catch(Exception e)
		{
			SyGoLog.e(TAG, "ResourceUtils failed to load resource to string", e);
		}
		return null;
	}
}
