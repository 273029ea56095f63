/*
 * Shows web content in a WebView taken from one of three intent extras, checked in this order: a
 * URL, an HTML string, or a resource id whose content is loaded as a string; with none of them it
 * logs an error and finishes. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy closes the activity when a CLOSE_INTENT broadcast arrives. When SHOW_PERMANENTLY is
 * set, the close button stays hidden and the Back key is swallowed. Links in the page stay inside
 * the view only when they lead to the same host and to the loaded page's directory or a
 * subdirectory of it; all others are handed to an external viewer.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Web activity implementation.
 */
public class WebActivity extends MrXActivity {

	public static final String CLOSE_INTENT = WebActivity.class.getName()+"_CLOSE_INTENT"; 
	
	public static final String URL = "URL_EXTRA";
	public static final String HTML_DATA = "HTML_DATA_EXTRA";
	public static final String SHOW_PERMANENTLY = "SHOW_PERMANENTLY_EXTRA";
	
	private static final String RESOURCE_ID = "ID_EXTRA";
	
	private static String mName = "MrX " + WebActivity.class.getSimpleName();
	
	
	private String url;
	private String htmlData;	
	private boolean showPermanently = false;		

	/**
	 * Matches only the CLOSE_INTENT action, so the receiver reacts to nothing else.
	 */
	private IntentFilter intentFilter = new IntentFilter(CLOSE_INTENT);
	
	/**
	 * Broadcast receiver that closes this activity if close event received.
	 */
	private BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SyGoLog.v(mName, "Received close broadcase event.");
			WebActivity.this.finish();			
		}
	};
	private int id = -1;

	/*
	* (non-Javadoc)
	* 
	* @see android.app.Activity#onCreate(android.os.Bundle)
	*/
	@Override
	public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	requestWindowFeature(Window.FEATURE_NO_TITLE);		
	// Registered before the extras are checked, so it is also registered when the activity
	// finishes at once below; onDestroy unregisters it in both cases.
	registerReceiver(mBroadCastReceiver, intentFilter);
	
	if (getIntent().getExtras() != null
				&& (getIntent().hasExtra(URL) || getIntent().hasExtra( HTML_DATA) || getIntent().hasExtra(RESOURCE_ID))) {
		url = getIntent().getStringExtra(URL);
		htmlData = getIntent().getStringExtra(HTML_DATA);
		// -1 is used when no resource id was passed.
		id = getIntent().getIntExtra(RESOURCE_ID, -1);			
		showPermanently = getIntent().getBooleanExtra(SHOW_PERMANENTLY, false);
		
		setContentView(R.layout.mrx_web_view);
		
		if(!showPermanently){
			View title = findViewById(R.id.web_view_close_btn);
			title.setVisibility(View.VISIBLE);
			title.setOnClickListener(new View.OnClickListener() {
			
				public void onClick(View v) {
					WebActivity.this.finish();
				}
			});
		}
		
		WebView wv = (WebView) findViewById(R.id.mrx_web_view);		
		
			if(url != null) {
				wv.loadUrl(url);
			} else if(htmlData != null) {
				// Prepends a meta tag declaring UTF-8 so the passed HTML is read with that
				// charset.
				htmlData = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" + htmlData;
				wv.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
			} else {				
				htmlData = Utils.loadResToString(id, this);
				wv.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
			}			
	
		wv.getSettings().setBuiltInZoomControls(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("http")) {
					try {
						// WebActivity.this.url is the field holding the URL loaded at start, not
						// the link parameter that shadows it.
						URL enclUrl = new URL(WebActivity.this.url);
						String oldPath = enclUrl.getPath();
						URL newUrl = new URL(url);
						String newPath = newUrl.getPath();
						//links on the same host within the current directory stay in the web view
						if(newUrl.getHost().equals(enclUrl.getHost()) && newPath.substring(0, Math.max(0, newPath.lastIndexOf('/'))).startsWith(oldPath.substring(0, Math.max(0, oldPath.lastIndexOf('/'))))) {
							return false;
						} else {
							ActivityStarter.startActivity(WebActivity.this, new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
							return true;
						}						
					} catch (MalformedURLException e) {						
						e.printStackTrace();
					}
				} 
				// Reached for links not starting with "http" and when either URL fails to parse.
				ActivityStarter.startActivity(WebActivity.this, new Intent(Intent.ACTION_VIEW,Uri.parse(url)));					
				return true;
			}
		});
	} else {
		SyGoLog.e(mName,"No url,html data or id was passed to web view");
		finish();
	}
	}

	/*
	* (non-Javadoc)
	* 
	* @see android.app.Activity#onDestroy()
	*/
	@Override
	protected void onDestroy() {
	super.onDestroy();
	SyGoLog.v(mName, "unregister broadcast receiver");
	unregisterReceiver(mBroadCastReceiver);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming Back keeps a permanently shown page open; otherwise the default handling
			// finishes the activity.
			if(showPermanently) {
				return true;				
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
