/*
 * Two-step form that collects a nickname and then a phone number in one shared text field, editing
 * the PlayerConfiguration passed in by the caller. The state field picks the step, and setupViews
 * rewrites the hint, input type, OK handler and extra buttons to match. OK on the name step
 * validates and advances. OK on the phone step validates, formats and finishes with RESULT_OK, and
 * the caller gets the player back under "playerConfiguration.extra.key". Back from the phone step
 * returns to the name step, and back from the name step cancels. The step and the player are kept
 * in the instance-state bundle, so a rebuilt activity resumes where it was.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickPhoneFromContacts;

public class NameAndPhoneActivity extends MrXActivity {

	private static final String TAG = NameAndPhoneActivity.class.getSimpleName();

	/**
	 * Bundle key under which the current step is saved.
	 */
	private static final String APP_STATE = "App_State";

	/**
	 * The steps are consecutive integers, because the back key moves back one step with state--.
	 */
	private static final int SETUP_NAME = 0;
	private static final int SETUP_PHONE = 1;

	private int state = SETUP_NAME;

	private EditText editText;
	private TextView descriptionText;
	
	private Button okBtn;
	private Button skipBtn;
	
	private ImageButton chooseContactBtn;
	
	/**
	 * The player object that is edited here and returned to the caller.
	 */
	private PlayerConfiguration mPlayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_credentials);

		descriptionText = (TextView) findViewById(R.id.SetCredentialsHintTxt);
		editText = (EditText) findViewById(R.id.SetCredentialsEditField);
		
		final InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the soft keyboard; returning false leaves the key event to the
				// text field's normal handling.
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					imm.hideSoftInputFromWindow(
							NameAndPhoneActivity.this.editText
									.getApplicationWindowToken(),
							0);
				}
				return false;
			}
		});

		okBtn = (Button) findViewById(R.id.SetCredentialsOkBtn);
		skipBtn = (Button) findViewById(R.id.SetCredentialsSkipBtn);
		chooseContactBtn = (ImageButton) findViewById(R.id.SetCredentialsContactsBtn);

		// A rebuilt activity takes the step and player from the saved bundle; a fresh start needs
		// the starting intent to carry a PlayerConfiguration under the same key.
		if (savedInstanceState != null) {
			state = savedInstanceState.getInt(APP_STATE);

			mPlayer = (PlayerConfiguration) savedInstanceState
					.getSerializable("playerConfiguration.extra.key");
		} else {
			mPlayer = (PlayerConfiguration) getIntent().getExtras()
					.getSerializable(
							"playerConfiguration.extra.key");
			// Null name or phone becomes "", so later length checks and setText calls get a
			// string.
			if (mPlayer.getName() == null)
				mPlayer.setName("");
			if (mPlayer.getPhone() == null)
				mPlayer.setPhone("");
		}

		// setupViews runs only after mPlayer is set, because it reads the stored name and phone.
		setupViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the step and player so onCreate can restore both.
		outState.putInt(APP_STATE, state);
		outState.putSerializable("playerConfiguration.extra.key", mPlayer);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is always consumed: from SETUP_PHONE (1) state drops to SETUP_NAME (0) and the name
		// step is shown again; from SETUP_NAME the activity finishes with RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (state > SETUP_NAME) {
				state--;
				setupViews();
			} else {
				returnToCallingActivity(false);
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A contact-picker result is handed to mPickPhone, which calls primaryPhoneAndName below
		// when it yields a contact.
		if (PickPhoneFromContacts.REQUEST_PICK_CONTACT == requestCode) {
			mPickPhone.pickContact(data, resultCode);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	//Retrieve phone number from a contact
	private PickPhoneFromContacts mPickPhone = new PickPhoneFromContacts(this)
	{
		// Only the picked phone is copied, and only into the text field; the player is updated
		// later when OK is pressed, and the contact name is ignored.
		@Override
		protected void primaryPhoneAndName(String name, String phone) {
			if (editText != null) {
				editText.setText(phone);
				}
		}
	};
	

	private void setupViews() {
		switch (state) {
		case SETUP_NAME:
			descriptionText.setText(getString(R.string.SetCredentialsNicknameTxt));
			editText.setHint(getString(R.string.SetCredentialsNicknameHintTxt));
			// A stored non-empty name is filled back in; otherwise the field keeps its text and
			// the hint.
			if (mPlayer.getName() != null && mPlayer.getName().length() > 0) {
				editText.setText(mPlayer.getName());
			}
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE );
			
			// Each step installs its own OK handler on the shared button, so the step-specific
			// action follows the current state.
			okBtn.setOnClickListener(okAfterNicknameButtonClicked);
			skipBtn.setVisibility(View.GONE);
			chooseContactBtn.setVisibility(View.GONE);
			
			break;

		case SETUP_PHONE:
			descriptionText.setText(getString(R.string.SetCredentialsPhoneTxt));
			editText.setHint(getString(R.string.SetCredentialsPhoneHintTxt));
			// The stored phone is always filled in; an empty value leaves the hint visible.
			editText.setText(mPlayer.getPhone());
			editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE );
			
			okBtn.setOnClickListener(okAfterPhoneButtonClicked);

			skipBtn.setVisibility(View.VISIBLE);
			skipBtn.setOnClickListener(skipAfterPhoneButtonClicked);
			
			chooseContactBtn.setVisibility(View.VISIBLE);
			chooseContactBtn.setOnClickListener(choosePhoneFromAddressbokClicked);

			break;
		}
	}
	
	private View.OnClickListener okAfterNicknameButtonClicked =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is stored and the step advances only after validation passes.
				if (editText.getText() != null) {
					String name = editText.getText().toString();
					if (validateNameAndWarn(name)) {
						mPlayer.setName(name);
						state = SETUP_PHONE;
						setupViews();
					} 
				}
			}
		};
	
	private View.OnClickListener okAfterPhoneButtonClicked =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editText.getText() != null) {
						String number = editText.getText().toString();
						if (validatePhoneAndWarn(number)) {
							// The typed number is reformatted by the platform's phone-number
							// formatting before it is stored.
							number=PhoneNumberUtils.formatNumber(number);
							mPlayer.setPhone(number);
							returnToCallingActivity(true);
						}
					}
				}
			};
			
	private View.OnClickListener skipAfterPhoneButtonClicked =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping stores an empty phone but still finishes with RESULT_OK and returns the
				// player.
				mPlayer.setPhone("");
				returnToCallingActivity(true);
			}
		};
		
	private View.OnClickListener choosePhoneFromAddressbokClicked =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPickPhone.openContactsActivity();
			}
		};

	/**
	 * On success the edited player goes back in the result Intent; otherwise the result is
	 * RESULT_CANCELED with no data. In both cases the activity then finishes.
	 */
	private void returnToCallingActivity(boolean success) {
		if (success) {
			Intent data = new Intent();
			data.putExtra("playerConfiguration.extra.key",
					mPlayer);
			NameAndPhoneActivity.this.setResult(RESULT_OK, data);
		} else {
			NameAndPhoneActivity.this.setResult(RESULT_CANCELED);
		}
		finish();
	}

	private boolean validateNameAndWarn(String name) {
		// Only the empty string is rejected; for example " " passes, because nothing is trimmed.
		boolean validName = !"".equals(name);

		if (!validName)
			MrXToast.makeMrXText(this,
					getString(R.string.SetCredentialsInvalideNameWarning),
					Toast.LENGTH_SHORT).show();

		return validName;
	}

	private boolean validatePhoneAndWarn(String number) {
		// Same rule as for names: only the empty string fails, and a warning toast is shown.
		boolean validPhone = !"".equals(number);

		if (!validPhone)
			MrXToast.makeMrXText(this,
					getString(R.string.SetCredentialsInvalidePhoneWarning),
					Toast.LENGTH_SHORT).show();

		return validPhone;
	}

	
}
