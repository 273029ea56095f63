package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;

import java.io.Serializable;
import java.util.Random;

/**
 * A player as set up on this device (the own player or one invited to a
 * game). Fields that are null (color: -1) are not set.
 */
public class PlayerConfiguration implements Serializable {
	private static final long serialVersionUID = 4052185526938014021L;
	/**
	 * One Random is shared by all instances to draw their ids.
	 */
	private static final Random random = new Random();

	/** Local identity of this configuration, kept when it is copied or saved */
	public long id = random.nextLong();
	private String name;
	private String email;
	private String phone;
	/**
	 * -1 means "no colour set". The update methods of PersistedData and PlayerEntity skip it.
	 */
	private int color = -1;
	private boolean mrX = false;
	private boolean me = false;
	private String passwordHash;
	private boolean discovered = false;

	public PlayerConfiguration() {
	}

	public PlayerConfiguration(String name) {
		this.name = name;
	}

	public PlayerConfiguration(String name, String email, int color, boolean mrX,
			boolean discovered) {
		this.name = name;
		this.email = email;
		this.color = color;
		this.mrX = mrX;
		this.discovered = discovered;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isMrX() {
		return mrX;
	}

	public void setMrX(boolean mrX) {
		this.mrX = mrX;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = passwordHash;
	}

	public boolean isDiscovered() {
		return discovered;
	}

	public void setDiscovered(boolean discovered) {
		this.discovered = discovered;
	}

	/**
	 * Not stored with the configuration. It is the value Utils gives at call time.
	 */
	public String getLanguage() {
		return Utils.getLanguage();
	}

	/**
	 * @return the challenge of the e-mail address (how the server names a
	 *         player to others), null without e-mail
	 */
	public String getChallenge() {
		return email != null ? Utils.getChallenge(email) : null;
	}

	/**
	 * Empty strings count as unset here. The update methods only check for null.
	 */
	public boolean isEmailAndPasswordSet() {
		return email != null && email.length() > 0 && passwordHash != null
				&& passwordHash.length() > 0;
	}
}
