/*
 * Builds the player list of a new game from PersistedData and keeps that list and the saved copy
 * in step. Row clicks, the add button and the discover button open other screens for a result.
 * onActivityResult then merges the returned players into players, saves them and refreshes the
 * adapter. The settings button hands the saved game settings to the settings screen. Start checks
 * the count and the single Mr. X, then asks the bound service to start the game.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.ColorMapper;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.util.ArrayList;

/**
 * The player list of a new game: the own player first, then the saved other players. Players are
 * added and edited in the player setup screens or found nearby (DiscoveryActivity); every change is
 * saved, since the service starts the game with the saved list. Finishes with RESULT_OK once the
 * game was started.
 */
public class GameCreationActivity extends MrXActivity implements RequestsAndResults, Constants
{
	/**
	 * These are the request codes local to this screen. Each must differ from
	 * REQUEST_CHANGE_OWN_DETAILS and REQUEST_DISCOVER_PLAYERS, which share the switch in
	 * onActivityResult.
	 */
	private static final int REQUEST_OTHER_PLAYER = 402;
	private static final int REQUEST_SETTINGS = 403;

	/**
	 * The binding is opened in onCreate and closed in onDestroy; startGame reaches the service
	 * through it.
	 */
	private IServiceHandler handler = ServiceHandlerFactory.createNewInstance(this,
			new DefaultServiceCallback()
			{
			});

	/** All players of the game, the own player at position 0. */
	private ArrayList<PlayerConfiguration> players = new ArrayList<PlayerConfiguration>();

