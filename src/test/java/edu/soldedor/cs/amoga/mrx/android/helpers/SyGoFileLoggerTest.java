/*
 * Checks that SyGoFileLogger writes to the app's private files when external storage is unusable.
 * The external storage directory is pointed at a folder under the cache that is not created, one
 * line is logged, and the file is read back through openFileInput.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyGoFileLoggerTest
{
	@Test
	public void withoutExternalStorageTheLogGoesToTheAppsFiles() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(app.getCacheDir().getPath(), "unmounted"));

		new SyGoFileLogger(app, "mrx.log").i("tag", "started");

		try (InputStream in = app.openFileInput("mrx.log"))
		{
			String log = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The line may carry a prefix, so only the tab-separated tag and message at its end
			// are matched.
			assertTrue(log, log.contains("\ttag\tstarted"));
		}
	}
}
