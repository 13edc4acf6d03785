/*
 * Runs the xmosupdate main class in a separate JVM and checks its command-line handling;
 * GetBspTest reuses run and Result for its own cases. Help flags and an empty argument list must
 * print the usage text and exit with 0, while an unknown option or command must exit with 1 and
 * print an error on stderr.
 */
package com.velvenex.xmosupdate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class XmosUpdateTest
{
	/**
	 * Exit code, stdout and stderr of one finished child run.
	 */
	record Result(int code, String out, String err)
	{
	}

	/** Starts the tool in a child JVM, as a user does, with XDE_ONLINE_URL and XCC_TARGET_PATH only from env. */
	static Result run(Map<String, String> env, String... args) throws Exception
	{
		// The classpath is target/classes, so the project must be compiled first; the trust store
		// is the server's keystore, which lets the child accept the local server's self-signed
		// certificate.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=stubs/server.p12", "-Djavax.net.ssl.trustStorePassword=changeit",
				"-cp", "target/classes", XmosUpdate.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		// Inherited values are removed before the map is applied, so a variable the test leaves
		// out is unset in the child.
		builder.environment().remove("XDE_ONLINE_URL");
		builder.environment().remove("XCC_TARGET_PATH");
		builder.environment().putAll(env);
		Process process = builder.start();
		// Both streams are read to the end before waitFor, whose result is the child's exit code.
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes());
		return new Result(process.waitFor(), out, err);
	}

	@Test
	void usage() throws Exception
	{
		// The empty array runs the tool with no arguments at all.
		for (String[] args : new String[][] { { "--help" }, { "-help" }, {} })
		{
			Result result = run(Map.of(), args);
			assertEquals(0, result.code());
			assertTrue(result.out().startsWith("Usage: xmosupdate [options] command [arguments]"), result.out());
			assertTrue(result.out().contains("getbsp name"));
		}
		Result option = run(Map.of(), "-x", "getbsp");
		assertEquals(1, option.code());
		assertEquals("xmosupdate: error: Unrecognized option: -x", option.err().strip());
		Result command = run(Map.of(), "frobnicate");
		assertEquals(1, command.code());
		assertEquals("xmosupdate: error: Unrecognized command: frobnicate", command.err().strip());
	}
}
