/*
 * Builds the XML body for the server in the shape ActionParser reads back: a root carrying the
 * last received sequence number as "s", one "a" element per action with "t", "n" and optional
 * "id", and one child per parameter, encrypted and marked s="1" when secured.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.List;

/**
 * This class is used to convert the ActionQueue into POST-readable data
 * @see ActionQueue
 */
public class ActionQueueCompiler {
	/**
	 * Converts the list actions to a xml-string and returns it.
	 */
	public static String xmlRepresentation(List<Action> actions, long lastReceivedSequenceNumber) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<sygo v=\"1\" ");
		sb.append("s=\"" + lastReceivedSequenceNumber + "\"");
		// An empty or null list yields a self-closing root, e.g. number 42 gives <sygo v="1"
		// s="42"/>.
		if (actions == null || actions.size() == 0) { //save traffic in this case
			sb.append("/>");
			return sb.toString();
		}
		sb.append(">");
		
		for (Action action : actions) {
			sb.append("<a t=\"" + action.getType() + "\" n=\"" + action.getSequenceNumber() + "\"");
			String id = action.getIdentifier();
			if(id != null && !"".equals(id)) {
				sb.append(" id=\"" + id + "\"");
			}
			if(action.getParameters() == null || action.getParameters().size() == 0) {
				sb.append("/>"); //save traffic in this case
				continue;
			} else {
				sb.append(">");
			}
			
			for(String key : action.getParameters().keySet()) {
				String value = action.getParameters().get(key);
				String escapedKey = escapeXmlChars(key);
				// Null or empty values are dropped, so an action's element may end up with no
				// children.
				if(value != null && !"".equals(value)) {
					if(action.isParameterSecured(key)) {
						sb.append("<" + escapedKey + " s=\"1\">" + Encryption.sharedInstance().encrypt(value) + "</" + escapedKey + ">");
					} else {
						sb.append("<" + escapedKey + ">" + escapeXmlChars(value) + "</" + escapedKey + ">");
					}
				}
			}
			sb.append("</a>");
		}
		sb.append("</sygo>");
		
		return sb.toString();
	}
	
	private static String escapeXmlChars(String value) {
		// Ampersands are replaced first so the entities added for angle brackets are not escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
}
