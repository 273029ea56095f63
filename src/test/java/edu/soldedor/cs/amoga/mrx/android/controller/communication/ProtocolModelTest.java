/*
 * Each test feeds a hand-written protocol document through a real ActionParser and checks what the
 * model classes make of the parsed actions. One test goes the other way: it compiles actions into
 * a request and decrypts it as the server would. parse collects every action the parser reports,
 * in order. unwrap and decrypt play the server's side with an RSA private key from the test
 * resources and with AES, and secured pulls an encrypted element's text out of a request.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.SecureDataAction;
import edu.soldedor.cs.amoga.mrx.android.model.actions.UpdateAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.CommandItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.PlayerEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.PathOverlayEntity;

import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/**
 * Server replies and requests through ActionParser / ActionQueueCompiler into
 * the model classes and the encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolModelTest {

	/**
	 * JUnit makes a new test instance for each method, so each test starts with its own empty
	 * queue; every parse call in that test shares it.
	 */
	private final ActionQueue queue = new ActionQueue();

	private List<Action> parse(String xml) throws Exception {
		// Final so the anonymous observer can add to it.
		final List<Action> parsed = new ArrayList<Action>();
		ActionParser parser = new ActionParser(queue);
		parser.addObserver(new ActionParserObserver() {
			public void actionProcessingStarted() {
			}

			public void parsedAction(Action action) {
				parsed.add(action);
			}

			public void actionProcessingDone() {
			}
		});
		// The tests read the list straight after parse returns, in the order the actions appear in
		// the document.
		parser.parse(new InputSource(new StringReader(xml)));
		return parsed;
	}

	@Test
	public void userReplyUpdatesPlayerAndKeepsAbsentFields() throws Exception {
		PlayerEntity player = new PlayerEntity("p1");
		// The first update sets name, phone, e-mail, colour 3 and x=1, which the later check reads
		// as Mr X. It carries no distance or position, so distance stays -1 and location null.
		player.update(parse("<sygo s=\"0\"><a t=\"u\" n=\"1\" id=\"p1\"><n>Anna</n><p>0301234</p>"
				+ "<M>anna@example.org</M><c>3</c><x>1</x></a></sygo>").get(0).getParameters());
		assertEquals(-1, player.getDistance());
		assertNull(player.getLocation());

		// The second update carries distance, position, accuracy and info but no name; the checks
		// after it show the earlier fields survive.
		player.update(parse("<sygo s=\"0\"><a t=\"u\" n=\"2\" id=\"p1\"><d>42</d><lt>52.5</lt><lg>13.25</lg>"
				+ "<a>8.0</a><i>hiding</i></a></sygo>").get(0).getParameters());
		assertEquals("Anna", player.getName());
		assertEquals("0301234", player.getPhone());
		assertEquals("anna@example.org", player.getEmail());
		assertEquals(3, player.getColor());
		assertTrue(player.isMrX());
		assertFalse(player.isMe());
		assertEquals(42, player.getDistance());
		assertEquals("hiding", player.getInfo());
		assertEquals(52.5, player.getLocation().getLatitude(), 0);
		assertEquals(13.25, player.getLocation().getLongitude(), 0);
		assertEquals(8.0f, player.getLocation().getAccuracy(), 0);

		// a later position alone moves the player and keeps the accuracy
		player.update(parse("<sygo s=\"0\"><a t=\"u\" n=\"3\" id=\"p1\"><lt>52.6</lt></a></sygo>").get(0)
				.getParameters());
		// Only the latitude changed; the longitude also stays from the previous location.
		assertEquals(52.6, player.getLocation().getLatitude(), 0);
		assertEquals(13.25, player.getLocation().getLongitude(), 0);
		assertEquals(8.0f, player.getLocation().getAccuracy(), 0);
	}

	@Test
	public void securedParameterComesBackInClearAndKeyUnwrapsWithServerKey() throws Exception {
		SecureDataAction secure = new SecureDataAction();
		// Numbered 1 and 2 so the key action comes ahead of the update in the compiled request.
		secure.setSequenceNumber(1);
		UpdateAction update = new UpdateAction("Anna", "0301234", "de");
		update.setSequenceNumber(2);
		// The name must not appear in clear anywhere in the request.
		String xml = ActionQueueCompiler.xmlRepresentation(Arrays.<Action> asList(secure, update), 0);
		assertFalse(xml.contains("Anna"));

		// the server's side: unwrap k, decrypt n
		byte[] aesKey = unwrap(secure.getParameters().get("k"));
		// A 16-byte key means AES-128.
		assertEquals(16, aesKey.length);
		assertEquals("Anna", decrypt(aesKey, secured(xml, "n")));

		// the app's side: the same request parsed back gives the values in clear
		List<Action> parsed = parse(xml);
		assertEquals("Anna", parsed.get(1).getParameters().get("n"));
		assertEquals("0301234", parsed.get(1).getParameters().get("p"));
		assertEquals("de", parsed.get(1).getParameters().get("l"));

		// a reset sends a new key, which encrypts from then on
		SecureDataAction afterReset = new SecureDataAction();
		byte[] newKey = unwrap(afterReset.getParameters().get("k"));
		assertFalse(Arrays.equals(aesKey, newKey));
		// The update is compiled without any key action, yet its n decrypts with newKey, so the
		// newest key is the one in use.
		String xml2 = ActionQueueCompiler.xmlRepresentation(Arrays.<Action> asList(update), 0);
		assertEquals("Anna", decrypt(newKey, secured(xml2, "n")));
	}

	@Test
	public void shopItemAskingForLocationSendsThePickedOne() throws Exception {
		// Item 7 asks for a location with ? as lt and lg; item 8 has neither.
		List<Action> parsed = parse("<sygo s=\"0\"><a t=\"si\" n=\"1\" id=\"7\"><n>Drone</n><d>Look around</d>"
				+ "<c>30</c><q>2</q><t>drone</t><lt>?</lt><lg>?</lg></a>"
				+ "<a t=\"si\" n=\"2\" id=\"8\"><n>Cloak</n><c>10</c></a></sygo>");
		ShopItemEntity drone = new ShopItemEntity("7");
		// update returns true for the action with the item's own id 7, and false for item 8's,
		// which leaves name and price untouched.
		assertTrue(drone.update(parsed.get(0)));
		assertFalse(drone.update(parsed.get(1)));
		assertEquals("Drone", drone.getName());
		assertEquals(30, drone.getPrice());
		assertEquals(2, drone.getCount());
		assertTrue(drone.isPickLocation());
		// The picked location fills the use action's lt and lg as decimal strings.
		drone.setLocation(new SyGoLocation(52.5, 13.25));
		Action use = drone.getUseAction();
		assertEquals("si", use.getType());
		assertEquals("7", use.getIdentifier());
		assertEquals("u", use.getParameters().get("a"));
		assertEquals("52.5", use.getParameters().get("lt"));
		assertEquals("13.25", use.getParameters().get("lg"));

		ShopItemEntity cloak = new ShopItemEntity("8");
		cloak.update(parsed.get(1));
		assertFalse(cloak.isPickLocation());
		// Without the ? placeholders no location is asked for and none is sent.
		assertNull(cloak.getUseAction().getParameters().get("lt"));
	}

	@Test
	public void pathModifiedToMorePointsKeepsThoseLeftOut() throws Exception {
		// The first action defines a line with two points; the second raises the count to three
		// and supplies only point 3.
		List<Action> parsed = parse("<sygo s=\"0\"><a t=\"o\" id=\"track\" n=\"1\"><t>l</t><lt>50.73</lt><lg>7.1</lg>"
				+ "<lN>2</lN><lt1>50.73</lt1><lg1>7.1</lg1><lt2>50.73</lt2><lg2>7.1015</lg2><lw>4</lw></a>"
				+ "<a t=\"o\" id=\"track\" n=\"2\"><lN>3</lN><lt3>50.7306</lt3><lg3>7.1015</lg3></a></sygo>");
		PathOverlayEntity path = new PathOverlayEntity("track", parsed.get(0).getParameters());
		assertTrue(path.update(parsed.get(0)));
		assertTrue(path.update(parsed.get(1)));

		// Points 1 and 2 from the first action survive alongside point 3.
		assertEquals(3, path.getNumberOfLineSegments());
		assertEquals(3, path.getSegments().size());
		// Coordinates are held in millionths of a degree: 7.1015 becomes 7101500, and 50.7306
		// becomes 50730600.
		assertEquals(7101500, path.getSegments().get(1).getLongitudeE6());
		assertEquals(50730600, path.getSegments().get(2).getLatitudeE6());
	}

	@Test
	public void usingACommandLeavesItAsTheServerSetIt() throws Exception {
		CommandItemEntity help = new CommandItemEntity("help");
		// The server's c action only sets the name of the help command.
		help.update(parse("<sygo s=\"0\"><a t=\"c\" n=\"1\" id=\"help\"><n>Help</n></a></sygo>").get(0));

		// getUseAction returns an action with a set to p, while the item's own action stays null
		// afterwards.
		assertEquals("p", help.getUseAction().getParameters().get("a"));
		// a later change of its name is no request to perform it
		assertNull(help.getAction());
	}

	private static String secured(String xml, String key) {
		// Matches an element whose s attribute is 1 and captures its text, which decrypt treats as
		// Base64.
		Matcher m = Pattern.compile("<" + key + " s=\"1\">([^<]*)</" + key + ">").matcher(xml);
		// The whole request is the failure message when the element is missing.
		assertTrue(xml, m.find());
		return m.group(1);
	}

	private static byte[] unwrap(String wrapped) throws Exception {
		// assertNotNull fails early if the key resource is absent.
		InputStream in = ProtocolModelTest.class.getResourceAsStream("/server_private_key");
		assertNotNull(in);
		// The \A delimiter makes the Scanner return the whole stream as one token, which is then
		// Base64-decoded into a PKCS#8 key.
		String pem = new Scanner(in, "US-ASCII").useDelimiter("\\A").next().trim();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT))));
		// k is read as RSA with PKCS#1 padding, Base64-encoded without line breaks.
		return rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP));
	}

	private static String decrypt(byte[] key, String value) throws Exception {
		// The round trip holds only if the app encrypts with this same mode and padding.
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The decrypted bytes are read as UTF-8.
		return new String(aes.doFinal(Base64.decode(value, Base64.NO_WRAP)), "UTF-8");
	}
}
