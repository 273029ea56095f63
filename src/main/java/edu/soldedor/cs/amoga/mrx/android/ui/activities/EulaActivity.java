/*
 * Shows the HTML intro text, either as an agreement screen or as a read-only view. On the
 * agreement screen, Agree and Dismiss both finish with RESULT_OK and the choice in the boolean
 * EXTRA_KEY_AGREED, and the back key is swallowed. The EXTRA_KEY_JUST_SHOW intent flag hides both
 * buttons and lets back close the screen.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

public class EulaActivity extends MrXActivity {

	public static final String EXTRA_KEY_AGREED = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_AGREED";
	public static final String EXTRA_KEY_JUST_SHOW = "edu.soldedor.cs.amoga.mrx.android.view.EXTRA_KEY_JUST_SHOW";
	/**
	 * Set once in onCreate from the Intent and read by onKeyDown.
	 */
	private boolean justShow = false;
	
	private static final String mName = "MrX "
			+ EulaActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SyGoLog.d(mName, "lifecycle - onCreate - " + hashCode());
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.eula_activity);

		TextView eulaText = (TextView) findViewById(R.id.eula_text_view);
		eulaText.setText(Html.fromHtml(getString(R.string.IntroDesc)));

		eulaText.setMovementMethod(new ScrollingMovementMethod());
		// This call replaces the scrolling method set above; LinkMovementMethod extends
		// ScrollingMovementMethod, so the text still scrolls and links become clickable.
		eulaText.setMovementMethod(LinkMovementMethod.getInstance());

		Button agree = (Button) findViewById(R.id.AgreeButton);
		agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_KEY_AGREED, true);
				// Result code is RESULT_OK for both answers, so callers must read EXTRA_KEY_AGREED
				// to tell them apart.
				setTestableResult(RESULT_OK, intent);
				finish();
			}
		});

		Button dismiss = (Button) findViewById(R.id.DismissButton);
		dismiss.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_KEY_AGREED, false);
				setTestableResult(RESULT_OK, intent);
				finish();
			}
		});
		
		if (getIntent().getBooleanExtra(EXTRA_KEY_JUST_SHOW, false)) {
			agree.setVisibility(View.GONE);
			dismiss.setVisibility(View.GONE);
			justShow = true;
		}
	}

	@Override
	protected void onResume() {
		SyGoLog.d(mName, "lifecycle - onResume - " + hashCode());
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the agreement screen, back is consumed so the user must press Agree or Dismiss; other
		// keys pass through.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !justShow) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
