/*
 * Binds the game service for the activity's lifetime and offers two buttons. One asks the service
 * to make the player visible for VISIBLE_SECONDS within the sonar's current radius. The other
 * opens GameCreationActivity under REQUEST_GAME_SETUP, and only a RESULT_OK reply to that request
 * ends this screen, passing RESULT_OK on.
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
import edu.soldedor.cs.amoga.mrx.android.ui.view.SonarSeekBar;

/**
 * The game setup hub: make oneself visible to players nearby ("send signals") or create a game.
 * Finishes with RESULT_OK once a game was started; back aborts the application (RESULT_FIRST_USER).
 */
public class SendSignalsActivity extends MrXActivity implements RequestsAndResults
{
	/** Seconds one stays visible after sending signals. */
	private static final int VISIBLE_SECONDS = 60;
	/** Largest radius in metres the sonar offers. */
	private static final int MAX_RADIUS = 1000;

	/**
	 * The empty callback overrides nothing, so DefaultServiceCallback's behaviour is used
	 * unchanged.
	 */
	private IServiceHandler handler = ServiceHandlerFactory.createNewInstance(this,
			new DefaultServiceCallback()
			{
			});

	private SonarSeekBar sonar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_signals);

		sonar = (SonarSeekBar) findViewById(R.id.send_signals_sonar);
		sonar.setMax(MAX_RADIUS);
		// The bar runs up to MAX_RADIUS and starts half way, at 1000 / 2 = 500 metres.
		sonar.setProgress(MAX_RADIUS / 2);

		findViewById(R.id.send_signals_send).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Every press sends the current radius with a fresh 60 seconds; if the bar is
				// untouched, that is 60 seconds and 500 metres.
				handler.getService().makeVisible(VISIBLE_SECONDS, (int) sonar.getProgress());
			}
		});
		findViewById(R.id.send_signals_create_game).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SendSignalsActivity.this, GameCreationActivity.class);
				ActivityStarter.startActivityForResult(SendSignalsActivity.this, intent, REQUEST_GAME_SETUP);
			}
		});

		handler.bindService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other reply, such as a cancelled setup, leaves this screen open.
		if (requestCode == REQUEST_GAME_SETUP && resultCode == RESULT_OK)
		{
			setTestableResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true skips the default back handling, which would finish without this result
		// code.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setTestableResult(RESULT_FIRST_USER);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		// Unbinding before super.onDestroy pairs with the bind at the end of onCreate.
		handler.unbindService();
		super.onDestroy();
	}
}