	private ArrayAdapter<PlayerConfiguration> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_creation);

		players.add(PersistedData.getInstance().getOwnConfiguration());
		ArrayList<PlayerConfiguration> others = PersistedData.getInstance().getPlayerList();
		if (others != null)
		{
			players.addAll(others);
		}

		// The adapter is backed directly by players, so changes to that list show after
		// notifyDataSetChanged.
		adapter = new ArrayAdapter<PlayerConfiguration>(this, R.layout.player_list_team, players)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Inflates a new row on every call and ignores convertView.
				View row = getLayoutInflater().inflate(R.layout.player_list_team, null);
				PlayerConfiguration player = getItem(position);
				((TextView) row.findViewById(R.id.team_player_name)).setText(player.getName());
				((ImageView) row.findViewById(R.id.team_color_icon)).setImageResource(
						ColorMapper.getDiscoveryMarkerDrawableId(player.getColor()));
				if (player.isMrX())
				{
					((ImageView) row.findViewById(R.id.team_detective_or_mr_x_icon))
							.setImageResource(R.drawable.mrx_icon_small);
				}
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.game_creation_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Row 0 is the own player and opens the own setup with the role choice shown.
				// Every other row opens the other-player setup along with its position.
				if (position == 0)
				{
					Intent intent = new Intent(GameCreationActivity.this, OwnPlayerSetupActivity.class);
					intent.putExtra("playerConfiguration.extra.key", players.get(0));
					intent.putExtra(OwnPlayerSetupActivity.EXTRA_SHOW_ROLE, true);
					ActivityStarter.startActivityForResult(GameCreationActivity.this, intent,
							REQUEST_CHANGE_OWN_DETAILS);
				}
				else
				{
					openOtherPlayerSetup(position);
				}
			}
		});

		findViewById(R.id.game_creation_add).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openOtherPlayerSetup(-1);
			}
		});
		findViewById(R.id.game_creation_discover).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(GameCreationActivity.this, DiscoveryActivity.class);
				// Limits how many players may be picked to the free places. For example, if
				// MAXPLAYERS were 6, four listed players would leave 2.
				intent.putExtra(DiscoveryActivity.EXTRA_MAX_SELECT, MAXPLAYERS - players.size());
				intent.putExtra(DiscoveryActivity.EXTRA_FILTER, players.toArray());
				ActivityStarter.startActivityForResult(GameCreationActivity.this, intent,
						REQUEST_DISCOVER_PLAYERS);
			}
		});
		findViewById(R.id.game_creation_settings).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The settings screen opens prefilled with the saved duration, show-up interval
				// and radius.
				GameSettings settings = PersistedData.getInstance().getGameSettings();
				Intent intent = new Intent(GameCreationActivity.this, SettingsActivity.class);
				intent.putExtra(SettingsActivity.DURATION_EXTRA_KEY, settings.getGameDuration());
				intent.putExtra(SettingsActivity.SHOWUP_EXTRA_KEY, settings.getShowUpInterval());
				intent.putExtra(SettingsActivity.RADIUS_EXTRA_KEY, settings.getGameRadius());
				ActivityStarter.startActivityForResult(GameCreationActivity.this, intent, REQUEST_SETTINGS);
			}
		});
		findViewById(R.id.game_creation_start).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startGame();
			}
		});

		handler.bindService();
	}

	/**
	 * Opens the setup of another player.
	 * 
	 * @param position
	 *            the player's position in the list, -1 for a new player
	 */
	private void openOtherPlayerSetup(int position)
	{
		// Collects the e-mail of every listed player in list order, including the own player and
		// null where an e-mail is unset.
		ArrayList<String> emails = new ArrayList<String>();
		for (PlayerConfiguration p : players)
		{
			emails.add(p.getEmail());
		}
		Intent intent = new Intent(this, OtherPlayerSetupActivity.class);
		intent.putStringArrayListExtra(PlayerSetupActivity.PLAYER_LIST_EXTRA_KEY, emails);
		// Only an existing other player (position 1 or more) is sent with its position. For -1,
		// neither extra is set, so the returned player is appended.
		if (position > 0)
		{
			intent.putExtra("playerConfiguration.extra.key", players.get(position));
			intent.putExtra(PlayerSetupActivity.EXTRA_KEY_LIST_POSITION, position);
		}
		ActivityStarter.startActivityForResult(this, intent, REQUEST_OTHER_PLAYER);
	}

	/**
	 * Starts the game if MINPLAYERS to MAXPLAYERS players with exactly one Mr. X are set.
	 */
	private void startGame()
	{
		int mrXCount = 0;
		for (PlayerConfiguration p : players)
		{
			if (p.isMrX())
			{
				mrXCount++;
			}
		}
		// If two players are marked Mr. X, or the count is below MINPLAYERS or above MAXPLAYERS,
		// the toast shows and nothing starts.
		if (players.size() < MINPLAYERS || players.size() > MAXPLAYERS || mrXCount != 1)
		{
			MrXToast.makeMrXText(this, R.string.game_creation_invalid, Toast.LENGTH_LONG).show();
		}
		else if (handler.getService().startGame())
		{
			setTestableResult(RESULT_OK);
			finish();
		}
		else
		{
			MrXToast.makeMrXText(this, R.string.game_creation_no_location, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen or a result without data changes nothing and skips the refresh.
		if (resultCode != RESULT_OK || data == null)
		{
			return;
		}
		switch (requestCode)
		{
			case REQUEST_CHANGE_OWN_DETAILS:
				PlayerConfiguration me = (PlayerConfiguration) data
						.getSerializableExtra("playerConfiguration.extra.key");
				// The saved own configuration gets a merge (set fields only, Mr. X flag always),
				// while row 0 takes the returned object as it is.
				PersistedData.getInstance().update(me);
				players.set(0, me);
				break;
			case REQUEST_OTHER_PLAYER:
				PlayerConfiguration player = (PlayerConfiguration) data
						.getSerializableExtra("playerConfiguration.extra.key");
				// An absent position gives -1, and both -1 and 0 append. Row 0 is never edited
				// through this screen.
				int position = data.getIntExtra(PlayerSetupActivity.EXTRA_KEY_LIST_POSITION, -1);
				if (position > 0)
				{
					players.set(position, player);
				}
				else
				{
					players.add(player);
				}
				persistOthers();
				break;
			case REQUEST_DISCOVER_PLAYERS:
				// Discovered players arrive as one serialized array; each one is appended in
				// order.
				Object[] found = (Object[]) data.getSerializableExtra("playerConfiguration.list.extra.key");
				if (found != null)
				{
					for (Object p : found)
					{
						players.add((PlayerConfiguration) p);
					}
					persistOthers();
				}
				break;
			default:
				break;
		}
		// One refresh runs after any result that got this far, so the list shows added or replaced
		// rows.
		adapter.notifyDataSetChanged();
	}

	/** Saves the other players, the list the service starts the game with. */
	private void persistOthers()
	{
		// Copies everything after row 0 into a new ArrayList, because persist takes an ArrayList
		// and subList only returns a view of players.
		PersistedData.getInstance().persist(new ArrayList<PlayerConfiguration>(players.subList(1, players.size())));
	}

	@Override
	protected void onDestroy()
	{
		// Unbinds before the superclass tears down, pairing the bind made in onCreate.
		handler.unbindService();
		super.onDestroy();
	}
}
