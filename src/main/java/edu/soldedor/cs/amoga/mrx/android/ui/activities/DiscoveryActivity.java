/*
 * Shows a list of nearby players found through a bound service and lets the user tick up to a
 * maximum number of them, then returns the ticked players as PlayerConfiguration objects. Once the
 * service connects, the callback starts a search right away and repeats it every five seconds on a
 * Timer. Each parsed result is handed to the inner adapter on the UI thread, where it ages, drops,
 * refreshes, adds and sorts the entries. The adapter also applies an email filter and a preselect
 * set. onCreate reads these from the Intent on first start and from the saved Bundle on
 * recreation, and onSaveInstanceState writes them back.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.DiscoveredPlayer;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoveryActivity extends MrXActivity implements RequestsAndResults {
	
	public static final String EXTRA_MAX_SELECT = "edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.MAX_SELECT";
	public static final String EXTRA_FILTER = "edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.EXTRA_FILTER";
	public static final String EXTRA_PRESELECT = "edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.EXTRA_PRESELECT";

	private ListView playerList;

	private PlayerListAdapter playerListAdapter;

	/**
	 * Shared by onConnectedToService, which schedules on it, and by onPause and onDestroy, which
	 * cancel it; a cancelled Timer cannot take new tasks.
	 */
	private Timer renewTimer = new Timer();

	/**
	 * time in milliseconds between neighbor searches
	 */
	private static final int ASK_FOR_NEW_PLAYERS_INTERVALL = 5000;

	/**
	 * Declared before handler so that the field initializer of handler reads a non-null callback
	 * through getServiceCallback().
	 */
	private DefaultServiceCallback serviceCallback = new DefaultServiceCallback() {

		@Override
		public void onConnectedToService() {
			super.onConnectedToService();
			// One search right away; the fixed-rate task below starts at the current time and then
			// repeats every ASK_FOR_NEW_PLAYERS_INTERVALL ms.
			handler.getService().searchForNearPlayers();
			TimerTask task = new TimerTask() {
				public void run() {
					handler.getService().searchForNearPlayers();
				}
			};
			renewTimer.scheduleAtFixedRate(task, new Date(),
					ASK_FOR_NEW_PLAYERS_INTERVALL);
		}
		
		@Override
		public void onActionsParsed() {
			
			// The list is fetched on the callback's thread, but the adapter and its views are
			// changed only inside runOnUiThread.
			final List<PlayerEntity> players = handler.getService()
					.getDiscoveredPlayers();
			runOnUiThread(new Runnable() {
				public void run() {
					playerListAdapter.addAll(players);
				}
			});
		}
	};

	/**
	 * Created during field initialization, so it uses whatever serviceCallback holds at
	 * construction time.
	 */
	private IServiceHandler handler = ServiceHandlerFactory
			.createNewInstance(this, getServiceCallback());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_discovery);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		/**
		 * Setup button
		 */
		Button finish = (Button) findViewById(R.id.player_discovery_finishButton);
		finish.setOnClickListener(finishButtonClicked());
		
		// Starts empty on a fresh launch; the service callbacks fill it later through addAll.
		List<DiscoveredPlayer> players = new ArrayList<DiscoveredPlayer>();

		Set<String> preselect = null;

		Set<String> filter = null;
		
		// On recreation the saved Bundle holds plain email lists. On a first start the Intent
		// extras hold arrays of PlayerConfiguration, and only their emails are kept.
		if (savedInstanceState != null) {

			if (savedInstanceState
					.containsKey("edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.DiscoveredPlayer.LIST")) {
				// Restores the copies written by getAllData in onSaveInstanceState.
				Object[] entries = (Object[]) savedInstanceState
						.getSerializable("edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.DiscoveredPlayer.LIST");
				if (entries != null) {
					DiscoveredPlayer entry;
					int entryCount = entries.length;
					for (int i = 0; i < entryCount; i++) {
						entry = (DiscoveredPlayer) entries[i];
						players.add(entry);
					}
				}
			}

			if (savedInstanceState
					.containsKey(EXTRA_PRESELECT)) {
				ArrayList<String> strings = savedInstanceState
						.getStringArrayList(EXTRA_PRESELECT);
				preselect = new HashSet<String>(strings);
			}

			if (savedInstanceState
					.containsKey(EXTRA_FILTER)) {
				ArrayList<String> strings = savedInstanceState
						.getStringArrayList(EXTRA_FILTER);
				filter = new HashSet<String>(strings);
			}
		} else {

			if (getIntent().hasExtra(
					EXTRA_PRESELECT)) {
				preselect = new HashSet<String>();
				PlayerConfiguration entry;
				Object[] entries = (Object[]) getIntent().getSerializableExtra(
						EXTRA_PRESELECT);
				if (entries != null) {
					int entryCount = entries.length;
					for (int i = 0; i < entryCount; i++) {
						entry = (PlayerConfiguration) entries[i];
						preselect.add(entry.getEmail());
					}
				}
			}

			if (getIntent().hasExtra(
					EXTRA_FILTER)) {
				filter = new HashSet<String>();
				PlayerConfiguration entry;
				Object[] entries = (Object[]) getIntent().getSerializableExtra(
						EXTRA_FILTER);
				if (entries != null) {
					int entryCount = entries.length;
					for (int i = 0; i < entryCount; i++) {
						entry = (PlayerConfiguration) entries[i];
						filter.add(entry.getEmail());
					}
				}
			}

		}

		/**
		 * Setup player list box
		 */
		playerList = (ListView) findViewById(R.id.player_discovery_ListView);

		// Defaults to 0, and with 0 no player can be selected or preselected.
		int maxSelect = getIntent()
				.getExtras()
				.getInt(EXTRA_MAX_SELECT, 0);

		// The adapter keeps this list as its backing store, so getAllData later reads the live
		// contents.
		playerListAdapter = new PlayerListAdapter(this,
				R.layout.player_list_team, players, preselect, filter,
				maxSelect);

		playerList.setAdapter(playerListAdapter);

		// Binding happens last, after the adapter exists, because the connect and parse callbacks
		// use playerListAdapter.
		handler.bindService();

	}

	private android.view.View.OnClickListener finishButtonClicked() {
		return new View.OnClickListener() {

			public void onClick(View v) {
				// Each selected player becomes a PlayerConfiguration whose last constructor
				// argument is true.
				ArrayList<PlayerConfiguration> playerList = new ArrayList<PlayerConfiguration>();
				List<DiscoveredPlayer> selection = playerListAdapter
						.getSelectedItems();

				PlayerConfiguration pc;
				for (DiscoveredPlayer player : selection) {
					pc = new PlayerConfiguration(player.getName(), player
							.getEmail(), player.getColor(), player.isMrX(), true);
					playerList.add(pc);
				}

				// The result is always RESULT_OK; the list extra is attached only when at least
				// one player was selected.
				if (!playerList.isEmpty()) {
					Intent intent = new Intent();
					intent
							.putExtra(
									"playerConfiguration.list.extra.key",
									playerList.toArray());
					setTestableResult(RESULT_OK, intent);
				} else {
					setTestableResult(RESULT_OK);
				}
				finish();
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unbinds early only when the activity is really closing; a plain pause keeps the searches
		// running.
		if (isFinishing() && handler != null) {
			renewTimer.cancel();
			handler.unbindService();
		}
	}

	@Override
	protected void onDestroy() {
		if (renewTimer != null) {
			renewTimer.cancel();
		}

		if (handler != null) {
			handler.unbindService();
		}

		super.onDestroy();
	}

	protected void onSaveInstanceState(Bundle outState) {
		// getAllData returns null for an empty list, so nothing is stored and onCreate then starts
		// with an empty list.
		if (playerListAdapter != null && playerListAdapter.getAllData() != null) {
			outState
					.putSerializable(
							"edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.DiscoveredPlayer.LIST",
							playerListAdapter.getAllData());
		}

		// The preselect set may have shrunk through deselections in getView, so the current set is
		// saved rather than the original extra.
		if (playerListAdapter != null && playerListAdapter.getPreselect() != null) {
			outState
					.putStringArrayList(
							EXTRA_PRESELECT,
							new ArrayList<String>(playerListAdapter
									.getPreselect()));
		}

		if (playerListAdapter != null && playerListAdapter.getNameFilter() != null) {
			outState
					.putStringArrayList(
							EXTRA_FILTER,
							new ArrayList<String>(playerListAdapter
									.getNameFilter()));
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds the selection count and enforces maxSelect. Filtered emails are never added, and
	 * preselected emails start ticked while the count allows it.
	 */
	private class PlayerListAdapter extends ArrayAdapter<DiscoveredPlayer> {

		/**
		 * Number of entries currently selected; kept in step by add, addAll and setToggleItem.
		 */
		int selectCounter = 0;

		private List<DiscoveredPlayer> players;
		
		int maxSelect;

		private Set<String> filter;
		private Set<String> preselect;

		public PlayerListAdapter(Context context, int textViewResourceId,
				List<DiscoveredPlayer> players, Set<String> preselect,
				Set<String> filter, int maxSelect) {
			super(context, textViewResourceId, players);
			this.players = players;
			this.maxSelect = maxSelect;
			this.preselect = preselect;
			this.filter = filter;
			// Makes add, remove and sort refresh the ListView by themselves.
			super.setNotifyOnChange(true);
			// Hides the list and shows the "no players" text when it starts empty.
			updateListVisibility();
		}

		public List<DiscoveredPlayer> getSelectedItems() {
			List<DiscoveredPlayer> selected = new ArrayList<DiscoveredPlayer>();
			// Walks the adapter's current items, which are already filtered and sorted.
			for (int i = 0; i < this.getCount(); i++) {
				DiscoveredPlayer item = this.getItem(i);
				if (item.isSelected()) {
					selected.add(item);
				}
			}
			return selected;
		}

		@Override
		public void remove(DiscoveredPlayer object) {
			super.remove(object);
			updateListVisibility();
		}

		@Override
		public void add(DiscoveredPlayer object) {
			/**
			 * Filter the player list
			 */
			if (this.filter == null || !this.filter.contains(object.getEmail())) {
				/**
				 * Preselect the items that were selected last time
				 */
				if (this.preselect != null
						&& this.preselect.contains(object.getEmail())) {
					// For example, with maxSelect 2 and three preselected emails, the first two
					// matching players added get ticked and the third is listed unticked.
					if (selectCounter < maxSelect) {
						object.setSelected(true);
						selectCounter++;
					}
				}
				super.add(object);
				updateListVisibility();
			}
		}

		private void updateListVisibility() {
			// Any entry shows the list; zero entries swap in the no-players text view.
			if (getCount() >= 1) {
				showPlayerList();
			} else {
				hidePlayerList();
			}
		}
		
		private void hidePlayerList() {
			ListView lv = (ListView) findViewById(R.id.player_discovery_ListView);
			if (lv != null) {
				lv.setVisibility(View.GONE);
			}
			TextView tv = (TextView) findViewById(R.id.player_discovery_no_players_text);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
			}
		}
		
		private void showPlayerList() {
			ListView lv = (ListView) findViewById(R.id.player_discovery_ListView);
			if (lv != null) {
				lv.setVisibility(View.VISIBLE);
			}
			TextView tv = (TextView) findViewById(R.id.player_discovery_no_players_text);
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Entries age before the new batch is merged. A player set to 0 and then missing is aged
		 * to 1, 2 and 3 over three calls and removed on the fourth, and the selection count is
		 * lowered if it was ticked.
		 */
		public void addAll(List<PlayerEntity> players) {
			/**
			 * drop players not seen for several rounds, age the others
			 */
			for (int i = 0; i < this.getCount(); i++) {
				DiscoveredPlayer item = this.getItem(i);
				if (item.getLastSeen() > 2) {
					if (item.isSelected()) {
						selectCounter--;
					}
					this.remove(item);
					// the next item moved up to this index
					i--;
				} else {
					item.setLastSeen(item.getLastSeen() + 1);
				}
			}

			/**
			 * Add the new ones
			 */
			for (PlayerEntity pl : players) {
				DiscoveredPlayer discoveredPlayer = new DiscoveredPlayer(pl);
				// Matching relies on DiscoveredPlayer equality; a match keeps its selection state
				// and only gets fresh data and a reset age.
				int position = super.getPosition(discoveredPlayer);
				if (position >= 0) {
					DiscoveredPlayer presentPlayer = this.getItem(position);
					// already listed => just refresh its data
					presentPlayer.setLastSeen(0);
					presentPlayer.update(pl);
				} else {
					// Goes through the overridden add, so the filter and preselect rules apply to
					// newcomers.
					this.add(discoveredPlayer);
				}
			}

			// Orders entries by ascending distance.
			this.sort(new Comparator<PlayerEntity>() {

				public int compare(PlayerEntity object1, PlayerEntity object2) {
					return (int) (object1.getDistance() - object2.getDistance());
				}
			});

			this.notifyDataSetChanged();
		}

		/**
		 * toggles the selection of the given player
		 * 
		 * @param playerToToggle
		 *            player whose selection is toggled
		 * @return false if selecting would exceed the maximum selection
		 */
		public boolean setToggleItem(DiscoveredPlayer playerToToggle) {
			boolean success = false;
			// Deselecting always succeeds; selecting fails once selectCounter has reached
			// maxSelect, leaving the player unchanged.
			if (playerToToggle.isSelected()) {
				playerToToggle.setSelected(false);
				selectCounter--;
				success = true;

			} else {
				if (selectCounter < maxSelect) {
					playerToToggle.setSelected(true);
					selectCounter++;
					success = true;
				}
			}
			return success;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			final DiscoveredPlayer player = this.getItem(position);

			if (row == null) {
				// Rows are inflated only when the ListView has no recycled view to reuse; recycled
				// rows get a fresh click listener bound to the current player.
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.discover_player_list_item, null);
			}

			/**
			 * Player name
			 */
			final CheckBox nameText = (CheckBox) row
					.findViewById(R.id.discover_player_list_item_name);

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					/**
					 * returns false if the max. select condition triggered
					 */
					if (!PlayerListAdapter.this.setToggleItem(player)) {
						String text = getString(R.string.game_setup_discover_warn_max_select);
						// The string resource is expected to contain "%s", which is replaced with
						// the limit, e.g. 3.
						text = text.replace("%s", String
								.valueOf(maxSelect));
						MrXToast.makeMrXText(DiscoveryActivity.this,
								text, Toast.LENGTH_SHORT).show();
					} else {
						// a deselected player is no longer preselected
						if (PlayerListAdapter.this.preselect != null
								&& PlayerListAdapter.this.preselect.contains(player.getEmail())
								&& player.isSelected() == false) {
							PlayerListAdapter.this.preselect.remove(player.getEmail());								
						}
						PlayerListAdapter.this.notifyDataSetChanged();
					}
				}
			});

			/**
			 * Set reference to selection state
			 */
			if (player.isSelected()) {
				nameText.setChecked(true);
			} else {
				nameText.setChecked(false);
			}

			if (nameText != null) {
				nameText.setText(player.getName());
			}

			TextView distanceText = (TextView) row
					.findViewById(R.id.discover_player_list_item_distance);
			if (distanceText != null) {
				long distance = player.getDistance();
				// A negative distance means unknown and shows the localized placeholder instead of
				// a number in metres.
				if (distance >= 0) {
					distanceText.setText(String.valueOf(distance) + "m");
				} else {
					distanceText.setText(getResources().getString(R.string.dist_m_not_known));
				}
			}

			ImageView marker = (ImageView) row
					.findViewById(R.id.discover_player_list_item_colorIcon);
			if (marker != null) {
				int color = player.getColor();
				// A negative colour hides the marker with INVISIBLE, which keeps its space in the
				// row layout.
				if (color >= 0) {
					marker.setImageResource(ColorMapper
							.getDiscoveryMarkerDrawableId(color));
					marker.setVisibility(View.VISIBLE);
				} else {
					marker.setVisibility(View.INVISIBLE);
				}
			}
			return row;
		}

		/**
		 * Returns copies of the backing list's players for saving, or null when the list is empty.
		 */
		public DiscoveredPlayer[] getAllData() {
			DiscoveredPlayer[] theArray = null;
			int length = players.size();			
			for (int i = 0; i < length; i++) {
				if (theArray == null) {
					theArray = new DiscoveredPlayer[length];
				}
				theArray[i] = new DiscoveredPlayer(players.get(i));
			}
			return theArray;
		}

		public Set<String> getPreselect() {
			return preselect;
		}

		public Set<String> getNameFilter() {
			return filter;
		}

	}

	/**
	 * Changing the callback after construction does not affect the callback already passed to
	 * handler.
	 */
	public void setServiceCallback(DefaultServiceCallback serviceCallback) {
		this.serviceCallback = serviceCallback;
	}

	public DefaultServiceCallback getServiceCallback() {
		return serviceCallback;
	}
}
