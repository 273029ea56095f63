/*
 * Builds the start-game action from the player list, game settings and centre location. All
 * numbers are sent as decimal strings: player count, duration, revelation interval, latitude,
 * longitude and radius. Each player then adds three indexed parameters.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.GameSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.ArrayList;

public class StartGameAction extends Action {

	public StartGameAction(ArrayList<PlayerConfiguration> players,
			GameSettings gameSettings, SyGoLocation gameCenter) {
		super(ProtocolConstants.ACTION_START_GAME);

		// The player count is taken from the list size, so it always matches the number of indexed
		// entries written below.
		parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_PLAYER_NUMBER,
				String.valueOf(players.size()));
		parameters.put(
				ProtocolConstants.ACTION_START_GAME_PARAM_GAME_DURATION,
				String.valueOf(gameSettings.getGameDuration()));
		parameters.put(
				ProtocolConstants.ACTION_START_GAME_PARAM_REVELATION_INTERVAL,
				String.valueOf(gameSettings.getShowUpInterval()));
		parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_LAT,
				String.valueOf(gameCenter.getLatitude()));
		parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_LNG,
				String.valueOf(gameCenter.getLongitude()));
		parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_RADIUS,
				String.valueOf(gameSettings.getGameRadius()));

		// Each player's keys are the base key plus its list position. With three players, the
		// challenge, colour and Mr X flag go under suffixes 0, 1 and 2. The flag is "1" or "0".
		int pCount = 0;
		for (PlayerConfiguration pc : players) {
			parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_MAIL_ADDRESS + pCount,
					pc.getChallenge());
			parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_COLOR + pCount,
					String.valueOf(pc.getColor()));
			parameters.put(ProtocolConstants.ACTION_START_GAME_PARAM_IS_MRX + pCount,
					(pc.isMrX() ? "1" : "0"));
			pCount++;
		}
	}
}
