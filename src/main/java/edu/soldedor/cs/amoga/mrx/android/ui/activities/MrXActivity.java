/*
 * Base class for the app's activities: it keeps the screen on, logs each lifecycle callback with
 * the class name and instance hash, and reports create, resume, pause, destroy and leave-hint
 * events to ActivityRegistry. After a subclass has built its layout, it looks up a help page for
 * that class by reflection, wires up the optional help button, opens the page on a first start
 * when PersistedData asks for it, and fills the optional version label. Subclasses also get a wait
 * overlay that blocks taps. They also get result and menu hooks that record or replay calls only
 * when MrXApplication reports testing mode.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.TestDatabase;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.UIUtils;

import java.lang.reflect.Field;

/**
 * All activities in MrX shall extend this class to simulate similar behaviour.
 */
public abstract class MrXActivity extends Activity {
    private static final String TAG = "MrX lifecycle";

    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        // The size category is masked out of screenLayout; when it is above LARGE, the shared
        // configuration briefly claims LARGE while the menu opens, then gets its original bits
        // back so the rest of the app sees the real layout.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonNewIntent(Intent:" + intent + ")");
        super.onNewIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonCreate()");
        super.onCreate(savedInstanceState);
        // Applies to every subclass, so the display stays on while any of these activities is in
        // the window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with unregisterActivity in onDestroy, so the registry holds each instance from
        // creation until destruction.
        ActivityRegistry.registerActivity(this);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC); //volume keys control the music stream
    }

    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate has set its content view, so the help
        // button and version label can be found here.
        createHelpButtonAndSplash();
        createVersionText();
        super.onPostCreate(savedInstanceState);
    }

    
	private void createVersionText() {
		// Layouts without a versionText view simply skip this.
		TextView versionText = (TextView) findViewById(R.id.versionText);
		if (versionText != null)
		{
			versionText.setText(
					"V "
					+MrXApplication.getPublicVersion()
					);	
		}
	}

    
    private void createHelpButtonAndSplash() {
    	
		final Field helpFileField;
		try {
			// The field name is the runtime class name plus "HelpFile", so each subclass gets its
			// own help page just by defining that string; the field is static, so the R.string
			// instance given to getInt is not used for the lookup.
			helpFileField = R.string.class.getField(getClass().getSimpleName()+"HelpFile");
			String helpFile= getString(helpFileField.getInt(new R.string()));
			String helpURL = PersistedData.getInstance().getServerSettings().getHelpServer();
			
			// The page URL is the configured help server, a slash, then the file name from the
			// string resource.
			createHelpButtonIfTextPresent(helpURL + "/" + helpFile);
			
			showHelpOnFirstActivityStart(helpURL + "/" + helpFile);
			
		} catch (NoSuchFieldException e) {
			// There is no help available for the current activity
		} catch (Exception f) {
			// Any other failure is only logged; the activity keeps running without help.
			SyGoLog.w(TAG, "Error creating help for this Activity Exception "+f.getMessage()+" was thrown");
		}
	}

	private void showHelpOnFirstActivityStart(String helpURL) {
		// The help is marked as shown before the page opens, so the flag is set even if opening
		// the web page fails.
		if (PersistedData.getInstance().isShowHelpSplash(this) ) {
		    PersistedData.getInstance().setHelpShown(this);
		    
		    openWebActivity(helpURL);
		}
	}

	private void createHelpButtonIfTextPresent(final String helpURL) {
		final ImageButton help = (ImageButton) findViewById(R.id.help_button);
		// The button is turned visible only here, after a help URL could be built, and only in
		// layouts that contain it.
		if (help != null) {
		    help.setVisibility(View.VISIBLE);
		    help.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            // The press effect is shown before the page opens.
		            UIUtils.simulateImageButtonPressed(MrXActivity.this, help);
		            
		            openWebActivity(helpURL);
		        }
		    });
		}
	}

	/**
	 * The URL travels under the "URL_EXTRA" key, and the start goes through ActivityStarter
	 * instead of calling startActivity directly.
	 */
	protected void openWebActivity(String helpURL) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("URL_EXTRA", helpURL);
		ActivityStarter.startActivity(this, i);
	}

    @Override
    protected void onStart() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonStart()");
        super.onStart();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonActivityResult(requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data + ")");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonRestart()");
        super.onRestart();
    }


    @Override
    protected void onResume() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonResume()");
        // Paired with removeOnTop in onPause, so the registry marks this instance as on top only
        // while it is resumed.
        ActivityRegistry.setOnTop(this);
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tgot the focus");

            getWindow().makeActive();
        } else {
            SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tlost the focus");
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonPause()");
        ActivityRegistry.removeOnTop(this);
        super.onPause();
    }


    @Override
    protected void onStop() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonStop()");
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonDestroy()");
        super.onDestroy();
        // Unregistration comes after super.onDestroy, so the instance stays registered for the
        // whole destroy callback.
        ActivityRegistry.unregisterActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Debug entries are added before the framework's own menu handling runs.
    	Utils.addDebugMenuEntries(this,menu); 
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Final, so no subclass can change how activities are started; the method only delegates to
     * the framework.
     */
    @Override
    public final void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public final void startActivityForResult(Intent intent,
            int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onUserLeaveHint() {
    	SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " \tonUserLeaveHint()");
    	// Tells the registry this instance is going to the background through a user action,
    	// before the framework callback runs.
    	ActivityRegistry.userSendToBackground(this);
    	super.onUserLeaveHint();
    };
    
    /**
     * Shows the overlay and gives it an empty click listener, which makes it consume taps so views
     * beneath cannot be used while waiting; both views are optional.
     */
    protected void activateWaitFrame(String text) {
		View forground = findViewById(R.id.forground);
		if (forground != null) {
			forground.setVisibility(View.VISIBLE);
			forground.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// nothing
				}
			});
		}
		
		TextView forgroundText = (TextView) findViewById(R.id.forground_wait_text);
		if (forgroundText != null) {
			forgroundText.setText(text);
		}
    }

    protected void activateWaitFrame(int textId) {
    	activateWaitFrame(getString(textId));
    }
    
    /**
     * Hides the overlay with GONE, so it takes no layout space, and clears its text for the next
     * use.
     */
    protected void deactivateWaitFrame() {
		View forground = findViewById(R.id.forground);
		if (forground != null) {
			forground.setVisibility(View.GONE);
		}
		
		TextView forgroundText = (TextView) findViewById(R.id.forground_wait_text);
		if (forgroundText != null) {
			forgroundText.setText("");
		}
	}

    // When testing, results are also recorded in the TestDatabase
    private boolean test=MrXApplication.getInstance().isTesting();

    /**
     * Sets the result as usual and, in testing mode, also records the activity's simple name, code
     * and data in TestDatabase.
     */
    protected void setTestableResult(int resultCode, Intent data) {
    	setResult(resultCode, data);
    	
    	if (test) {
    		TestDatabase.getInstance().addResult(getClass().getSimpleName(), resultCode, data);
    	}
    }
    
    /**
     * Same as the other overload, but records null as the data.
     */
    protected void setTestableResult(int resultCode) {
    	setResult(resultCode);
    	
    	if (test) {
    		TestDatabase.getInstance().addResult(getClass().getSimpleName(), resultCode, null);
    	}
    }
    
    /**
     * Lets test code feed a result straight into onActivityResult; it does nothing outside testing
     * mode.
     */
    public void callOnActivityResult(int requestCode, int resultCode, Intent data) {
    	if (test) {
    		onActivityResult(requestCode, resultCode, data);
    	}
    }
    
    /* Workaround for a menu item, which uses the default activity menu */
    public void callOnOptionsItemSelected(int itemId) {
    	// Opening and closing the menu first makes sure it has been built before the mock item is
    	// dispatched; the whole call does nothing outside testing mode.
    	if (test) {
    		openOptionsMenu();
			closeOptionsMenu();
    		onOptionsItemSelected(new MockMenuItem(itemId));
    	}
    }
    @Override
    public int hashCode() {
        // Only delegates; the value is the instance id shown in every lifecycle log line.
        return super.hashCode();
    }
}
