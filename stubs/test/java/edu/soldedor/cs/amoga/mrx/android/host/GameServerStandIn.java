package edu.soldedor.cs.amoga.mrx.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Mr. X game server (test scope). A plain stand-in, not a game engine: an HTTP server
 * on 127.0.0.1 speaking the app's XML protocol (ServerCommunicator, ActionQueueCompiler, ActionParser).
 * It acknowledges the client's sequence numbers, numbers its own actions, unwraps the session key of the
 * "sec" action with the private key (resource /server_private_key) and decrypts secured parameters, prints
 * every action it receives, and answers only with the state changes the app waits for, built from what
 * the app sent. Actions fed in with {@link #feed(String)} are sent on the next poll. A GET asks for a
 * resource file of the game, served from the resource folder /server_files.
 */
public class GameServerStandIn implements HttpHandler
{
	/** id of the app's own player in the "u" actions; the other players of a game are p1, p2, ... */
	private static final String OWN_ID = "p0";

	private final HttpServer server;
	private final PrivateKey privateKey;
	/** owner document of the queued actions */
	private final Document factory;
	private final Transformer transformer;
	/** actions to send on the next poll, without their sequence number */
	private final List<Element> outbox = new ArrayList<Element>();
	/** the own player as the app described it (e-mail, name, phone, ...) */
	private Map<String, String> player = new LinkedHashMap<String, String>();
	private SecretKeySpec sessionKey;
	private long lastClientNumber = 0;
	private long nextNumber = 1;

	public GameServerStandIn() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this);
		InputStream in = GameServerStandIn.class.getResourceAsStream("/server_private_key");
		String key = new String(in.readAllBytes(), "US-ASCII").trim();
		in.close();
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
		factory = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	/**
	 * Starts serving every path.
	 * @return the base URL, http://127.0.0.1:PORT
	 */
	public String start()
	{
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * Queues actions for the next poll.
	 * @param xml one or more raw actions, e.g. <code>&lt;a t="m" id="1"&gt;&lt;m&gt;Hi&lt;/m&gt;&lt;/a&gt;</code>;
	 * 			their sequence number n is set when they are sent
	 */
	public synchronized void feed(String xml) throws Exception
	{
		Element fed = parse(new ByteArrayInputStream(("<x>" + xml + "</x>").getBytes("UTF-8")));
		for (Element action : children(fed))
		{
			outbox.add((Element) factory.importNode(action, true));
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			if (exchange.getRequestMethod().equals("GET"))
			{
				sendFile(exchange, exchange.getRequestURI().getPath().substring(1));
				return;
			}
			List<Element> actions = children(parse(exchange.getRequestBody()));
			// the session key first: it may come after the parameters it secures
			for (Element action : actions)
			{
				if (action.getAttribute("t").equals("sec"))
				{
					Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					rsa.init(Cipher.DECRYPT_MODE, privateKey);
					sessionKey = new SecretKeySpec(rsa.doFinal(Base64.getMimeDecoder().decode(
							parameters(action).get("k"))), "AES");
				}
			}
			for (Element action : actions)
			{
				String type = action.getAttribute("t");
				String id = action.getAttribute("id");
				Map<String, String> params = parameters(action);
				long n = Long.parseLong(action.getAttribute("n"));
				// the client's numbers start over at 1 with a reset (rst)
				lastClientNumber = type.equals("rst") ? n : Math.max(lastClientNumber, n);
				System.out.println("GameServerStandIn received: " + type + (id.isEmpty() ? "" : " id=" + id)
						+ " n=" + n + " " + params);
				answer(type, id, params);
			}
			StringBuilder reply = new StringBuilder("<sygo s=\"" + lastClientNumber + "\">");
			for (Element action : outbox)
			{
				action.setAttribute("n", String.valueOf(nextNumber++));
				StringWriter out = new StringWriter();
				transformer.transform(new DOMSource(action), new StreamResult(out));
				reply.append(out);
			}
			outbox.clear();
			reply.append("</sygo>");
			byte[] body = reply.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * Answers a request for a resource file of the game (icons, sounds) with the bytes of the file of
	 * that name in the resource folder /server_files, 404 when there is none.
	 */
	private static void sendFile(HttpExchange exchange, String name) throws IOException
	{
		InputStream in = name.contains("/") ? null : GameServerStandIn.class.getResourceAsStream("/server_files/" + name);
		System.out.println("GameServerStandIn file: " + name + (in == null ? " (404)" : ""));
		if (in == null)
		{
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		byte[] body = in.readAllBytes();
		in.close();
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/**
	 * Queues the state changes the app waits for after the given action.
	 */
	private void answer(String type, String id, Map<String, String> params)
	{
		if (type.equals("h"))
		{
			String email = params.getOrDefault("u", "");
			player = new LinkedHashMap<String, String>();
			player.put("M", email);
			Map<String, String> me = own();
			if (params.get("p") == null && !email.startsWith("!"))
			{
				// a registration (no password hash, no session e-mail): hand out a password hash
				me.put("pwd", Integer.toHexString(email.hashCode()));
			}
			// the player before the I: MrXService leaves the login decision on "I s" and would take a
			// later player (EVENT_RECEIVED_CHANGED_USER_DATA) as the answer to its user data request
			queue("u", OWN_ID, me);
			Map<String, String> init = new LinkedHashMap<String, String>();
			init.put("td", String.valueOf(System.currentTimeMillis() / 1000));
			queue("I", "s", init);
		}
		else if (type.equals("u") && (params.containsKey("n") || params.containsKey("p") || id.equals("?")))
		{
			// name and phone, or the user data request (id "?") after a log-in
			// a location "u" may be merged into it by the app's queue: only name and phone are kept
			put(player, "n", params.get("n"));
			put(player, "p", params.get("p"));
			queue("u", OWN_ID, own());
		}
		else if (type.equals("sg"))
		{
			queue("I", "m", new LinkedHashMap<String, String>());
			Map<String, String> game = new LinkedHashMap<String, String>();
			// the app sends the game duration in minutes and reads the game times in seconds
			String seconds = params.get("D") == null ? null : String.valueOf(Integer.parseInt(params.get("D")) * 60);
			put(game, "ft", seconds);
			put(game, "t", seconds);
			put(game, "ftx", params.get("S"));
			put(game, "tx", params.get("S"));
			put(game, "lt", params.get("lt"));
			put(game, "lg", params.get("lg"));
			queue("g", null, game);
			// player 0 is the app's own player
			int count = Integer.parseInt(params.getOrDefault("N", "0"));
			for (int i = 0; i < count; i++)
			{
				Map<String, String> u = new LinkedHashMap<String, String>();
				put(u, "M", params.get("M" + i));
				put(u, "c", params.get("c" + i));
				put(u, "x", params.get("x" + i));
				if (i == 0)
				{
					u.putAll(own());
				}
				queue("u", i == 0 ? OWN_ID : "p" + i, u);
			}
		}
	}

	private Map<String, String> own()
	{
		Map<String, String> me = new LinkedHashMap<String, String>(player);
		me.put("y", "1");
		return me;
	}

	private void queue(String type, String id, Map<String, String> params)
	{
		Element action = factory.createElement("a");
		action.setAttribute("t", type);
		if (id != null)
		{
			action.setAttribute("id", id);
		}
		for (Map.Entry<String, String> param : params.entrySet())
		{
			Element element = factory.createElement(param.getKey());
			element.setTextContent(param.getValue());
			action.appendChild(element);
		}
		outbox.add(action);
	}

	private static void put(Map<String, String> map, String key, String value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}

	/**
	 * @return the parameters of an action, secured ones (s="1") decrypted with the session key
	 */
	private Map<String, String> parameters(Element action) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (Element param : children(action))
		{
			String value = param.getTextContent().trim();
			if (param.getAttribute("s").equals("1"))
			{
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, sessionKey);
				value = new String(aes.doFinal(Base64.getMimeDecoder().decode(value)), "UTF-8");
			}
			params.put(param.getTagName(), value);
		}
		return params;
	}

	private static Element parse(InputStream in) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	/** the child elements only: an action may have a parameter named "a" */
	private static List<Element> children(Element parent)
	{
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				elements.add((Element) nodes.item(i));
			}
		}
		return elements;
	}
}
