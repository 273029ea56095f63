/*
 * Shows the players passed as an array extra under "player.list.extra.key", one row each with a
 * color marker, a Mr.X icon for the player flagged as Mr.X, and the name. Tapping a row opens the
 * dialer for that player unless it is the local player or has no phone number, and selecting a row
 * with the keypad shows the player's info in the text view that first holds the instructions. A
 * long press opens a context menu whose chosen player is kept in a field between building the menu
 * and handling the picked entry. Touching the title area closes the activity.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The Team Activity shows the list of players passed
 * in the intent.<br>
 * A player's info can be shown and players
 * with a phone number can be called.
 */
public class TeamActivity extends MrXActivity {

	public static final String REMAINING_TIME_EXTRA_KEY = "org.cs3.csi.sy2go.android.SyGoTeam.remainingTime_extra";
	
	/** Tag for logging purposes. */
	private static final String TAG = "MrX " + TeamActivity.class.getSimpleName();
	
	// Views
	private TextView gameTimeLeft;
	private ListView playerList;
	private PlayerListAdapter playerListAdapter;
	/**
	 * The same list object is handed to the adapter, so list positions index straight into it in
	 * onItemSelected and getView.
	 */
	private List<PlayerEntity> players;
	
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so it always refers to the row
	 * whose menu was opened last.
	 */
	private PlayerEntity contextPlayer;
	
