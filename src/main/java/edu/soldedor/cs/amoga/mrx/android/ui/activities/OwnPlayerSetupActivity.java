package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.adapters.ImageAdapter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickPhoneFromContacts;

import java.util.ArrayList;

/**
 * The Class OwnPlayerSetupActivity.
 */
public class OwnPlayerSetupActivity extends PlayerSetupActivity implements OnClickListener {

    /**
     * Only the presence of this extra is checked, never its value; when present, every detective
     * color is offered instead of only the unused ones.
     */
    public static final String EXTRA_USE_ALL_COLORS = "OwnPlayerSetupActivity.colors_extra";
    /**
     * A boolean extra, false when absent; it decides both whether role and color are shown and
     * whether updatePlayer writes them.
     */
    public static final String EXTRA_SHOW_ROLE = "OwnPlayerSetupActivity.role_extra";

    private static final String mName = "MrX " + OwnPlayerSetupActivity.class.getSimpleName();

    /* the player being edited */
    private PlayerConfiguration mPlayer;

    /* complete ui elements the user can set */
    private RadioGroup mDetectiveOrMisterX;
    private Gallery mColorSpinner;
    private EditText mUserName;
    private EditText mUserPhone;
    private FrameLayout mColorSelectorLayout;
    /** The contacts button. */
    private ImageButton contactsButton;

    /*
     * Handlers for clicks on contacts Button
     */

    private OnClickListener contactsButtonClicked = new OnClickListener() {

	@Override
	public void onClick(View v) {
	    contactPicker.openContactsActivity();
	}
    };

    /**
     * Only the phone number of the picked contact is used; the contact name is ignored here.
     */
    private PickPhoneFromContacts contactPicker = new PickPhoneFromContacts(this) {
	protected void primaryPhoneAndName(String name, String phoneNr) {
	    if (mUserPhone != null) {
		mUserPhone.setText(phoneNr);
	    }
	};
    };

    /*
     * mUnusedColors is a collection of the detective colors offered in the
     * color spinner
     */
    private ArrayList<Integer> mUnusedColors;

    /*
     * last known detective color may be returned to when MrX switches ON/OFF
     */
    private int lastDetectiveColor = -1;
    /** The position in the list of all players when the player coming in here has come from the player list activity. */
    private int position = -1;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	
	// -1 when the caller sent no position; it is then left out of the result.
	position = getIntent().getIntExtra(EXTRA_KEY_LIST_POSITION, -1);

	setContentView(R.layout.own_player_properties);
	// Saved state wins over the intent so edits survive recreation; onSaveInstanceState stores the
	// updated player under this same key.
	if (savedInstanceState != null && savedInstanceState.containsKey("playerConfiguration.extra.key")) {
	    mPlayer = (PlayerConfiguration) savedInstanceState.getSerializable("playerConfiguration.extra.key");
	} else {
	    mPlayer = (PlayerConfiguration) getIntent().getSerializableExtra("playerConfiguration.extra.key");
	}
	if (getIntent().hasExtra(OwnPlayerSetupActivity.EXTRA_USE_ALL_COLORS)) {
	    mUnusedColors = new ArrayList<Integer>(ColorMapper.getAllDetectiveColors());
	} else {
	    // The order of this list fixes the spinner positions; updatePlayer maps the selected
	    // position back through it.
	    mUnusedColors = new ArrayList<Integer>(ColorMapper.getUnusedDetectiveColors(PersistedData.getInstance().getPlayerList()));
	}
	Log.v(mName, "complete player: " + mPlayer);

	/*
	 * user email, hidden when it starts with "!"
	 */
	TextView userEmail = (TextView) findViewById(R.id.UserEmail);
	// mPlayer and its email are dereferenced unchecked here, so the caller must supply both.
	if (mPlayer.getEmail().startsWith("!")) {
	    userEmail.setVisibility(View.GONE);
	} else {
	    userEmail.setText("(" + mPlayer.getEmail() + ")");
	}

