/*
 * Builds user-info actions from four kinds of input, all sharing one type. The inputs are name,
 * phone and language, a single email, a full player configuration, or a location. Name and phone
 * are always marked secured. hashString separates email updates from other user-info actions.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

public class UpdateAction extends Action {
	// send updated name, phone and language
	public UpdateAction(String name, String phone, String language) {
		super(ProtocolConstants.ACTION_USER_INFO);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_NAME, name);
		secureParameter(ProtocolConstants.ACTION_USER_INFO_PARAM_NAME);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_PHONE, phone);
		secureParameter(ProtocolConstants.ACTION_USER_INFO_PARAM_PHONE);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_LANG, language);
		
	}
	
	public UpdateAction(String email){
		super(ProtocolConstants.ACTION_USER_INFO);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_EMAIL, email);
		// An email already beginning with "!" is not secured; a null email is stored as null and
		// not secured either.
		if (email != null && !email.startsWith("!")) {
			secureParameter(ProtocolConstants.ACTION_USER_INFO_PARAM_EMAIL);
		}
		
		// The "?" identifier marks this as an email update, which hashString checks.
		this.identifier = "?";
	}
	
	// send updated user information
	public UpdateAction(PlayerConfiguration player) {
		super(ProtocolConstants.ACTION_USER_INFO);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_NAME, player.getName());
		secureParameter(ProtocolConstants.ACTION_USER_INFO_PARAM_NAME);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_PHONE, player.getPhone());
		secureParameter(ProtocolConstants.ACTION_USER_INFO_PARAM_PHONE);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_LANG, player.getLanguage());
		// A colour of -1 is left out; the Mr X flag is always sent as "1" or "0".
		if (player.getColor() != -1){
			parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_COLOR, String.valueOf(player.getColor()));
		}
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_IS_MRX, (player.isMrX() ? "1" : "0"));
		
	}
	
	public UpdateAction(SyGoLocation location) {
		super(ProtocolConstants.ACTION_USER_INFO);
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_LAT, String.valueOf(location.getLatitude()));
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_LNG, String.valueOf(location.getLongitude()));
		long t  = location.getFixTime();
		// A fix time of zero or below is omitted; accuracy is always sent.
		if (t>0){
			parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_FIX_TIME, String.valueOf(t));
		}
		parameters.put(ProtocolConstants.ACTION_USER_INFO_PARAM_ACCURACY, String.valueOf(location.getAccuracy()));
	}
	
	public String hashString(){
		// For an email update with a non-null email, the email is appended, giving "type-$-?" plus
		// the email. Otherwise it falls back to the type-and-identifier string.
		return identifier != null && identifier.equals("?") && parameters.get(ProtocolConstants.ACTION_USER_INFO_PARAM_EMAIL)!=null? (super.hashString() + parameters.get(ProtocolConstants.ACTION_USER_INFO_PARAM_EMAIL)):(super.hashString());
	}
	

}
