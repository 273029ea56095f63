// Stand-in for the TestFlight beta-test reporting library (plain stand-in: reports nothing).
package com.testflightapp.lib;

import android.app.Application;

/**
 * Beta-test reporting; this stand-in reports nothing.
 */
public class TestFlight
{
	/**
	 * Empty here. The real library starts its reporting session with this token.
	 */
	public static void takeOff(Application application, String applicationToken)
	{
	}
}
