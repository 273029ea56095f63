/*
 * Holds the running Application in a static field so any code can reach it through getInstance,
 * builds version strings from the package manager, and keeps a testing flag; onCreate must have
 * run before the static methods are usable.
 */
package edu.soldedor.cs.amoga.mrx.android;

import android.app.Application;
import android.content.pm.PackageManager;

import com.testflightapp.lib.TestFlight;

/**
 * This is the Application-class of Mr. X, holding application scopes objects and giving static access to them
 * 
 */
public class MrXApplication extends Application
{
	private boolean testing = false;

	/**
	 * Null until onCreate assigns it, so before then getInstance returns null and both version
	 * methods throw NullPointerException.
	 */
	private static MrXApplication app = null;

	private static final String TESTFLIGHT_APP_TOKEN = "TESTFLIGHT_APP_TOKEN_PLACEHOLDER";

	public MrXApplication()
	{
		super();
	}

	public static MrXApplication getInstance()
	{
		return app;
	}

	public static String getInternalVersion()
	{
		return getInstance().getString(R.string.version_prefix) + getPublicVersion();
	}

	public static String getPublicVersion()
	{
		String versionName = "unkown version";
		try
		{
			versionName = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{ // ignore
		}
		return versionName;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		TestFlight.takeOff(this, TESTFLIGHT_APP_TOKEN);
		app = this;
	}

	/*
	 * Test flag control
	 */
	public void setTest(boolean testing)
	{
		this.testing = testing;
	}

	public boolean isTesting()
	{
		return this.testing;
	}
}
