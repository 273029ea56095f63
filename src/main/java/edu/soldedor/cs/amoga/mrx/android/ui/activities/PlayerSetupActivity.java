package edu.soldedor.cs.amoga.mrx.android.ui.activities;

/**
 * Base class of the player setup activities.
 */
public abstract class PlayerSetupActivity extends MrXActivity {

    /** Extra key for a player list. */
    public static final String PLAYER_LIST_EXTRA_KEY = "playerList.extra.key";
    /** The position in the list of all players when the player coming in here has come from the player list activity. */
    public final static String EXTRA_KEY_LIST_POSITION = "edu.soldedor.cs.amoga.mrx.android.view.GameSetupActivity.PlayerPosition";

}
