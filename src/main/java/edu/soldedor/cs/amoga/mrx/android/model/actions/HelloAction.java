/*
 * Builds the hello action with app version, OS name and version, language, the username and an
 * optional map-cache reset time. One constructor takes a username hash and an optional password
 * hash. It marks the username as secured. The other demands an already encrypted email beginning
 * with "!".
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class HelloAction extends Action {

	public HelloAction(String emailHash, String emailPasswordhash, String appversion,
			String lang, long lastMapCacheReset) {
		super(ProtocolConstants.ACTION_HELLO);
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_VERSION, appversion);
		
		// os.name and os.version are joined with no separator, so "Linux" and "3.4" give
		// "Linux3.4".
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_OS_VERSION,
				System.getProperty("os.name") + System.getProperty("os.version"));
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_LANG, lang);
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_USERNAME,
				emailHash);
		secureParameter(ProtocolConstants.ACTION_HELLO_PARAM_USERNAME);

		if (emailPasswordhash != null) {
			parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_PW_HASH,
				emailPasswordhash);}
		
		// A reset time of zero or below is left out of the parameters.
		if (lastMapCacheReset > 0) {
			parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_MAP_CACH_CLEAR,
					Long.toString(lastMapCacheReset));
		}

	}
	
	public HelloAction(String encryptedEmail, String appversion, String lang, long lastMapCacheReset) {
		super(ProtocolConstants.ACTION_HELLO);
		
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_VERSION, appversion);
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_OS_VERSION,
				System.getProperty("os.name") + System.getProperty("os.version"));
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_LANG, lang);
		
		parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_USERNAME,
				encryptedEmail);
		// A null email throws NullPointerException here. An email without the "!" prefix throws
		// SecurityException, so no action is returned. This constructor never calls
		// secureParameter.
		if (!encryptedEmail.startsWith("!")) {
			throw new SecurityException("EMail addresses have to be encrypted when using this constructor!");
		}

		
		if (lastMapCacheReset > 0) {
			parameters.put(ProtocolConstants.ACTION_HELLO_PARAM_MAP_CACH_CLEAR,
					Long.toString(lastMapCacheReset));
		}

	}

}
