package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

/**
 * Asks for e-mail and password of an existing account and returns the e-mail and the md5 of the
 * password, the way RegisterActivity returns its extras.
 */
public class LoginActivity extends MrXActivity
{
	/** Return extras of finished LoginActivity. */
	public static final String EXTRA_EMAIL = RegisterActivity.EXTRA_EMAIL;
	/**
	 * The md5 of the typed password is returned under this key. The e-mail uses the register
	 * screen's key, so callers read both screens' results alike.
	 */
	public static final String EXTRA_PASSWORD_HASH = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_PASSWORD_HASH";

	private EditText email;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must precede setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);

		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishActivity();
			}
		});
	}

	/**
	 * Returns e-mail and password hash to the calling activity if the e-mail is valid.
	 */
	private void finishActivity()
	{
		String emailString = email.getText().toString();
		if (Utils.emailValid(emailString))
		{
			Intent intent = new Intent();
			// The e-mail is lower-cased, so differently capitalised input yields the same e-mail.
			intent.putExtra(EXTRA_EMAIL, emailString.toLowerCase());
			// Only the digest is returned, and the typed password leaves this screen in no other
			// form.
			intent.putExtra(EXTRA_PASSWORD_HASH, Utils.md5Digest(password.getText().toString()));
			setTestableResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			// For an invalid address nothing is returned, and the screen stays open for
			// correction.
			email.requestFocus();
			MrXToast.makeMrXText(this, R.string.ToastEmailNotValid, Toast.LENGTH_LONG).show();
		}
	}
}
