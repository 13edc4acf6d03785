// Stand-in for the online board-support service that getbsp talks to; not the real service.
// Start from the project's root: java stubs/BspServer.java PORT BOARDS_FOLDER
// Each folder directly in BOARDS_FOLDER is a board, served as a zip built on the fly.

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves board folders over HTTPS on localhost, creating a self-signed PKCS12 keystore with
 * keytool when none exists yet. The XML endpoint names a board only when a matching folder exists.
 * The key endpoint issues random UUID keys and holds them only in memory. The file endpoint
 * answers 403 for an unknown feed_key and 404 for an unknown board. Otherwise it streams the board
 * folder as a zip whose entries are sorted and use slash separators.
 */
public class BspServer
{
	static final String KEYSTORE = "stubs/server.p12";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final Set<String> keys = ConcurrentHashMap.newKeySet();
	static File boards;

	public static void main(String[] args) throws Exception
	{
		boards = new File(args[1]);
		if (!new File(KEYSTORE).exists())
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", "changeit").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE))
		{
			store.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/get_board_support_xml", BspServer::boardXml);
		server.createContext("/feed/generate_key", BspServer::generateKey);
		server.createContext("/api/get_board_support_file", BspServer::boardFile);
		server.start();
		System.out.println("Serving boards from " + boards + " on https://localhost:" + args[0]);
	}

	static Map<String, String> query(HttpExchange exchange)
	{
		String raw = exchange.getRequestURI().getRawQuery();
		System.out.println(exchange.getRequestURI().getPath() + (raw == null ? "" : "?" + raw));
		Map<String, String> params = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		return params;
	}

	static File board(String name)
	{
		String[] names = boards.list();
		File dir = new File(boards, String.valueOf(name));
		return names != null && Arrays.asList(names).contains(name) && dir.isDirectory() ? dir : null;
	}

	static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static void boardXml(HttpExchange exchange) throws IOException
	{
		String name = query(exchange).get("name");
		String xml = board(name) != null ? "<board name=\"" + name + "\"/>" : "<boards/>";
		send(exchange, 200, ("<?xml version=\"1.0\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8));
	}

	static void generateKey(HttpExchange exchange) throws IOException
	{
		query(exchange);
		String key = UUID.randomUUID().toString();
		keys.add(key);
		send(exchange, 200, key.getBytes(StandardCharsets.UTF_8));
	}

	static void boardFile(HttpExchange exchange) throws IOException
	{
		Map<String, String> params = query(exchange);
		File dir = board(params.get("name"));
		if (!keys.contains(params.get("feed_key")))
			send(exchange, 403, new byte[0]);
		else if (dir == null)
			send(exchange, 404, new byte[0]);
		else
		{
			exchange.sendResponseHeaders(200, 0);
			Path root = dir.toPath();
			try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody()); Stream<Path> paths = Files.walk(root))
			{
				for (Path path : (Iterable<Path>) paths.filter(p -> !p.equals(root)).sorted()::iterator)
				{
					String entry = root.relativize(path).toString().replace(File.separatorChar, '/');
					boolean folder = Files.isDirectory(path);
					zip.putNextEntry(new ZipEntry(folder ? entry + "/" : entry));
					if (!folder)
						Files.copy(path, zip);
					zip.closeEntry();
				}
			}
		}
	}
}
