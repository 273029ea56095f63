/*
 * Small UI helpers. One queues a dialog through BackgroundDialogStarter that has only a title and
 * a single OK button. The other briefly tints an image button to mimic a press, then clears the
 * tint from a background thread after half a second.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.widget.ImageButton;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;

import java.util.LinkedHashMap;
import java.util.Map;

public class UIUtils
{
	public static void showOkMessage(Context context, String title, Runnable runnable)
	{
		// Insertion-ordered map from button label to action; here it holds only the OK label
		// paired with the given runnable.
		Map<String, Runnable> buttonRunnables = new LinkedHashMap<String, Runnable>();
		buttonRunnables.put(MrXApplication.getInstance().getString(android.R.string.ok), runnable);
		DialogContainer dialogContainer = new DialogContainer(title, null, buttonRunnables);
		BackgroundDialogStarter.getInstance().displayDialog(dialogContainer);
	}
	
	public static void simulateImageButtonPressed(final Activity activity, final ImageButton button)
	{
		// Multiplies each colour channel by 0xCC out of 0xFF, which darkens the image, and adds 1
		// to blue.
		ColorFilter myImageFilter = new LightingColorFilter(0xFFcccccc, 0x000001);
		button.setColorFilter(myImageFilter);

		Thread flasher =  new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Sleeps off the UI thread; if interrupted, the tint is still cleared, only
					// sooner.
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				// The tint is a view change, which must happen on the UI thread, hence the post
				// back.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
	    				button.clearColorFilter();
	    			}
				});
			}
		});
		
		flasher.start();
	}
}
