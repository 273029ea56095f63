/*
 * Exercises the PersistedData singleton and the two action observers that write server settings
 * into it, running under Robolectric. The tests cover merging a partial player configuration into
 * the stored one, a player list handed out fresh on each call, a redirect followed by a resource
 * path change, a redirect sent after the old server stops answering, and removal of the map tile
 * cache. Two helpers start local HTTP servers on free ports; each server records every request
 * body and answers with one fixed document.
 */
package edu.soldedor.cs.amoga.mrx.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.RedirectActionObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.ResourcePathChangedObserver;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerConfiguration;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.andnav.osm.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistedDataTest {

	/**
	 * Taken from getInstance, so every test works on the one application-wide instance rather than
	 * a fresh object.
	 */
	private final PersistedData data = PersistedData.getInstance();

	@Test
	public void nameAndPhoneUpdateKeepsEmailAndPassword() {
		PlayerConfiguration login = data.getOwnConfiguration();
		login.setEmail("anna@example.org");
		login.setPasswordHash("5f4dcc3b");
		login.setColor(4);
		// The first update stores e-mail, password hash and colour 4.
		data.update(login);

		PlayerConfiguration nameAndPhone = new PlayerConfiguration();
		nameAndPhone.setName("Anna");
		nameAndPhone.setPhone("0301234");
		// This configuration carries only name and phone; the checks below show that update merges
		// it and keeps the e-mail, hash and colour stored before.
		data.update(nameAndPhone);

		PlayerConfiguration own = data.getOwnConfiguration();
		assertEquals("anna@example.org", own.getEmail());
		assertEquals("Anna", own.getName());
		assertEquals("0301234", own.getPhone());
		assertEquals(4, own.getColor());
		assertTrue(own.isEmailAndPasswordSet());

		// removeLoginData clears the e-mail but, as checked next, leaves the name in place.
		data.removeLoginData();
		own = data.getOwnConfiguration();
		assertNull(own.getEmail());
		assertEquals("Anna", own.getName());
	}

	@Test
	public void playerListIsNullUntilSavedAndHandedOutFresh() {
		assertNull(data.getPlayerList());
		ArrayList<PlayerConfiguration> players = new ArrayList<PlayerConfiguration>();
		players.add(new PlayerConfiguration("Bert", "bert@example.org", 2, false, false));
		data.persist(players);

		// Adding to the returned list must not reach the stored one: the next two calls still see
		// a single entry.
		data.getPlayerList().add(0, data.getOwnConfiguration());
		assertEquals(1, data.getPlayerList().size());
		assertEquals("Bert", data.getPlayerList().get(0).getName());
	}

	@Test
	public void redirectedServerSurvivesLaterResourceChange() {
		Context context = MrXApplication.getInstance();
		String server = "http://127.0.0.1:8080" + context.getString(R.string.server_path);
		ServerSettings defaults = data.getServerSettings();
		// The default communication URL is the local server plus the server_path string plus a
		// query with a %@ placeholder; the resource URL appends server_static_path instead.
		assertEquals(server + "?d=%@", defaults.getCommunicationServer());
		assertEquals(server + context.getString(R.string.server_static_path), defaults.getResourceServer());

		Action redirect = new Action("rd");
		redirect.setIdentifier("http://127.0.0.1:9/other?d=%@");
		redirect.getParameters().put("p", "1");
		// The redirect's identifier is expected to become the new communication server.
		new RedirectActionObserver().parsedAction(redirect);

		Action init = new Action("I");
		init.getParameters().put("rs", "http://127.0.0.1:9/res");
		// An init action with rs sets the resource server; the checks show it does not undo the
		// redirect and that the map server keeps its default.
		new ResourcePathChangedObserver().parsedAction(init);

		ServerSettings settings = data.getServerSettings();
		assertEquals("http://127.0.0.1:9/other?d=%@", settings.getCommunicationServer());
		assertEquals("http://127.0.0.1:9/res", settings.getResourceServer());
		assertEquals(defaults.getMapServer(), settings.getMapServer());
	}

	@Test
	public void redirectWhileTheOldServerIsDownMovesToTheNewOne() throws Exception {
		// The old server records into a list nobody reads; only the new server's list is checked.
		HttpServer old = server(new ArrayList<String>());
		// CopyOnWriteArrayList because the server's handler thread adds entries while the test
		// thread reads them.
		List<String> received = new CopyOnWriteArrayList<String>();
		HttpServer next = server(received);
		try {
			ServerSettings settings = new ServerSettings();
			settings.setCommunicationServer(url(old));
			data.persistServerSettings(settings);
			ServerCommunicator.getInstance();
			// Once the old server is stopped, only the new one can answer.
			old.stop(0);

			Action redirect = new Action("rd");
			redirect.setIdentifier(url(next));
			new RedirectActionObserver().parsedAction(redirect);
			// Exactly one request must reach the new server, and it must contain an action of type
			// rst; the list is the failure message.
			assertTrue(received.toString(), received.size() == 1 && received.get(0).contains("t=\"rst\""));
		} finally {
			// This runs even when the assertion fails, so the communicator and the new server are
			// torn down in every case.
			ServerCommunicator.destroyCommunicator();
			next.stop(0);
		}
	}

	@Test
	public void mapCacheClearDeletesTheRendererTileFolder() throws Exception {
		File cache = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "MRXRENDER");
		// The folder is created with one tile file in it, so the test shows that a non-empty
		// folder is removed.
		assertTrue(cache.mkdirs() && new File(cache, "0.png").createNewFile());
		Action init = new Action("I");
		// An init action with mr set to 1 is what triggers the removal checked below.
		init.getParameters().put("mr", "1");
		new ResourcePathChangedObserver().parsedAction(init);
		assertFalse(cache.exists());
	}

	private static HttpServer server(List<String> received) throws Exception {
		// Port 0 lets the system choose a free port; url reads the actual port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The whole request body is stored as UTF-8 text before the reply is written.
			received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "<sygo s=\"0\"/>".getBytes("UTF-8");
			// The length is the reply's byte count, which sendResponseHeaders needs before the
			// body is written.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		// The trailing slash matches the single context registered at the root path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
