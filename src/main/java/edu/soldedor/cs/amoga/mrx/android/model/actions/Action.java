/*
 * Models one protocol action as a type string, an optional identifier, a sequence number and a map
 * of string parameters, plus a set of parameter names marked as secured. Subclass constructors
 * fill the protected map directly, and getParameters returns that same live map.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import java.util.HashMap;
import java.util.HashSet;

public class Action implements Cloneable {
	protected String type;

	protected String identifier;
	
	protected long sequenceNumber;

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	protected HashMap<String, String> parameters;
	
	/**
	 * Created only on the first secureParameter call, so null means no parameter is secured.
	 */
	protected HashSet<String> secureParameterNames;

	public Action(String type) {
		super();
		this.type = type;
		this.parameters = new HashMap<String, String>();
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getType() {
		return type;
	}

	public HashMap<String, String> getParameters() {
		return parameters;
	}
	
	public void secureParameter(String parameterName) {
		if (secureParameterNames == null) {
			secureParameterNames = new HashSet<String>();
		}
		secureParameterNames.add(parameterName);
	}
	
	public boolean isParameterSecured(String parameterName) {
		if (secureParameterNames == null) {
			return false;
		} else {
			return secureParameterNames.contains(parameterName);
		}
	}

	@Override
	public Action clone() throws CloneNotSupportedException {
		// super.clone copies type, identifier and sequence number; the map and set are then cloned
		// so the copy's entries can change without touching this action.
		Action clone = (Action) super.clone();
		clone.parameters = (HashMap<String, String>) parameters.clone();
		if (secureParameterNames != null) {
			clone.secureParameterNames = (HashSet<String>) secureParameterNames.clone();
		}
		return clone;
	}

	public String toString() {
		String msg = "Action(" + type + "," + identifier + ","+ sequenceNumber+ ",{";
		for (String key : parameters.keySet()) {
			msg += key + "=" + parameters.get(key) + ",";
		}
		msg += "})";
		return msg;
	}
	
	/**
	 * Ignores parameters and sequence number; a null identifier becomes empty, so type "x" with no
	 * identifier gives "x-$-".
	 */
	public String hashString(){
		return type+ "-$-"+(identifier!=null?identifier:"");
	}

	/**
	 * Returns the fallback both when the key is absent and when it maps to null.
	 */
	public String getParameterValue(String key, String fallback) {
		return (parameters.get(key) != null ? parameters.get(key) : fallback);
	}
}
