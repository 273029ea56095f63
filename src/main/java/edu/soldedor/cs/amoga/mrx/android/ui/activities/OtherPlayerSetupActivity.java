/*
 * Lets the user create or edit another player's setup: name, email, and whether the player is
 * Mister X or a detective with a color. onCreate takes an optional existing PlayerConfiguration
 * (saved state first, else the intent), the other players' emails, and whether to offer all
 * detective colors or only unused ones; createFields then fills the color gallery and the role
 * choice. A contact picked from the contacts screen comes back through onActivityResult to the
 * PickEmailFromContacts helper, whose callback fills the name and email unless that email belongs
 * to another player. Done validates the email, checks for duplicates, then updatePlayer copies the
 * widgets into mPlayer, which goes back to the caller with the list position. onSaveInstanceState
 * also runs updatePlayer so edits survive recreation.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.adapters.ImageAdapter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickEmailFromContacts;

import java.util.ArrayList;

/**
 * Activity for setting named options for a detective or for Mister X.
 * 
 */
public class OtherPlayerSetupActivity extends PlayerSetupActivity implements View.OnClickListener {	

	/**
	 * Extra key for the activity to indicate that all detective colors should be used
	 */
	public static final String EXTRA_USE_ALL_COLORS = "OwnPlayerSetupActivity.colors_extra";
	
	private EditText mUserEmail;
	private TextView mUserName;
	private FrameLayout mColorSelectorLayout;
	private Gallery mColorSpinner;
	private RadioGroup mDetectiveOrMisterX;
	private PlayerConfiguration mPlayer;
	private ImageView contacts;
	/**
	 * Colors offered in the gallery, in gallery order; updatePlayer turns the selected gallery
	 * position back into a color through this list.
	 */
	private ArrayList<Integer> mUnusedColors;
	/**
	 * Gallery position remembered while Mister X is checked, so switching back to detective
	 * restores it; -1 means nothing remembered yet.
	 */
	private int lastDetectiveColor = -1;
	/**
	 * True when the loaded player is discovered: its email field is disabled and left empty, the
	 * email check on Done is skipped, and updatePlayer never overwrites its email.
	 */
	private boolean playerDiscovered = false;
	/**
	 * Emails of the other players, used by checkIfPresentAndWarn to reject duplicates.
	 */
	private ArrayList<String> otherEmails = new ArrayList<String>();
	
	private PickEmailFromContacts mPickEmail = new PickEmailFromContacts(this) {
		/**
		 * @see edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickEmailFromContacts#primaryEmailAndName(java.lang.String,
		 *      java.lang.String)
		 */
		@Override
		protected void primaryEmailAndName(String name, String playerEmail) {
			// The duplicate check is skipped when editing an existing player that has no email
			// yet, or when the picked email equals the player's own email ignoring case; a new
			// player (mPlayer null) is always checked.
			if (mPlayer != null && (mPlayer.getEmail() == null || mPlayer.getEmail().equalsIgnoreCase(playerEmail))) {
				setData(name, playerEmail);
			} else {
				boolean isPresent = checkIfPresentAndWarn(playerEmail);
				if (!isPresent) {
					setData(name, playerEmail);
				}
			}
		}
	};
	
	/**
	 * Clearing the discovered flag here matches onActivityResult, which has already reset
	 * playerDiscovered before the pick is handled.
	 */
	private void setData(String name, String email) {
		mUserName.setText(name);
		mUserEmail.setText(email);
		if (null != mPlayer)
			mPlayer.setDiscovered(false);
	}

	/**
	 * Sent back with the result only when it is zero or greater, so a new player has no position
	 * in its result.
	 */
	private int position = -1; // set to the value of the received intent if it is available
	
