/*
 * Builds a secure action carrying the value of encryptedAESKeyWithPublicKey, fetched from the
 * shared Encryption instance at construction.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.controller.communication.Encryption;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class SecureDataAction extends Action {

	public SecureDataAction() {
		super(ProtocolConstants.ACTION_SECURE);
		parameters.put(ProtocolConstants.ACTION_SECURE_PARAM_KEY, Encryption.sharedInstance().encryptedAESKeyWithPublicKey());
	}
}
