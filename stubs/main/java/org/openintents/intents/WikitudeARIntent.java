// Stand-in for the OpenIntents Wikitude AR intent library (plain stand-in: an intent for the external AR viewer).
package org.openintents.intents;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent that opens the external Wikitude AR viewer with points of interest.
 */
public class WikitudeARIntent extends Intent
{
	private static final String ACTION_AR_VIEW = "com.wikitude.action.AR_VIEW";
	private static final String EXTRA_API_KEY = "org.openintents.intents.WikitudeARIntent.API_KEY";
	private static final String EXTRA_DEVELOPER_NAME = "org.openintents.intents.WikitudeARIntent.DEVELOPER_NAME";
	private static final String EXTRA_POIS = "org.openintents.intents.WikitudeARIntent.POIS";
	private static final String EXTRA_PRINT_MARKER_SUBTEXT = "org.openintents.intents.WikitudeARIntent.PRINT_MARKER_SUBTEXT";
	private static final String EXTRA_TITLE_TEXT = "org.openintents.intents.WikitudeARIntent.TITLE_TEXT";

	private final ArrayList<WikitudePOI> pois = new ArrayList<WikitudePOI>();

	public WikitudeARIntent(Application application, String apiKey, String developerName)
	{
		super(ACTION_AR_VIEW);
		putExtra(EXTRA_API_KEY, apiKey);
		putExtra(EXTRA_DEVELOPER_NAME, developerName);
	}

	public void addPOIs(List<WikitudePOI> newPois)
	{
		pois.addAll(newPois);
		putExtra(EXTRA_POIS, pois);
	}

	public void setPrintMarkerSubText(boolean printMarkerSubText)
	{
		putExtra(EXTRA_PRINT_MARKER_SUBTEXT, printMarkerSubText);
	}

	public void addTitleText(String titleText)
	{
		putExtra(EXTRA_TITLE_TEXT, titleText);
	}

	/**
	 * Starts the AR viewer.
	 * 
	 * @throws ActivityNotFoundException when no AR viewer is installed
	 */
	public void startIntent(Activity activity)
	{
		if (resolveActivity(activity.getPackageManager()) == null)
		{
			throw new ActivityNotFoundException("No AR viewer installed for " + getAction());
		}
		activity.startActivity(this);
	}
}
