package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DialogActivity extends MrXActivity implements RequestsAndResults {

	private static int instanceCount = 0;
	private static ArrayList<DialogActivity> dialogs = new ArrayList<DialogActivity>();

	private String dialogId;

	public static final String EXTRA_KEY_TITLE = "org.cs3.csi.sy2go.android.GivingUpDialog.title_extra";
	public static final String EXTRA_KEY_DISPLAY_SPINNER = "org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra";

	/**
	 * if true (default), the dialog can be closed via the back key or by
	 * touching the title
	 */
	public static final String EXTRA_KEY_CANCELABLE = "org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra";

	/**
	 * when set to true, pressing the back key sets the result code 801
	 */
	public static final String EXTRA_KEY_FINAL = "org.cs3.csi.sy2go.android.GivingUpDialog.is_final";

	// room for texts:
	public static final String EXTRA_KEY_TEXT_OVER_SPINNER = "org.cs3.csi.sy2go.android.GivingUpDialog.text_over_extra";
	public static final String EXTRA_KEY_TEXT_UNDER_SPINNER = "org.cs3.csi.sy2go.android.GivingUpDialog.text_under_extra";
	public static final String EXTRA_KEY_TEXT_NEXT_TO_SPINNER = "org.cs3.csi.sy2go.android.GivingUpDialog.text_next_extra";
	public static final String EXTRA_KEY_CENTER_BOTTOM_TEXT = "org.cs3.csi.sy2go.android.GivingUpDialog.center_bottom_text";

	// convenience:
	public static final String EXTRA_KEY_BOLD_TEXT = "org.cs3.csi.sy2go.android.GivingUpDialog.text_bold_extra";
	public static final String EXTRA_KEY_SHOW_AS_DIALOG = "org.cs3.csi.sy2go.android.GivingUpDialog.window_extra";
	private boolean blindScreen = false;

	/**
	 * used to store the end time (i.e. the time when the dialog should be
	 * closed)
	 */
	public static final String EXTRA_KEY_END_TIME = "org.cs3.csi.sy2go.android.GivingUpDialog.delay_extra";

	/**
	 * if true, "%d" in the texts is replaced every second with the seconds
	 * left until the end time
	 */
	public static final String EXTRA_KEY_COUNTDOWN = "org.cs3.csi.sy2go.android.GivingUpDialog.countdown";

	/**
	 * normal buttons (captions in ArrayList<String>)
	 */
	public static final String EXTRA_KEY_BUTTONS = "org.cs3.csi.sy2go.android.GivingUpDialog.button_extra";

	/**
	 * the id of the dialog
	 */
	public static final String EXTRA_KEY_ID = "org.cs3.csi.sy2go.android.GivingUpDialog.id_extra";

	/**
	 * to close the dialog if it is restarted, in contrast to being onStop'ed
	 */
	public static final String EXTRA_KEY_CLOSE_ON_RESTART = "org.cs3.csi.sy2go.android.GivingUpDialog.close_on_restart";

	public static final String BACK_BUTTON_CAPTION = "BACK_BTTN";

	public static final String EXTRA_KEY_LIST = "org.cs3.csi.sy2go.android.GivingUpDialog.list";

	public static final String EXTRA_KEY_GRID_ENTRIES = "org.cs3.csi.sy2go.android.GivingUpDialog.grid_entries";

	private boolean closeOnRestart;

	public final static String EXTRA_KEY_REQUEST_ID = "org.cs3.csi.sy2go.android.GivingUpDialog.request_id";

	// Set when the dialog is closed by finishCurrentDialogs(); then
	// WILL_CLOSE_DIRTY is reported instead of WILL_CLOSE_CLEAN.
	private boolean noCleanFinish = false;

	// Key to access the list item position that has been clicked:
	public static final String LIST_RESULT = "org.cs3.csi.sy2go.android.GivingUpDialog.list_result";

	// ...similar for grids:
	public static final String GRID_RESULT = "org.cs3.csi.sy2go.android.GivingUpDialog.grid_result";
	private static final String WILL_CLOSE_CLEAN = "WILL_CLOSE_CLEAN";
	private static final String WILL_CLOSE_DIRTY = "WILL_CLOSE_DIRTY";

	private int listResult = -1;

	private Timer countdownTimer;
	private HandlerThread delayThread;
	private ListView list;

	private static final String mName = "MrX "
			+ DialogActivity.class.getSimpleName();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SyGoLog.v(mName, "Create DialogActivity...");

		// Count this instance:
		instanceCount++;
		// dialogs holds every created instance until it finishes or is destroyed. instanceCount
		// moves in step with it: it goes up here and down in onPause or onDestroy, whichever
		// removes the dialog first.
		synchronized (dialogs) {
			dialogs.add(this);
		}

		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The theme has to be applied before setContentView, since only views inflated afterwards
		// use it.
		bakeEggsAndSetTheme();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.dialog);

		super.onCreate(savedInstanceState);

		setupBackground();
		
		// Check if used by the Android OS - if so, close:
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			// An ACTION_VIEW launch skips all setup, so dialogId stays null and onPause still
			// reports WILL_CLOSE_CLEAN for it.
			finish();
		} else {
			// Used by SyGo, so continue as usual.
			setupLayout();
			setupText();
			setupButtons();
		}
	}

	/**
	 * Select the theme of current Activity...
	 */
	private void bakeEggsAndSetTheme() {
		// Without the extra the activity keeps its declared theme. True gives Theme_Dialog; false
		// gives a translucent full screen and marks it as a blind screen.
		if (!getIntent().hasExtra(EXTRA_KEY_SHOW_AS_DIALOG)) {
			// Not set, so keep the default theme.
		} else {
			boolean showAsDialog = getIntent().getExtras().getBoolean(
					EXTRA_KEY_SHOW_AS_DIALOG, true);

			if (showAsDialog) {
				setTheme(android.R.style.Theme_Dialog);
			} else {
				setTheme(android.R.style.Theme_Translucent);
				blindScreen = true;
			}
		}
	}

	private void setupBackground() {
		// An absent extra counts as a dialog here, so the transparent black background is applied
		// only when the extra is explicitly false.
		boolean showAsDialog = getIntent().getBooleanExtra(
				EXTRA_KEY_SHOW_AS_DIALOG, true);

		if (false == showAsDialog) {
			// Set background partly transparent
			LinearLayout background = (LinearLayout) findViewById(R.id.GivingUpDialog_BaseLinearLayout);
			if (null != background) {
				background.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.transparent_black));
			} else {
				SyGoLog.w(mName, "could not set background!");
			}
		}
	}
	
	private void setupLayout() {
		// Set the type of dialog...

		boolean blnIsCancelable = getIntent().getExtras().getBoolean(
				EXTRA_KEY_CANCELABLE, true);
		if (blnIsCancelable) {
			findViewById(R.id.GivingUpDialog_TitleLayout).setVisibility(
					View.VISIBLE);
			// A touch on the title closes the dialog and reports BACK_BUTTON_CAPTION. Every touch
			// is consumed, because closeDialogIfPossible always returns true.
			findViewById(R.id.GivingUpDialog_TitleLayout).setOnTouchListener(
					new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return closeDialogIfPossible();
						}
					});

			// Unlike setupBackground, an absent extra reads as false here, so the close icon
			// appears only when the extra is explicitly true.
			boolean showAsDialog = getIntent().getExtras().getBoolean(
					EXTRA_KEY_SHOW_AS_DIALOG);
			if (showAsDialog) {
				ImageView icon = (ImageView) findViewById(R.id.GivingUpDialog_Close);
				icon.setVisibility(View.VISIBLE);
			}
		}

		boolean blnSpinner = getIntent().getExtras().getBoolean(
				EXTRA_KEY_DISPLAY_SPINNER, false);
		if (blnSpinner) {
			findViewById(R.id.GivingUpDialog_MiddleLineLayout).setVisibility(
					View.VISIBLE);
			findViewById(R.id.GivingUpDialog_ProgressBar).setVisibility(
					View.VISIBLE);

		}
	}

	private void setupButtons() {
		// Buttons are built only when a dialog id is given, because each click reports its caption
		// to BackgroundDialogStarter under that id.
		if (getIntent().hasExtra(EXTRA_KEY_ID)) {
			dialogId = getIntent().getExtras().getString(EXTRA_KEY_ID);

			if (getIntent().hasExtra(EXTRA_KEY_BUTTONS)) {
				findViewById(R.id.GivingUpDialog_ButtonLineLayout)
						.setVisibility(View.VISIBLE);
				// The button row takes the footer's place.
				findViewById(R.id.GivingUpDialog_FooterLayout).setVisibility(
						View.GONE);

				ArrayList<String> buttons = getIntent().getExtras()
						.getStringArrayList(EXTRA_KEY_BUTTONS);
				// For better overview: every value of the list generates a
				// button, whose value is determined by the values of the list:
				LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.GivingUpDialog_ButtonLineLayout);
				if (null != buttonLayout) {
					for (final String text : buttons) {
						Button button = (Button) getLayoutInflater().inflate(
								R.layout.dialog_button, null);
						button.setText(text);
						button.setPadding(20, 0, 20, 0);
						button.setSingleLine(false);
						button.setMaxLines(2);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The caption is reported first. The finish then makes onPause
								// report WILL_CLOSE_CLEAN for the same id, so the starter receives
								// two results per button press.
								BackgroundDialogStarter bds = BackgroundDialogStarter
										.getInstance();
								bds.onDialogResult(dialogId, text);
								finish();
							}
						});

						buttonLayout.addView(button);
					}
				}
			}

		}
	}

	private void setupText() {
		if (getIntent().hasExtra(EXTRA_KEY_TITLE)
				&& (null != getIntent().getExtras().getString(EXTRA_KEY_TITLE))) {

			findViewById(R.id.GivingUpDialog_TitleLayout).setVisibility(
					View.VISIBLE);
			TextView mTextView = (TextView) findViewById(R.id.GivingUpDialog_Title);
			mTextView.setVisibility(View.VISIBLE);
			mTextView.setText(getIntent().getExtras().getString(EXTRA_KEY_TITLE));
			findViewById(R.id.GivingUpDialog_TitleLine).setVisibility(
					View.VISIBLE);
		}

		if (getIntent().hasExtra(EXTRA_KEY_TEXT_OVER_SPINNER)) {
			findViewById(R.id.GivingUpDialog_TopLineLayout).setVisibility(
					View.VISIBLE);
			TextView mTextView = (TextView) findViewById(R.id.GivingUpDialog_TopLineText);
			mTextView.setText(getIntent().getExtras().getString(
					EXTRA_KEY_TEXT_OVER_SPINNER));
		}

		if (getIntent().hasExtra(EXTRA_KEY_TEXT_NEXT_TO_SPINNER)) {
			findViewById(R.id.GivingUpDialog_MiddleLineLayout).setVisibility(
					View.VISIBLE);
			final String text = getIntent().getExtras().getString(
					EXTRA_KEY_TEXT_NEXT_TO_SPINNER);
			TextView mTextView = (TextView) findViewById(R.id.GivingUpDialog_MiddleLineText);
			if (null != mTextView) {
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(text);
			}
		}

		if (getIntent().hasExtra(EXTRA_KEY_TEXT_UNDER_SPINNER)) {
			findViewById(R.id.GivingUpDialog_BottomLineLayout).setVisibility(
					View.VISIBLE);
			TextView mTextView = (TextView) findViewById(R.id.GivingUpDialog_BottomLineText);
			mTextView.setText(getIntent().getExtras().getString(
					EXTRA_KEY_TEXT_UNDER_SPINNER));

			boolean centerBottomText = getIntent().getExtras().getBoolean(
					EXTRA_KEY_CENTER_BOTTOM_TEXT, false);
			if (centerBottomText) {
				mTextView.setGravity(Gravity.CENTER);
			}
		}

		if (getIntent().hasExtra(EXTRA_KEY_LIST)) {
			// get list entries
			String[] entries = getIntent()
					.getStringArrayExtra(EXTRA_KEY_LIST);

			// fill the ListView with one dialog_list_item per entry
			list = (ListView) findViewById(R.id.GivingUpDialog_ListView);
			list.setAdapter(new ArrayAdapter<String>(this,
					R.layout.dialog_list_item, R.id.dialog_list_item_text, entries));

			// set click listener to send response with position of click
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Cache the result for later:
					listResult = position;

					Intent resultIntent = new Intent();
					// Store the result: the element's position in list:
					resultIntent.putExtra(LIST_RESULT, listResult);
					setTestableResult(RESULT_OK, resultIntent);

					finish();
				}
			});

			// Cut text if too long:
			ViewTreeObserver vto = list.getViewTreeObserver();
			// This runs after every layout pass. getChildAt indexes visible rows, starting at the
			// first visible one, not adapter positions. Text already shortened fits the width, so
			// repeated passes leave it unchanged.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int count = list.getCount();
					for (int i = 0; i < count; i++) {
						// Iterate over all views. There is a TableLayout
						// containing a TableRow
						// containing a TextView
						// containing the text... (so Hierarchy-position
						// recursive indices wise:
						// (0), (0,0), (0,0,0)... )
						TableLayout tl = (TableLayout) list.getChildAt(i);
						// entries scrolled out of view have no child view
						if (tl == null) {
							continue;
						}

						TableRow tr = (TableRow) tl.getChildAt(0);
						TextView tv = (TextView) tr.getChildAt(0);

						tv.setText(TextUtils.ellipsize(tv.getText(),
								tv.getPaint(), tl.getWidth(),
								TextUtils.TruncateAt.END));
					}
				}
			});

			// display window
			findViewById(R.id.GivingUpDialog_MiddleLineLayout).setVisibility(
					View.VISIBLE);
			list.setVisibility(View.VISIBLE);

			list.invalidate();
		}

		if (getIntent().hasExtra(EXTRA_KEY_GRID_ENTRIES)) {
			// Get grid entries
			ArrayList<Integer> gridEntries = getIntent()
					.getIntegerArrayListExtra(EXTRA_KEY_GRID_ENTRIES);
			GridView grid = (GridView) findViewById(R.id.Dialog_GridView);
			grid.setAdapter(new TextViewAdapter(DialogActivity.this,
					gridEntries));

			// display window
			findViewById(R.id.GivingUpDialog_MiddleLineLayout).setVisibility(
					View.VISIBLE);
			grid.setVisibility(View.VISIBLE);

			grid.invalidate();

		}

		// Bold text for "important" remarks:
		boolean blnText_Bold = getIntent().getExtras().getBoolean(
				EXTRA_KEY_BOLD_TEXT);
		if (blnText_Bold) {
			TextView mTextView = (TextView) findViewById(R.id.GivingUpDialog_TopLineText);
			mTextView.setTypeface(Typeface.DEFAULT_BOLD);
			mTextView = (TextView) findViewById(R.id.GivingUpDialog_MiddleLineText);
			mTextView.setTypeface(Typeface.DEFAULT_BOLD);
			mTextView = (TextView) findViewById(R.id.GivingUpDialog_BottomLineText);
			mTextView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// This is read last in setupText. onRestart only follows an onStop, so the first start
		// never closes the dialog.
		closeOnRestart = getIntent().getExtras().getBoolean(
				EXTRA_KEY_CLOSE_ON_RESTART, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SyGoLog.v(mName, "onStart() called");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (closeOnRestart) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SyGoLog.v(mName,
				"onResume() called. hasWindowFocus =" + hasWindowFocus());

		// Check for an end time; the dialog closes itself when it is reached:
		if (getIntent().hasExtra(EXTRA_KEY_END_TIME)) {
			long delayEndTime = getIntent().getExtras().getLong(EXTRA_KEY_END_TIME);
			// End times less than one second ahead close the dialog at once instead of starting a
			// thread. Example: an end time 4500 ms ahead posts finish after 4500 ms; one 800 ms
			// ahead finishes now.
			if (delayEndTime > (System.currentTimeMillis() + 1000)) {
				long delayMilis = delayEndTime - System.currentTimeMillis();
				// A new thread is made on each resume. onPause quits its looper, which drops the
				// pending finish. The next onResume posts a new one for the time still left before
				// the same end time.
				delayThread = new HandlerThread("delayThread");
				delayThread.start();
				final Handler delayHandler = new Handler(delayThread.getLooper());
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						SyGoLog.v(mName, "delayThread finishing DialogActivity");
						finish();
					}
				}, delayMilis);
				if (getIntent().getExtras().getBoolean(EXTRA_KEY_COUNTDOWN, false)) {
					setupCountdown(delayEndTime);
				}
			} else {
				// end time (almost) reached => close dialog
				finish();
			}
		}
	}

	/**
	 * This method sets up a countdown timer;
	 * every second it will update texts containing %d with the
	 * time that is left until the given time is reached.
	 * 
	 * @param endTimeMillis
	 */
	private void setupCountdown(final long endTimeMillis) {
		// Each view's original text is kept as a template. The view text is overwritten on every
		// tick and would lose its %d after the first.
		final HashMap<TextView, String> replacements = new HashMap<TextView, String>();
		// text-next
		String text = getIntent().getExtras()
				.getString(EXTRA_KEY_TEXT_NEXT_TO_SPINNER);
		if (text != null && text.contains("%d")) {
			TextView view = (TextView) findViewById(R.id.GivingUpDialog_MiddleLineText);
			if (view != null) {
				replacements.put(view, text);
			}
		}
		// text-over
		text = getIntent().getExtras()
				.getString(EXTRA_KEY_TEXT_OVER_SPINNER);
		if (text != null && text.contains("%d")) {
			TextView view = (TextView) findViewById(R.id.GivingUpDialog_TopLineText);
			if (view != null) {
				replacements.put(view, text);
			}
		}
		// text-under
		text = getIntent().getExtras()
				.getString(EXTRA_KEY_TEXT_UNDER_SPINNER);
		if (text != null && text.contains("%d")) {
			TextView view = (TextView) findViewById(R.id.GivingUpDialog_BottomLineText);
			if (view != null) {
				replacements.put(view, text);
			}
		}
		this.countdownTimer = new Timer();
		this.countdownTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Integer division truncates, e.g. 2999 ms left shows 2.
				long secLeft = (endTimeMillis - System.currentTimeMillis()) / 1000;
				if (secLeft < 0) {
					// cancel only stops later runs; this run still writes its value.
					this.cancel();
				}
				for (final TextView view : replacements.keySet()) {
					final String text = replacements.get(view);
					final long delay = secLeft;
					// Timer tasks run on the timer's own thread, and views may only be changed on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							view.setText(text.replace("%d",
									String.valueOf(delay)));
							view.invalidate();
						}
					});
				}
			}
		}, 0, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop the end time's thread and the countdown; onResume starts them again:
		if (null != delayThread) {
			delayThread.getLooper().quit();
			delayThread = null;
		}
		// The timer is cancelled but the field is kept; onResume creates a new Timer when a
		// countdown applies.
		if (null != this.countdownTimer) {
			this.countdownTimer.cancel();
		}

		// When the dialog is being finished, clean up and report to the
		// BackgroundDialogStarter how it was closed:
		if (isFinishing()) {
			synchronized (dialogs) {
				dialogs.remove(this);
			}
			// Uncount this instance:
			instanceCount--;

			// noCleanFinish is set only by finishCurrentDialogs.
			if (noCleanFinish) {
				BackgroundDialogStarter bds = BackgroundDialogStarter
						.getInstance();
				bds.onDialogResult(dialogId, WILL_CLOSE_DIRTY);
			} else {
				BackgroundDialogStarter bds = BackgroundDialogStarter
						.getInstance();
				bds.onDialogResult(dialogId, WILL_CLOSE_CLEAN);
			}
		}
		SyGoLog.v(mName, "onPause() called");
	}

	@Override
	protected void onStop() {
		super.onStop();
		SyGoLog.v(mName, "onStop() called");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SyGoLog.v(mName, "onDestroy() called");
		if (null != delayThread) {
			delayThread.getLooper().quit();
		}
		// Destroyed without finishing (e.g. on rotation): uncount this instance too
		synchronized (dialogs) {
			// remove returns false when onPause has already removed this dialog, so each instance
			// is uncounted exactly once.
			if (dialogs.remove(this)) {
				instanceCount--;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			/**
			 * Press back to close this Activity.
			 */

			if (getIntent().getExtras().getBoolean(EXTRA_KEY_FINAL, false)) {
				// This is set before the cancelable check, so the result is set even when the
				// dialog stays open.
				setTestableResult(RESULT_FINAL_FINISH);
			}

			// Returning true consumes the back key, so a non-cancelable dialog ignores it.
			result = closeDialogIfPossible();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Closes the dialog if it is cancelable, reporting BACK_BUTTON_CAPTION.
	 * 
	 * @return always true
	 */
	private boolean closeDialogIfPossible() {
		// Returns true even when nothing closes, so the touch or key event that called it is
		// always consumed.
		if (getIntent().getExtras()
				.getBoolean(EXTRA_KEY_CANCELABLE, true)) {
			BackgroundDialogStarter bds = BackgroundDialogStarter.getInstance();
			bds.onDialogResult(dialogId, BACK_BUTTON_CAPTION);
			finish();
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		SyGoLog.v(mName, "Message + " + dialogId + " hasFocus=" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Allows to get the amount of Instances of this class...
	 * 
	 * @return
	 */
	public static int getDialogInstanceCount() {
		// Counts instances created and not yet finished or destroyed.
		return instanceCount;
	}

	/**
	 * Finishes all open dialogs; they report WILL_CLOSE_DIRTY.
	 */
	public static void finishCurrentDialogs() {
		synchronized (dialogs) {
			for (DialogActivity dialog : dialogs) {
				// The flag must be set before finish so that onPause reports WILL_CLOSE_DIRTY.
				// finish does not remove the dialog here; onPause does that, under the same lock.
				dialog.setNoCleanFinish(true);
				dialog.finish();
			}
		}
	}

	private void setNoCleanFinish(boolean b) {
		this.noCleanFinish  = b;
	}
	
	/**
	 * Grid adapter showing one drawable resource per entry; clicking an entry
	 * returns its position as result.
	 */
	private class TextViewAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Integer> entries;

		public TextViewAdapter(Context c, ArrayList<Integer> entries) {
			mContext = c;
			this.entries = entries;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every entry reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) { // если вью не создано, создаем
				imageView = new ImageView(mContext);
				// Grid cells are square, 27 dp on each side.
				int pixels = Utils.dpToPixels(DialogActivity.this, 27.0f);
				imageView.setLayoutParams(new AbsListView.LayoutParams(pixels,
						pixels));
			} else { // вью уже создано, и просто возвращаем его
				imageView = (ImageView) convertView;
			}
			// Each entry is a drawable resource id, one per cell.
			Drawable drawable = getResources().getDrawable(
					entries.get(position));
			if (drawable != null) {
				imageView.setBackgroundDrawable(drawable);
			}
			// The listener is replaced on every call, so a recycled view reports the position it
			// currently shows.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent();
					// Store the result: the element's position in grid:
					resultIntent.putExtra(GRID_RESULT, position);
					setTestableResult(RESULT_OK, resultIntent);

					finish();
				}
			});

			imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// False => long click is not consumed
					return false;
				}
			});

			return imageView; // возвращаем готовое изображение
		}
	}

	/**
	 * @return true = black screen only like transparent_black background;
	 */
	public boolean isBlindScreen() {
		return this.blindScreen ;
	}

}