	/*
	 * user Data (name, phone)
	 */
	mUserName = (EditText) findViewById(R.id.OwnPlayerUserName);
	mUserPhone = (EditText) findViewById(R.id.OwnPlayerPhoneNumber);
	final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	mUserPhone.setOnKeyListener(new OnKeyListener() {
	    @Override
	    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		    imm.hideSoftInputFromWindow(mUserPhone.getApplicationWindowToken(), 0);
		}
		// Returning false lets the Enter key still reach the field's default handling after the
		// keyboard is hidden.
		return false;
	    }
	});

	final Button done = (Button) findViewById(R.id.Done);
	done.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(final View v) {

		returnToInitApplicationActivity();
	    }
	});
	
	// A null name or phone leaves the field empty rather than showing "null".
	String userNameText = mPlayer.getName();
	if (userNameText != null) {
	    mUserName.setText(userNameText);
	}
	String userPhoneText = mPlayer.getPhone();
	if (userPhoneText != null) {
	    mUserPhone.setText(userPhoneText);
	}

	setTitle(R.string.set_standard_credits_title);

	TextView tView = (TextView) findViewById(R.id.Instruction);
	tView.setText(R.string.AccountDataLabel);

	/* Contacts Button */
	contactsButton = (ImageButton) findViewById(R.id.ContactsBtn);
	contactsButton.setOnClickListener(contactsButtonClicked);


	/*
	 * Role-Color-Selection.
	 * Role and color are only shown when the caller asks for them, otherwise both are hidden.
	 */
	if (getIntent().getExtras().getBoolean(OwnPlayerSetupActivity.EXTRA_SHOW_ROLE, false)) {
		// Only in this branch are the role listener and spinner contents set up; otherwise the
		// widgets are just hidden.
		findViewById(R.id.own_player_setup_role_color_layout).setVisibility(View.VISIBLE);
	    mColorSpinner = (Gallery) findViewById(R.id.ColorSpinner);
	    mDetectiveOrMisterX = (RadioGroup) findViewById(R.id.DetectiveOrMrX);
	    mColorSelectorLayout = (FrameLayout) findViewById(R.id.FrameLayout01);

	    createFields();
	    /*
	     * if Detective changes to MrX, remember the last detective color and
	     * hide the color selection; if MrX changes to Detective, restore the
	     * last detective color or set the spinner to the middle
	     */
	    mDetectiveOrMisterX.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

		    if (mDetectiveOrMisterX.getCheckedRadioButtonId() == R.id.RadioButtonMisterX) {
			// Remember the position before hiding, so switching back restores it.
			lastDetectiveColor = mColorSpinner.getSelectedItemPosition();
			mColorSelectorLayout.setVisibility(View.INVISIBLE);
			mColorSpinner.setEnabled(false);
		    } else {
			mColorSelectorLayout.setVisibility(View.VISIBLE);
			mColorSpinner.setEnabled(true);
			if (lastDetectiveColor == -1) {
			    // no detective color remembered yet, so set to
			    // middle of colors
			    mColorSpinner.setSelection(mColorSpinner.getAdapter().getCount() / 2, true);
			} else {
			    mColorSpinner.setSelection(lastDetectiveColor, true);
			}
		    }
		}

	    });
	} else {
	    mColorSpinner = (Gallery) findViewById(R.id.ColorSpinner);
	    mColorSpinner.setVisibility(View.GONE);
	    mDetectiveOrMisterX = (RadioGroup) findViewById(R.id.DetectiveOrMrX);
	    mDetectiveOrMisterX.setVisibility(View.GONE);
	    mColorSelectorLayout = (FrameLayout) findViewById(R.id.FrameLayout01);
	    mColorSelectorLayout.setVisibility(View.GONE);
	}
	
	ImageButton telephoneHelp = (ImageButton) findViewById(R.id.own_player_setup_tel_info);
	if (telephoneHelp != null) {
	    telephoneHelp.setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View v) {
		    BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(getString(R.string.PhoneNumberHintTitle), getString(R.string.PhoneNumberHint)));
		}
	    });
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Only the contact-picker result is handled here; others just go to the superclass.
	if (PickPhoneFromContacts.REQUEST_PICK_CONTACT == requestCode) {
	    contactPicker.pickContact(data, resultCode);
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return to activity that opened this within intent.
     */
    private void returnToInitApplicationActivity() {
	updatePlayer();
	final Intent intent = new Intent();
	//only necessary when coming from player list activity
	if (position >=0) {
	    intent.putExtra(EXTRA_KEY_LIST_POSITION, position);
	}
	intent.putExtra("playerConfiguration.extra.key", mPlayer);
	setTestableResult(RESULT_OK, intent);
	finish();
    }

    /**
     * Update player settings with changes in view.
     */
    private void updatePlayer() {
	// Contacts
	final String telNr = PhoneNumberUtils.stripSeparators(mUserPhone.getText().toString());

	// Same flag as in onCreate: when role and color are hidden, the incoming values are kept
	// unchanged.
	if (getIntent().getExtras().getBoolean(OwnPlayerSetupActivity.EXTRA_SHOW_ROLE, false)) {
	// role and color
	if (mDetectiveOrMisterX.getCheckedRadioButtonId() == R.id.RadioButtonMisterX) {
	    mPlayer.setMrX(true);
	    // MrX always gets BLACK, whatever the spinner shows.
	    mPlayer.setColor(ColorMapper.BLACK);
	} else {
	    mPlayer.setMrX(false);
			// The spinner position indexes mUnusedColors directly, because createFields builds the
			// adapter in the same order.
			mPlayer.setColor(mUnusedColors.get(mColorSpinner.getSelectedItemPosition()));
	}
	}
	// realname
	final Editable editable = mUserName.getText();
	// An empty name keeps the previous name, but the phone below is always overwritten, even with
	// an empty string.
	if (editable != null && !editable.toString().equals("")) {
	    mPlayer.setName(editable.toString());
	}
	mPlayer.setPhone(telNr);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// Copy the current field values into mPlayer first, so the saved copy holds unsubmitted edits.
	updatePlayer();
	outState.putSerializable("playerConfiguration.extra.key", mPlayer);
	super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
	// Back returns RESULT_FIRST_USER with no player, so edits made here are dropped.
	setTestableResult(RESULT_FIRST_USER);
        finish();
    }
    return super.onKeyDown(keyCode, event);
}

    /**
     * Fill the role and color selection from the player and initialize the
     * color spinner.
     */
    private void createFields() {

	/*
	 * create color-spinner
	 */
	int tempCount = 0;
	int[] colorints = new int[mUnusedColors.size()];
	int[] colorintsMe = new int[mUnusedColors.size()];
	int selectedColor = 0;
	// collect the marker images of the offered colors and find the player's color
	for (Integer color : mUnusedColors) {
	    colorints[tempCount] = ColorMapper.getDiscoveryMarkerDrawableId(color);
	    colorintsMe[tempCount] = ColorMapper.getDiscoveryMarkerDrawableId(color);
	    // If the player's color is not offered, selectedColor stays 0 and the first color is
	    // chosen.
	    if (mPlayer != null && color == mPlayer.getColor()) {
		selectedColor = tempCount;
	    }
	    tempCount++;

	}
	// set marker images for that spinner
	final ImageAdapter adapter = new ImageAdapter(this, colorints);
	mColorSpinner.setAdapter(adapter);

	if (mPlayer != null) {
	    // setDetective moves the spinner to the middle; the final setSelection below then
	    // overrides that with the player's color.
	    setDetective(!mPlayer.isMrX());
	}
	else {
	    // if at least one color is offered, detective is possible
	    if (colorints.length > 0) {
		mDetectiveOrMisterX.check(R.id.RadioButtonDetective);
		mColorSelectorLayout.setVisibility(View.VISIBLE);
		mColorSpinner.setEnabled(true);
		//set it to middle
		mColorSpinner.setSelection(mColorSpinner.getAdapter().getCount() / 2, true);
	    }
	    else {
		// No player and no free color: MrX is forced and the role cannot be changed.
		setDetective(false);
		// disable role selection
		mDetectiveOrMisterX.setEnabled(false);
	    }
	}
	// Runs last in every branch, so it decides the initial spinner position.
	mColorSpinner.setSelection(selectedColor, true);
    }

    /**
     * Select Detective role for player.
     * 
     * @param detective
     *            true = select Detective, false = select MrX
     */
    private void setDetective(boolean detective) {
	if (detective) {
	    mDetectiveOrMisterX.check(R.id.RadioButtonDetective);
	    mColorSelectorLayout.setVisibility(View.VISIBLE);
	    mColorSpinner.setEnabled(true);
	    mColorSpinner.setSelection(mColorSpinner.getAdapter().getCount() / 2, true);
	} else {
	    mDetectiveOrMisterX.check(R.id.RadioButtonMisterX);
	    // INVISIBLE rather than GONE keeps the layout's space, so the screen does not shift when
	    // the role changes.
	    mColorSelectorLayout.setVisibility(View.INVISIBLE);
	    mColorSpinner.setEnabled(false);
	}
    }
}
