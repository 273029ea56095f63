/*
 * Carries the four server URLs between PersistedData and its callers. getServerSettings fills
 * every field, falling back to defaults, while persistServerSettings saves only the fields that
 * are not null.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

/**
 * The server URLs; a field that is null was not set.
 */
public class ServerSettings {
	private String communicationServer;
	private String resourceServer;
	private String mapServer;
	private String helpServer;

	public String getCommunicationServer() {
		return communicationServer;
	}

	public void setCommunicationServer(String communicationServer) {
		this.communicationServer = communicationServer;
	}

	public String getResourceServer() {
		return resourceServer;
	}

	public void setResourceServer(String resourceServer) {
		this.resourceServer = resourceServer;
	}

	public String getMapServer() {
		return mapServer;
	}

	public void setMapServer(String mapServer) {
		this.mapServer = mapServer;
	}

	public String getHelpServer() {
		return helpServer;
	}

	public void setHelpServer(String helpServer) {
		this.helpServer = helpServer;
	}
}