	/**
	 * Activity is created.<br>
	 * 
	 * */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects window features requested after content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.team);	
		
		//init
		players = new ArrayList<PlayerEntity>();		
		
		//get view
		playerList = (ListView)findViewById(R.id.team_OtherPlayers);
		// Forwards list clicks to the row view's own click listener set in getView, so a tap and a
		// keypad click on a row run the same call-or-toast logic.
		playerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(view != null) {
					view.performClick();
				}
			}
		});
		
		//show player info when a player got focus
		playerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// gameTimeLeft is assigned later in onCreate, but selection callbacks only run after
			// onCreate has returned, so it is set by then.
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				if(v != null) {
					gameTimeLeft.setVisibility(View.VISIBLE);
					PlayerEntity player = players.get(position);
					if(player.getInfo() != null) {
						gameTimeLeft.setText(player.getInfo());
					} else {
						gameTimeLeft.setText(getResources().getString(R.string.no_info));
					}
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Get players passed in the intent
		Intent data = getIntent(); 
		// With no extras or no player key the list stays empty; each element is cast to
		// PlayerEntity, so an element of any other type throws ClassCastException here.
		if (data.getExtras() != null && data.hasExtra("player.list.extra.key")) {
			Object[] passedPlayers = (Object[]) getIntent().getExtras().get("player.list.extra.key");
			for ( Object o: passedPlayers) {
				players.add((PlayerEntity)o);
			}
		} 
		//setup view
		gameTimeLeft = (TextView)findViewById(R.id.team_GameTimeLeft);
		// This instruction text is replaced once a row is selected or the info entry is picked
		// from the context menu.
		gameTimeLeft.setText(getResources().getString(R.string.team_instructions));

		//set adapter
		playerListAdapter = new PlayerListAdapter(TeamActivity.this, players);		
		playerList.setAdapter(playerListAdapter);		
		// A long press on a row builds its menu in onCreateContextMenu; the rows' long-click
		// listeners return false so they do not consume the press.
		registerForContextMenu(playerList);		
						
		// Close this activity when the title is touched
		findViewById(R.id.Team_TitleLayout).setOnTouchListener(new View.OnTouchListener() {
			
			// Any touch action, starting with the first ACTION_DOWN, finishes the activity;
			// returning true consumes the event.
			public boolean onTouch(View v, MotionEvent event) {
				TeamActivity.this.finish();
				return true;
			}
		});
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
    public void onResume() {
        super.onResume();        
    }           
    
    @Override
    public void onPause() {
        SyGoLog.v(TAG, "Going in onPause...");        
        super.onPause();
    }
    
    @Override
    public void onStop() {
        SyGoLog.v(TAG, "Going in onStop...");
        super.onStop();
    } 
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		//get player of list item
		contextPlayer = (PlayerEntity) playerList.getItemAtPosition(info.position);
		if(contextPlayer != null) {
			menu.setHeaderTitle(contextPlayer.getName());
			gameTimeLeft.setVisibility(View.VISIBLE);
			// The call entry needs a phone number and a player other than oneself, and the info
			// entry needs non-null info; if neither applies the menu stays empty and the toast
			// below is shown.
			if(contextPlayer.getPhone() != null && !contextPlayer.isMe()) {
				menu.add(getResources().getString(R.string.callPlayer));	
			}
			if(contextPlayer.getInfo() != null) {
				menu.add(getResources().getString(R.string.getPlayerInfo));	
			}
		}
		if(menu.size() == 0) {
			MrXToast.makeMrXText(this, R.string.noSuitableInformations, Toast.LENGTH_SHORT).show();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries are told apart by comparing their titles with the same resource strings used to
		// add them, so the two strings must differ.
		String title = (String) item.getTitle();
		if(title.equals(getResources().getString(R.string.callPlayer))) {
			callPlayer(contextPlayer);
		} else if(title.equals(getResources().getString(R.string.getPlayerInfo))) {
			gameTimeLeft.setText(contextPlayer.getInfo());
		}
		return super.onContextItemSelected(item);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Opens the dialer with the player's phone number.
	 * 
	 * @param player the player to call
	 */
	private void callPlayer(PlayerEntity player){
		// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in; it does not
		// place the call itself.
		ActivityStarter.startActivity(this, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + player.getPhone())));
	}
	
	/**
	 * This class is a list array adapter for the players
	 * read out of the passed intent. It sets the players'
	 * icons according to their color and whether they are Mr.X.
	 * Also the displayed text is set, like the name.<br>
	 */
	private class PlayerListAdapter extends ArrayAdapter<PlayerEntity> {

		Activity context;
		
		/**
		 * @param context
		 * 				context of the activity
		 * @param players
		 * 				list of the list elements
		 */
		PlayerListAdapter(Activity context, List<PlayerEntity> players) {
			super(context, R.layout.player_list_team, players);
			this.context = context;
		}

		/* (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup list) {
			View player_list;
			// A fresh row is inflated on each call and convertView is not reused.
			player_list = context.getLayoutInflater().inflate(R.layout.player_list_team,null);
			final PlayerEntity player = players.get(position);
			ImageView icon = (ImageView) player_list.findViewById(R.id.team_color_icon);
			ImageView detectiveOrMrX = (ImageView) player_list.findViewById(R.id.team_detective_or_mr_x_icon);
			if(player.isMrX()){
				// Only Mr.X gets this icon; other rows keep whatever image the layout defines.
				detectiveOrMrX.setImageResource(R.drawable.mrx_icon_small);
			}
			TextView name = (TextView) player_list.findViewById(R.id.team_player_name);
			player_list.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Order matters: a player with a phone who is oneself falls to the second
					// branch and gets the "no call yourself" toast, and any other player without a
					// phone gets the "no number" toast.
					if(player.getPhone() != null && !player.isMe()) {
						callPlayer(player);	
					} else if(player.isMe()) {
						MrXToast.makeMrXText(TeamActivity.this, R.string.noCallYourself,Toast.LENGTH_SHORT).show();
					} else {
						MrXToast.makeMrXText(TeamActivity.this, R.string.noPhoneNrAvailable,Toast.LENGTH_SHORT).show();
					}
				}
			});
			player_list.setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View v) {
				return false;
				}
			});
			
			name.setText(player.getName());
			
			if(player.isMe()) {
				icon.setImageResource(ColorMapper.getDiscoveryMarkerDrawableId(player.getColor()));
			} else {
				icon.setImageResource(ColorMapper.getDiscoveryMarkerDrawableId(player.getColor()));
			}
						
			return player_list;
		}
		
	}

}
