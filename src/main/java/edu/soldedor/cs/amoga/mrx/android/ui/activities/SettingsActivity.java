package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides the settings activity for
 * the game properties.<br>
 * This activity provides a settings like dialog in which
 * the user has an overview over the settings
 * that can be done. These settings are radius,
 * game duration and Mr.X showup interval.<br>
 * To change the values there are `-` and `+` buttons,
 * so that the settings' values are editable<br>
 */
public class SettingsActivity extends MrXActivity 
implements Constants {
	
	/*
	 * Keys for sending through an intent
	 */
	public static final String 	DURATION_EXTRA_KEY = "duration.extra.key";
	public static final String	SHOWUP_EXTRA_KEY = "showup.extra.key";
	public static final String	RADIUS_EXTRA_KEY = "radius.extra.key";	
	
	// Buttons
	private Button 					doneButton;
	
	// Textlabels 
	// Only the TextViews are readable 
	// for the user
	private TextView 				durationEdit;
	private TextView 				showupEdit;
	private TextView 				radiusEdit;
	
	// Variables for TextLabels
	private int GAME_DURATION_INCREMENT_COUNT 	= 1;			// hours
	private int GAME_DURATION_MIN_VALUE 		= 1;			// hours
	private int GAME_DURATION_MAX_VALUE 		= 24;			// hours
	
	/**
	 * Radius moves in 200 m steps between 200 m and 10 km. A step that would pass a bound is not
	 * applied (see incrementText).
	 */
	private int GAME_RADIUS_INCREMENT_COUNT 	= 200;			// meters
	private int GAME_RADIUS_MIN_VALUE 			= 200;			// meters
	private int GAME_RADIUS_MAX_VALUE 			= 10000;		// meters = 10 km
	
	/**
	 * Show-up steps are in seconds. The maximum stays under one hour because the m:ss format
	 * prints only the minutes within the hour, so 3600 s would display as 0:00.
	 */
	private int GAME_MRX_SHOWUP_INCREMENT_COUNT = 30;			// seconds
	private int GAME_MRX_SHOWUP_MIN_VALUE		= 30;			// seconds
	private int GAME_MRX_SHOWUP_MAX_VALUE 		= (60*60)-1;	// seconds, just under 1 hour
	
	/**
	 * Used both for the initial display and by the interval buttons. The show-up field must keep
	 * this m:ss shape, since the done button splits it on ':'.
	 */
	SimpleDateFormat format = new SimpleDateFormat("m:ss");
	
	
	/**
	 * Creates the activity.<br>
	 * 
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.game_properties);
		
		// Focus
		TextView lbl = (TextView)this.findViewById(R.id.game_properties_lable_duration);
		lbl.setFocusable(true);
		lbl.setFocusableInTouchMode(true);
		lbl.requestFocus();
		
		int gameDuration;		// minutes 
		int mrxShowup;			// seconds
		int gameRadius;			// meters
		
		// When extras exist but a key is missing, getInt yields 0. The done button's > 0 check
		// then rejects that value.
		if(getIntent().getExtras() != null) {
			// Get durations from intent bundle
			gameDuration 	= getIntent().getExtras().getInt(DURATION_EXTRA_KEY);
			mrxShowup   	= getIntent().getExtras().getInt(SHOWUP_EXTRA_KEY);
			gameRadius  	= getIntent().getExtras().getInt(RADIUS_EXTRA_KEY);
		} else {
			// Defaults come from string resources and must parse as integers, or Integer.valueOf
			// throws here.
			gameDuration = Integer.valueOf(getString(R.string.DefaultGameTime)); 	// minutes
			mrxShowup    = Integer.valueOf(getString(R.string.DefaultMrXShowUp));	// sec
			gameRadius   = Integer.valueOf(getString(R.string.DefaultGameRadius)); 	// meters
		}

		// Divide by 6 to get from minutes to 0.1 hours,
		// divide by 10 to get from 0,1 hours to hours
		double duration = gameDuration / 6 / 10;
		
		// Integer division truncates: 150 minutes gives 150/6 = 25, then 25/10 = 2, shown as 2
		// hours.
		durationEdit	= (TextView)findViewById(R.id.game_properties_edit_duration);
		// Set duration into the TextView
		// that displays duration in hours
		
		durationEdit.setText(String.valueOf((int)duration));

		// showup (show mr.X in seconds)
		showupEdit 		= (TextView)findViewById(R.id.game_properties_edit_showup);
		// Splits seconds into minutes and seconds, e.g. 95 s gives 1 minute and 35 s, shown as
		// 1:35.
		int minutes = (mrxShowup  - (mrxShowup % 60))/60;
		int sec = mrxShowup % 60;
		String time = format.format(new Date(0, 0, 0, 0, minutes, sec));
		showupEdit.setText(time);
		
		radiusEdit		= (TextView)findViewById(R.id.game_properties_edit_radius);
		// Set Radius into the radiusEdit TextView
		radiusEdit.setText(String.valueOf(gameRadius));
		
		
		// 
		// buttons
		//
		
		// Done button, that takes every setting and saves it
		doneButton = (Button)findViewById(R.id.game_properties_btn_ok);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
								
				// Resets the focus to the done button,
				// instead of the image button (plus or minus)
				// that got focus before by clicking.
				doneButton.requestFocus();

				Intent returnIntent = new Intent();
				
				double doubleDuration;
				int duration;
				int showup;
				int radius;
				
				
				// get values from the settings dialog
				String durarionText = durationEdit.getText().toString();
				String showupText = showupEdit.getText().toString();
				String radiusText = radiusEdit.getText().toString();
				
				// -1 marks a value that did not parse. Any value left at or below zero blocks
				// saving below.
				duration = -1;
				showup = -1;
				radius = -1;
				try {
					// The field holds whole hours, which are stored as minutes: "2" becomes 120.
					doubleDuration = Double.parseDouble(durarionText);
					//minutes
					duration = (int)(doubleDuration * 60);
					
					radius = Integer.parseInt(radiusText);
					//sec
					int min  = Integer.valueOf(showupText.split(":")[0]);
					// A show-up text without ':' throws here and is caught below. "1:35" gives 60
					// + 35 = 95 s.
					int sec = Integer.valueOf(showupText.split(":")[1]);
					
					showup =( min * 60) + sec;
					
				} catch(Exception e) {
					// On any parse error the activity stays open. A failure after duration parsed
					// still leaves radius or show-up at -1.
					MrXToast.makeMrXText(SettingsActivity.this, getResources().getString(R.string.ToastCheckForErrors), Toast.LENGTH_LONG).show();
				}
				
				// If any check fails, nothing is returned or persisted and the dialog stays open.
				if(showup > 0 && duration > 0 && radius > 0) {
					// All values are > 0
					// it is save to take them over into the intent
						returnIntent.putExtra(DURATION_EXTRA_KEY	, duration);
						returnIntent.putExtra(SHOWUP_EXTRA_KEY		, showup);
						returnIntent.putExtra(RADIUS_EXTRA_KEY		, radius);
						
						// The result is set before finish so the caller receives it. The same
						// values are also persisted as GameSettings.
						setTestableResult(RESULT_OK, returnIntent);
						
						GameSettings gameSettings = new GameSettings(duration, showup, radius);
						PersistedData.getInstance().persist(gameSettings);						

						SettingsActivity.this.finish();
				}
			}
		});
		
		
		/* 	Increment and decrement buttons
		 * 
		 * 	Each value has two buttons, one for incrementing
		 * 	one for decrementing the value shown between the two
		 * 	ImageButtons. Each button gets an IncrementListener,
		 * 	which increments or decrements the text
		 * 	in the given TextView.
		 * */
		
		// duration plus button
		ImageButton button = (ImageButton) findViewById(R.id.game_properties_plus_duration);
		// Duration steps in whole hours between 1 and 24. The last flag marks a plain number
		// field.
		IncrementListener durationIncrementItListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_duration), GAME_DURATION_INCREMENT_COUNT, GAME_DURATION_MAX_VALUE, true,true);
		button.setOnTouchListener(durationIncrementItListener);
		button.setOnKeyListener(durationIncrementItListener);
		
		// duration minus button
		button = (ImageButton) findViewById(R.id.game_properties_minus_duration);
		IncrementListener durationDecrementListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_duration), -GAME_DURATION_INCREMENT_COUNT, GAME_DURATION_MIN_VALUE, false,true);
		button.setOnTouchListener(durationDecrementListener);
		button.setOnKeyListener(durationDecrementListener);
		
		// interval plus button
		button = (ImageButton) findViewById(R.id.game_properties_plus_interval);
		// The interval field holds m:ss text, so isAbsolute is false for both of its buttons.
		IncrementListener incrementListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_showup), GAME_MRX_SHOWUP_INCREMENT_COUNT, GAME_MRX_SHOWUP_MAX_VALUE, true,false);
		button.setOnTouchListener(incrementListener);
		button.setOnKeyListener(incrementListener);
		
		// interval minus button
		button = (ImageButton) findViewById(R.id.game_properties_minus_interval);
		IncrementListener decrementListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_showup), -GAME_MRX_SHOWUP_INCREMENT_COUNT, GAME_MRX_SHOWUP_MIN_VALUE, false,false);
		button.setOnTouchListener(decrementListener);
		button.setOnKeyListener(decrementListener);
		
		// radius plus button
		button = (ImageButton) findViewById(R.id.game_properties_plus_radius);
		IncrementListener radiusIncrementListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_radius), GAME_RADIUS_INCREMENT_COUNT, GAME_RADIUS_MAX_VALUE, true,true);
		button.setOnTouchListener(radiusIncrementListener);
		button.setOnKeyListener(radiusIncrementListener);
		
		// radius minus button
		button = (ImageButton) findViewById(R.id.game_properties_minus_radius);
		IncrementListener radiusDecrementListener = new IncrementListener((TextView)findViewById(R.id.game_properties_edit_radius), -GAME_RADIUS_INCREMENT_COUNT, GAME_RADIUS_MIN_VALUE, false,true);
		button.setOnTouchListener(radiusDecrementListener);
		button.setOnKeyListener(radiusDecrementListener);
	}
	

	/**
	 * Activity gets focus again<br>
	 * 
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Focus
		doneButton.requestFocus();
		doneButton.requestFocusFromTouch();

	}

	
	/**
	 * Button listener for the plus and minus buttons that
	 * belong to the edit fields.<br>
	 * A click changes the field's value by one step; holding
	 * the button keeps changing it with increasing speed,
	 * as long as the bound is not passed.
	 */
	private class IncrementListener implements View.OnTouchListener, View.OnKeyListener {

		/**
		 * Internal event codes for processEvent, shared by touch and key input.
		 */
		static final int EVENT_DOWN = 0;
		static final int EVENT_UP = 1;
		
		/*
		 * views 
		 */
		TextView field;
		float incrCount;
		float bound;
		boolean isAbsolute;
		boolean upperBound;
		
		//for progress
		Thread runner;
		String text;
		/**
		 * stopped, longClicked, text and runner are shared between the UI thread and the repeat
		 * thread, and are guarded by runnerMonitor.
		 */
		boolean stopped = false;
		boolean longClicked = false;
				
		Object runnerMonitor = new Object(); 
		
		
		/**
		 * @param field the text field to change
		 * @param incrCount the step added per increment (negative to decrement)
		 * @param bound the limit the value must not pass
		 * @param upperBound whether bound is an upper or a lower limit
		 * @param isAbsolute whether the field holds a plain number or an m:ss time
		 */
		public IncrementListener(TextView field, float incrCount,
				float bound, boolean upperBound, boolean isAbsolute) {
			this.field = field;
			this.incrCount = incrCount;
			this.bound = bound;
			this.isAbsolute = isAbsolute;
			this.upperBound = upperBound;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			// Only down and up are handled; other actions leave the state unchanged.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				consumed = processEvent(EVENT_DOWN);
			} else 
			if(event.getAction() == MotionEvent.ACTION_UP) {
				consumed = processEvent(EVENT_UP);				
			} 
			return consumed;
		}
		
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consumed = false;
			// Only the D-pad center key acts as a press, giving key users the same click and
			// repeat behaviour.
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					consumed = processEvent(EVENT_DOWN);
				} else if(event.getAction() == KeyEvent.ACTION_UP) {
	                consumed = processEvent(EVENT_UP);
				}
			}
			return consumed;
		}
		
		
		private boolean processEvent(int event) {
			switch (event) {
			case EVENT_DOWN:
				// At most one repeat thread runs per listener. A new down while one is running
				// only clears stopped and refreshes the text.
				synchronized (runnerMonitor) {
					stopped = false;
					// the field as it is now (another button may have changed it)
					text = field.getText().toString();
					if (runner == null) {
						//init
						runner = new Thread(new Runnable() {
							public void run() {
								int waitTime = 1<<10;
								int minWait = 1<<6;
								try {
									synchronized (runnerMonitor) {
										// Delay schedule: two waits of 1024 ms, then four each of
										// 512, 256 and 128 ms, then 64 ms per step until release.
										int counter = 2;
										while (!stopped) {
											// Marks the press as handled by the thread, so the up
											// event adds no extra step. A tap thus changes the
											// value exactly once, whichever side takes the monitor
											// first.
											longClicked = true;
											text = incrementText(text);
											setTextToEdit(text);
											// wait releases runnerMonitor so the up event can set
											// stopped. Nothing notifies, so the stop is seen when
											// the current wait ends.
											runnerMonitor.wait(waitTime);

											
											// decrement the waiting time periodically
											counter++;
											if (counter % 4 == 0) {
												counter = 0;
												if (waitTime <= minWait) {
													waitTime = minWait;
												} else {
													waitTime >>= 1;
												}
											}
										}
										// cleared under the monitor: a press from now on starts a new runner
										runner = null;
									}
								} catch (Exception ex) {
									// interrupted
								} finally {
									// If an exception ends the loop, runner is not cleared inside
									// it. Clearing it here lets the next press start a new thread.
									if (runner == Thread.currentThread()) {
										runner = null;
									}
								}
							}
						});
						runner.start();
					}
				}
				break;
			case EVENT_UP:
				synchronized(runnerMonitor) {
					stopped = true;
					// If the thread never entered the loop because the up came first, the tap's
					// single step is applied here.
					if(!longClicked) {
						//detect this as click
						String text = field.getText().toString();
						field.setText(incrementText(text));
					} 
					longClicked = false;
				}
				break;
			}	
			// Returning false leaves the event unconsumed, so the button's own touch and key
			// handling still run.
			return false;
		}
		
		private void setTextToEdit(final String text) {
			// The repeat thread must not touch the view directly, so the update is posted to the
			// UI thread.
			SettingsActivity.this.runOnUiThread(new Runnable() {
				
				public void run() {
					field.setText(text);
					field.invalidate();
				}
			});
		}
		
		/**
		 * Returns the text advanced by one step, or the same value if the step would pass the
		 * bound. For example, radius 9900 + 200 = 10100 exceeds 10000, so 9900 stays. Unparsable
		 * text gives null.
		 */
		private String incrementText(String text) {
			String returnValue = null;
			try {
				float count;
				if(isAbsolute == true) {
					count = Float.valueOf(text);
					if(!upperBound && (count + incrCount >= bound) || upperBound && (count + incrCount <= bound)) {
						count += incrCount;
					}
					returnValue = String.valueOf((int)count);
				} else {
					int minutes = Integer.valueOf(text.split(":")[0]);
					int sec = Integer.valueOf(text.split(":")[1]);
					if(!upperBound && (minutes * 60 + sec + incrCount >= bound) ||
						upperBound && (minutes * 60 + sec + incrCount <= bound)){
						// Seconds may run past 59 or below 0, and Date normalises them: 1:45 + 30
						// s gives 1:75, displayed as 2:15.
						sec = (int) (sec + incrCount);
					}
					returnValue = format.format(new Date(0, 0, 0, 0, minutes, sec));
				}
			} catch (Exception e) {
			}
			
			return returnValue;
		}
	}

}