	/**
	 * @see edu.soldedor.cs.amoga.mrx.android.ui.activities.PlayerSetupActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<PlayerConfiguration> playerList = PersistedData.getInstance().getPlayerList();
		if (playerList == null) {
			playerList = new ArrayList<PlayerConfiguration>();
		}
		//add my own configuration to be able to get only unused colors for detectives
		playerList.add(PersistedData.getInstance().getOwnConfiguration());
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.other_player_properties);

		//get the position of the player in the list
		position = getIntent().getIntExtra("edu.soldedor.cs.amoga.mrx.android.view.GameSetupActivity.PlayerPosition", -1);
		
		mUserEmail = (EditText) findViewById(R.id.OtherPlayerEmail);
		mUserName = (TextView) findViewById(R.id.OtherPlayerName);
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mUserName.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Always returns false, so Enter still gets its default handling; the listener
				// only hides the soft keyboard.
				boolean handled = false;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					imm.hideSoftInputFromWindow(mUserName.getApplicationWindowToken(), 0);
				}
				return handled;
			}
		});
		
		if (getIntent().hasExtra("playerConfiguration.extra.key")) {
			// Saved state wins over the intent, so changes stored by onSaveInstanceState under the
			// same key outlive a recreation, such as a rotation.
			if (savedInstanceState != null && savedInstanceState.containsKey("playerConfiguration.extra.key")) {
				mPlayer = (PlayerConfiguration) savedInstanceState.getSerializable("playerConfiguration.extra.key");
			} else {
				mPlayer = (PlayerConfiguration) getIntent().getSerializableExtra("playerConfiguration.extra.key");
			}
			
			if (mPlayer.isDiscovered()) {
				playerDiscovered = true;
			}
			// The email of an existing player is fixed, so both the field and the contact picker
			// are turned off.
			mUserEmail.setEnabled(false);
			ImageView selectContact = (ImageView) findViewById(R.id.Contacts);
			selectContact.setVisibility(View.GONE);
		}
		
		if (getIntent().hasExtra("playerList.extra.key")) {
			otherEmails = getIntent().getStringArrayListExtra("playerList.extra.key");
			if (mPlayer != null && mPlayer.getEmail() != null) {
				// Removes one entry that matches exactly, so the player's own email does not count
				// as a duplicate.
				otherEmails.remove(mPlayer.getEmail()); //don't see self as present
			}
		}
		
		// Only the presence of the extra counts; its value is never read.
		if (getIntent().hasExtra(EXTRA_USE_ALL_COLORS)) {
			mUnusedColors = new ArrayList<Integer>(ColorMapper.getAllDetectiveColors());
		} else {
			mUnusedColors = new ArrayList<Integer>(ColorMapper.getUnusedDetectiveColors(playerList));
		}
		
		mColorSpinner = (Gallery) findViewById(R.id.ColorSpinner);
		mColorSelectorLayout = (FrameLayout) findViewById(R.id.FrameLayout01);
		if (playerDiscovered) {
			mUserEmail.setHint(this.getResources().getString(R.string.game_setup_email_not_available));
			mUserEmail.setEnabled(false);

			mUserEmail.setClickable(false);
			mUserEmail.setFocusable(false);
		} else {
			mUserEmail.setHint(this.getResources().getString(R.string.EmailLabel));
		}
		mDetectiveOrMisterX = (RadioGroup) findViewById(R.id.DetectiveOrMrX);

		if (mPlayer != null) {
			mUserName.setText(mPlayer.getName());
		} else {
			mUserName.setText("");
		}

		createFields();

		Button done = (Button) findViewById(R.id.Done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A discovered player has no editable email, so validation is skipped; the
				// duplicate check below still runs with whatever text the field holds.
				if (!playerDiscovered && (mUserEmail.getText() == null || !Utils.emailValid(mUserEmail.getText()
						.toString()))) {
					MrXToast.makeMrXText(OtherPlayerSetupActivity.this, R.string.ToastEmailNotValid, Toast.LENGTH_LONG)
							.show();
				} else {
					boolean present = checkIfPresentAndWarn(mUserEmail.getText().toString());
					if (!present) {
						returnToGameSetupActivity();
					}
				}
			}
		});
		contacts = (ImageView) findViewById(R.id.Contacts);
		contacts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPickEmail.openContactsActivity();
			}
		});

		mDetectiveOrMisterX.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The role is read from the group again rather than from checkedId; switching to
				// detective restores the remembered position or the middle one, e.g. 5 colors
				// gives 5 / 2 = 2.
				if (OtherPlayerSetupActivity.this.mDetectiveOrMisterX.getCheckedRadioButtonId() == R.id.RadioButtonMisterX) {
					lastDetectiveColor = mColorSpinner.getSelectedItemPosition();
					mColorSelectorLayout.setVisibility(View.INVISIBLE);
					mColorSpinner.setEnabled(false);
				} else {
					mColorSelectorLayout.setVisibility(View.VISIBLE);
					mColorSpinner.setEnabled(true);
					if (lastDetectiveColor == -1) {
						mColorSpinner.setSelection(mColorSpinner.getAdapter().getCount() / 2, true);
					} else {
						mColorSpinner.setSelection(lastDetectiveColor, true);
					}
				}
			}
		});
	}

	private void createFields() {
		int[] validColorMarkers = new int[mUnusedColors.size()];
		int[] validColorMeMarkers = new int[mUnusedColors.size()];
		int i = 0;
		int selection = 0;
		// selection ends at the index of the existing player's color, or stays 0 when there is no
		// player or its color is not offered.
		for (int color : mUnusedColors) {
			validColorMarkers[i] = ColorMapper.getDiscoveryMarkerDrawableId(color);
			validColorMeMarkers[i] = ColorMapper.getDiscoveryMarkerDrawableId(color);
			if (mPlayer != null && color == mPlayer.getColor()) {
				selection = i;
			}
			i++;
		}
		ImageAdapter adapter = new ImageAdapter(OtherPlayerSetupActivity.this, validColorMarkers);
		mColorSpinner.setAdapter(adapter);

		// Three cases: an existing player keeps its role; a new player with colors available
		// starts as detective on the middle color; with no colors left, the role is forced to
		// Mister X and the group is disabled.
		if (mPlayer != null) {
			if (!playerDiscovered) {
				mUserEmail.setText(mPlayer.getEmail());
			}
			setDetective(mPlayer.isMrX() ? false : true);
		} else if (validColorMarkers.length > 0) {
			mDetectiveOrMisterX.check(R.id.RadioButtonDetective);
			mColorSelectorLayout.setVisibility(View.VISIBLE);
			mColorSpinner.setEnabled(true);
			// E.g. 4 colors gives position 2.
			selection = mColorSpinner.getAdapter().getCount() / 2;
		} else {
			setDetective(false);
			mDetectiveOrMisterX.setEnabled(false);
		}
		// Runs after setDetective, so an existing detective's own color replaces the middle
		// position that setDetective selected.
		mColorSpinner.setSelection(selection, true);
	}

	private void setDetective(boolean isDetective) {
		if (isDetective) {
			mDetectiveOrMisterX.check(R.id.RadioButtonDetective);
			mColorSelectorLayout.setVisibility(View.VISIBLE);
			mColorSpinner.setEnabled(true);
			mColorSpinner.setSelection(mColorSpinner.getAdapter().getCount() / 2, true);
		} else {
			mDetectiveOrMisterX.check(R.id.RadioButtonMisterX);
			mColorSelectorLayout.setVisibility(View.INVISIBLE);
			mColorSpinner.setEnabled(false);
		}
	}

	private void returnToGameSetupActivity() {
		updatePlayer();
		Intent intent = new Intent();
		// mPlayer is set by updatePlayer above, so the extra is never null.
		intent.putExtra("playerConfiguration.extra.key", mPlayer);
		if (position >= 0) {
			intent.putExtra("edu.soldedor.cs.amoga.mrx.android.view.GameSetupActivity.PlayerPosition", position);
		}
		setTestableResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Copies the widget state into mPlayer, creating it if needed; it is called both on Done and
	 * when state is saved.
	 */
	private void updatePlayer() {
		// If no name was given we create one out of the email.
		if (!this.playerDiscovered && mUserEmail.getText() != null && !mUserEmail.getText().toString().equals("")
				&& (mUserName.getText() == null || mUserName.getText().toString().equals(""))) {
			// Fills an empty name from a non-empty email; a null or empty result leaves the name
			// empty.
			CharSequence nameFromEmail = Utils.convertEmailToName(mUserEmail.getText().toString());
			if (nameFromEmail != null && !nameFromEmail.equals("")) {
				mUserName.setText(nameFromEmail);
			}
		}
		if (mPlayer == null) {
			mPlayer = new PlayerConfiguration(mUserName.getText().toString());
		}

		if (mDetectiveOrMisterX.getCheckedRadioButtonId() == R.id.RadioButtonMisterX) {
			mPlayer.setMrX(true);
			// Mister X always gets black, whatever the gallery shows.
			mPlayer.setColor(ColorMapper.BLACK);
		} else {
			mPlayer.setMrX(false);
			// Relies on the gallery adapter having been built from mUnusedColors in the same
			// order.
			mPlayer.setColor(mUnusedColors.get(mColorSpinner.getSelectedItemPosition()));
		}
		if (!playerDiscovered) {
			mPlayer.setEmail(mUserEmail.getText().toString());
		}

		if (mUserName.getText() != null) {
			mPlayer.setName(mUserName.getText().toString());
		}
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// updatePlayer runs first so edits not yet confirmed with Done go into the saved
		// configuration.
		updatePlayer();
		outState.putSerializable("playerConfiguration.extra.key", mPlayer);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * @see PickEmailFromContacts
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful pick makes the email editable again and clears the discovered state before
		// the data goes to the helper; a cancelled pick changes nothing.
		if (requestCode == PickEmailFromContacts.REQUEST_PICK_CONTACT && resultCode == RESULT_OK) {
			mUserEmail.setEnabled(true);
			mUserEmail.setClickable(true);
			mUserEmail.setFocusable(true);
			mUserEmail.setHint(this.getResources().getString(R.string.EmailLabel));
			playerDiscovered = false;
			mPickEmail.pickContact(data, resultCode);
		}
	}

	/**
	 * Compares ignoring case and skips null entries; the loop does not stop at the first match, so
	 * every match shows the warning dialog again.
	 */
	private boolean checkIfPresentAndWarn(String playerEmail) {
		boolean isPresent = false;
		for (String str : otherEmails) {
			if (str != null && str.equalsIgnoreCase(playerEmail)) {
				BackgroundDialogStarter.getInstance().displayDialog(
						new DialogContainer(OtherPlayerSetupActivity.this.getString(R.string.Warning),
								OtherPlayerSetupActivity.this.getString(R.string.PlayerAlreadyAdded)));
				isPresent = true;
			}
		}
		return isPresent;
	}
}
