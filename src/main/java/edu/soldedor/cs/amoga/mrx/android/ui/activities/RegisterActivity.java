/*
 * Collects the user's email address, typed in or picked from contacts, and returns it to the
 * calling activity as a result. Choosing a contact starts the picker, whose result arrives in
 * onActivityResult and is handed to mPickEmail; its primaryEmailAndName override fills the email
 * field and remembers the contact name. The register button runs finishActivity, which checks the
 * field and either returns the extras with RESULT_OK or keeps the screen open with a toast. The
 * email field and mUserName are the state shared between the picker callback and finishActivity.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.PickEmailFromContacts;

/**
 * The Class RegisterActivity.
 */
public class RegisterActivity extends MrXActivity {
    /**
     * Return extras of finished RegisterActivity.
     */
    public static final String EXTRA_NAME = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_USER_NAME";
    public static final String EXTRA_EMAIL = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_EMAIL";
    /**
     * Set to true on every successful return; nothing in this activity returns it as false.
     */
    public static final String EXTRA_REGISTER = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_REGISTER";

    /** Name for logging purposes. */
    private static final String mName = "MrX " + RegisterActivity.class.getSimpleName();

    private EditText email;
    /**
     * Only the contact picker sets this, so a typed email leaves it null and no EXTRA_NAME is
     * returned; a name from an earlier pick stays even if the email is then edited by hand.
     */
    private String mUserName;
    private PickEmailFromContacts mPickEmail = new PickEmailFromContacts(this) {
	protected void primaryEmailAndName(String name, String emailString) {

	    email.setText(emailString);
	    mUserName = name;

	};
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	SyGoLog.d(mName, "lifecycle - onCreate - " + hashCode());
	super.onCreate(savedInstanceState);
	// Must come before setContentView, since Android rejects window feature requests once content
	// has been added.
	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.register_activity);
	/*
	 * Hack to dismiss onscreen-keyboard on Enter key
	 */
	email = (EditText) findViewById(R.id.email);
	final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	email.setOnKeyListener(new OnKeyListener() {
	    @Override
	    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Returning false below leaves the key event unconsumed, so the field still gets Enter
		// after the keyboard is hidden.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		    imm.hideSoftInputFromWindow(email.getApplicationWindowToken(), 0);
		}
		return false;
	    }
	});

	final Button eula = (Button) findViewById(R.id.EulaButton);
	eula.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		final Intent newintent = new Intent(getContext(), EulaActivity.class);
		// Opens the licence text only for reading; it is started without a request code, so no
		// result comes back here.
		newintent.putExtra("edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_JUST_SHOW", true);
		startActivity(newintent);
	    }
	});

	final Button register = (Button) findViewById(R.id.RegisterButton);
	register.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		finishActivity();
	    }
	});
	
	Button mSelectOwnEmail = (Button) findViewById(R.id.login_pick_email);
	mSelectOwnEmail.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		mPickEmail.openContactsActivity();
	    }
	});
    }

    /**
     * Return data from this Activity back to parent activity.
     */
    private void finishActivity() {
	Log.d(mName, "finish activity");
	/*
	 * if a valid email was set, return email address (and name, if
	 * set) to calling activity
	 */
	if (null != email.getText() && null != email.getText().toString()
		&& Utils.emailValid(email.getText().toString())) {

	    final String emailString = email.getText().toString().toLowerCase();
	    final Intent intent = new Intent();
	    if (mUserName != null) {
		intent.putExtra(EXTRA_NAME, mUserName);
	    }
	    intent.putExtra(EXTRA_EMAIL, emailString);
	    intent.putExtra(EXTRA_REGISTER, true);
	    setTestableResult(RESULT_OK, intent);
	    finish();
	} else {
	    // An empty or invalid address keeps the activity open and moves focus back to the field.
	    email.requestFocus();
	    MrXToast.makeMrXText(this, getResources().getString(R.string.ToastEmailNotValid), Toast.LENGTH_LONG).show();
	}
    }

    @Override
    protected void onResume() {
	SyGoLog.d(mName, "lifecycle - onResume - " + hashCode());
	super.onResume();

    }

    /**
     * Gets the context of this activity.
     * 
     * @return the context
     */
    private MrXActivity getContext() {
	return this;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only the contact-pick request is handed to mPickEmail, along with its result code; other
	// request codes go no further than the superclass.
	if (PickEmailFromContacts.REQUEST_PICK_CONTACT == requestCode) {
            mPickEmail.pickContact(data, resultCode);
	}
    }
}
