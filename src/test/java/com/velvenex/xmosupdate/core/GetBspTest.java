/*
 * Tests the getbsp command end to end against a local HTTPS board server that is started once, as
 * a child JVM running stubs/BspServer.java, before any test runs. Each test launches the tool
 * through XmosUpdateTest.run, passing the server URL and the install target only through
 * environment variables. A successful install is checked by comparing the file tree served for
 * EXAMPLE-BOARD with the tree written to disk. The shared server is killed after all tests finish.
 */
package com.velvenex.xmosupdate.core;

import static com.velvenex.xmosupdate.core.XmosUpdateTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GetBspTest
{
	/**
	 * A relative path, so the tests must run from the project root, where the server also looks
	 * for stubs/boards.
	 */
	static final Path BOARD = Path.of("stubs/boards/EXAMPLE-BOARD");
	static Process server;
	static String url;

	@BeforeAll
	static void startServer() throws Exception
	{
		int port;
		// Binding port 0 makes the OS pick a free port, and closing the socket releases it so the
		// child server can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BspServer.java", "" + port, "stubs/boards")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		url = "https://localhost:" + port;
		// Polls every 200 ms until a connection succeeds; it rethrows the last connect error after
		// 60 seconds or as soon as the child process has exited.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
		{
			try (Socket socket = new Socket("localhost", port))
			{
				return;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > end || !server.isAlive())
					throw e;
			}
		}
	}

	@AfterAll
	static void stopServer()
	{
		server.destroy();
	}

	/**
	 * Maps each path relative to root to "/" for a folder or to the file's text. The root itself
	 * is keyed "", so a root holding a/b.txt gives "" -> "/", "a" -> "/", "a/b.txt" -> its text.
	 * TreeMap equality ignores walk order.
	 */
	static Map<String, String> tree(Path root) throws IOException
	{
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> paths = Files.walk(root))
		{
			for (Path path : (Iterable<Path>) paths::iterator)
				files.put(root.relativize(path).toString(), Files.isDirectory(path) ? "/" : Files.readString(path));
		}
		return files;
	}

	@Test
	void installsBoardIntoFirstTargetFolder(@TempDir Path tmp) throws Exception
	{
		// The target path lists two folders; the tool must install into the first and must not
		// create the second.
		Path first = tmp.resolve("first"), second = tmp.resolve("second");
		XmosUpdateTest.Result result = run(Map.of("XDE_ONLINE_URL", url, "XCC_TARGET_PATH", first + File.pathSeparator + second),
				"getbsp", "EXAMPLE-BOARD");
		assertEquals(0, result.code(), result.err());
		assertTrue(result.out().contains("Installed BSP for target EXAMPLE-BOARD"), result.out());
		// Equal maps mean every folder and file arrived with identical text and nothing extra was
		// written.
		assertEquals(tree(BOARD), tree(first));
		assertFalse(Files.exists(second));
	}

	@Test
	void errorPaths(@TempDir Path tmp) throws Exception
	{
		XmosUpdateTest.Result noName = run(Map.of("XDE_ONLINE_URL", url, "XCC_TARGET_PATH", tmp.toString()), "getbsp");
		assertEquals(1, noName.code());
		// This error is checked on stdout, while the other two errors below are read from stderr.
		assertTrue(noName.out().contains("xmosupdate: error: no board name supplied"), noName.out());

		XmosUpdateTest.Result unknown = run(Map.of("XDE_ONLINE_URL", url, "XCC_TARGET_PATH", tmp.toString()), "getbsp", "NO-SUCH-BOARD");
		assertEquals(1, unknown.code());
		assertEquals("xmosupdate: error: Cannot find board.", unknown.err().strip());

		// No XCC_TARGET_PATH is given, and run strips any inherited value, so the tool has no
		// target folder.
		XmosUpdateTest.Result noTarget = run(Map.of("XDE_ONLINE_URL", url), "getbsp", "EXAMPLE-BOARD");
		assertEquals(1, noTarget.code());
		assertEquals("xmosupdate: error: Cannot find target dir to install to", noTarget.err().strip());
	}
}
