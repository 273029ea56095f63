/*
 * Binds the game service and routes the user three ways. The login and register buttons each open
 * a screen for a result, and the play button has the service log in a temporary player and
 * finishes at once. An OK reply with data is turned into a loginPlayer or registerPlayer call and
 * then returned unchanged to this activity's caller.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

/**
 * The login decision: log in, register or play without an account. Started with ACTION_LOGIN or
 * ACTION_REGISTER it opens the login or register screen directly. Hands the choice to the service
 * and finishes with RESULT_OK; back aborts the application (RESULT_FIRST_USER).
 */
public class WelcomeActivity extends MrXActivity implements RequestsAndResults
{
	/**
	 * The callback is empty, so connecting changes nothing here; the service is only used from the
	 * click and result handlers.
	 */
	private IServiceHandler handler = ServiceHandlerFactory.createNewInstance(this,
			new DefaultServiceCallback()
			{
			});

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_activity);

		findViewById(R.id.welcome_login).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openLogin();
			}
		});
		findViewById(R.id.welcome_register).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openRegister();
			}
		});
		findViewById(R.id.welcome_play).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handler.getService().loginTmpPlayer();
				setTestableResult(RESULT_OK);
				finish();
			}
		});

		handler.bindService();

		// A non-null state means the activity is being recreated, so the screen opened on the
		// first start is not launched a second time.
		if (savedInstanceState == null)
		{
			// Calling equals on the constant also covers a null action; any other action leaves
			// the three buttons showing.
			if (ACTION_LOGIN.equals(getIntent().getAction()))
			{
				openLogin();
			}
			else if (ACTION_REGISTER.equals(getIntent().getAction()))
			{
				openRegister();
			}
		}
	}

	private void openLogin()
	{
		ActivityStarter.startActivityForResult(this, new Intent(this, LoginActivity.class), REQUEST_LOGIN);
	}

	private void openRegister()
	{
		ActivityStarter.startActivityForResult(this, new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel, or a reply without an Intent, keeps this screen up so another choice can be
		// made.
		if (resultCode == RESULT_OK && data != null)
		{
			// LoginActivity.EXTRA_EMAIL is defined as this same key, so one lookup serves both
			// replies.
			String email = data.getStringExtra(RegisterActivity.EXTRA_EMAIL);
			// An OK reply under any other request code calls no service method but still finishes
			// below.
			if (requestCode == REQUEST_LOGIN)
			{
				handler.getService().loginPlayer(email,
						data.getStringExtra(LoginActivity.EXTRA_PASSWORD_HASH));
			}
			else if (requestCode == REQUEST_REGISTER)
			{
				handler.getService().registerPlayer(email);
			}
			// The caller receives the sub-activity's own extras, e.g. the lower-cased e-mail and
			// the hash from the login screen.
			setTestableResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is handled here so the caller sees RESULT_FIRST_USER; returning true skips the
			// default handling.
			setTestableResult(RESULT_FIRST_USER);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		handler.unbindService();
		super.onDestroy();
	}
}
