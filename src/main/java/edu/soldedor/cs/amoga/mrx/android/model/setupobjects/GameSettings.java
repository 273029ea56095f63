/*
 * Holds the game duration, show-up interval, radius and centre, with display strings: both times
 * are formatted as minutes and seconds, and the radius gets a " m" suffix.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

public class GameSettings {

	private int gameDuration;
	private int showUpInterval;
	private int gameRadius;
	/**
	 * Null until setGameCenter is called; no constructor sets it.
	 */
	private SyGoLocation gameCenter;
	
	public GameSettings(int gameDuration, int showUpInterval, int gameRadius) {
		this.gameDuration = gameDuration;
		this.showUpInterval = showUpInterval;
		this.gameRadius = gameRadius;
	}

	public void setGameDuration(int gameDuration) {
		this.gameDuration = gameDuration;
	}

	public void setShowUpInterval(int showUpInterval) {
		this.showUpInterval = showUpInterval;
	}
	
	public int getGameDuration() {
		return gameDuration;
	}
	
	public String getGameDurationString() {
		return toMinutes(gameDuration);
	}
	
	public int getShowUpInterval() {
		return showUpInterval;
	}
	
	public String getShowUpIntervalString() {
		return toMinutes(showUpInterval);
	}
	
	public int getGameRadius() {
		return gameRadius;
	}

	public String getGameRadiusString() {
		return String.valueOf(gameRadius) + " m";
	}

	public void setGameRadius(int gameRadius) {
		this.gameRadius = gameRadius;
	}

	public void setGameCenter(SyGoLocation location) {
		gameCenter = location;
	}
	
	public SyGoLocation getGameCenter() {
		return gameCenter;
	}
	
	private String toMinutes(int timeUntilRevelation) {
		// Treats the value as seconds: 125 gives 125 / 60 = 2 and 125 % 60 = 5, padded to "2:05",
		// and 600 gives "10:00".
		int sec = timeUntilRevelation % 60;

		return "" + timeUntilRevelation / 60 + ":" + (sec < 10 ? "0" : "") + sec;
	}

}
