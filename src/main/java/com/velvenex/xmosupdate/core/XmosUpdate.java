/*
 * Downloads a board support package as a zip over HTTPS and unpacks it into the first directory
 * listed in XCC_TARGET_PATH. main reads leading options, copies proxy environment variables into
 * JVM properties, then hands the remaining arguments to getBSP. getBSP makes three requests in
 * order: a lookup that checks the board exists, a key request, and the zip download whose URL
 * carries that key. The xcc version is cached in a static field, so both the lookup and the
 * download send the same value. Network and extraction errors print a message and exit with status
 * 1.
 */
package com.velvenex.xmosupdate.core;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

public class XmosUpdate {
	
	/**
	 * Cached result of getToolsVersion; null until its first call.
	 */
	private static String toolsVersion = null;
	
	/**
	 * Ends the JVM, so the null returned by openUrl's failure paths never reaches getBSP.
	 */
	static void doErrorAndExit(String message)
	{
		System.err.println("xmosupdate: error: " + message);
		System.exit(1);
	}
	
	static void showUsage()
	{
		System.out.println("Usage: xmosupdate [options] command [arguments]");
		System.out.println("Commands: ");
		System.out.println("   getbsp name            Retrieve a board support package from xmos.com");
		System.out.println("");
		System.out.println("Options:");
		System.out.println("   --help                 Display this information");
	}	
	
	private static final String XDE_DEFAULT_URL = "https://www.velvenex.com";
	private static final int REQUEST_TIMEOUT = 5000;
	static String getXMOSUrl()
	{
		// XDE_ONLINE_URL replaces the default base as-is, and getBSP appends paths such as
		// "/api/get_board_support_xml" to it.
		String s = System.getenv("XDE_ONLINE_URL");
		if(s == null)
			s = XDE_DEFAULT_URL;
		return s;
	}
	
	static InputStream openUrl(String urlString)
	{
		InputStream urlStream = null;
		HttpsURLConnection connection;
		URL url;
		try {
			url = new URL(urlString);
			connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			// This setter is static, so it changes redirect handling for every HttpURLConnection
			// in the JVM, not just this one.
			HttpsURLConnection.setFollowRedirects(true);
			connection.setConnectTimeout(REQUEST_TIMEOUT);

			connection.connect();
			urlStream = connection.getInputStream();
		} catch (MalformedURLException e) {
			doErrorAndExit("Malformed url: " + urlString);
		} catch (IOException e) {
			doErrorAndExit("Cannot open url: " + urlString);
		} 
		return urlStream;
	}
	
	static String getTargetDir()
	{
		// XCC_TARGET_PATH is a path list; only its first element is used, e.g. "/opt/t1:/opt/t2"
		// gives "/opt/t1".
		String target_dir = System.getenv("XCC_TARGET_PATH");
		if(target_dir == null)
			doErrorAndExit("Cannot find target dir to install to");

		String osname = System.getProperty("os.name");

		String[] targetPaths;
		// Windows path lists use ';' because drive letters such as "C:" contain colons.
		if (osname.contains("Win") || osname.contains("win"))
		{
			targetPaths = target_dir.split(";"); 
		}
		else
		{
			targetPaths = target_dir.split(":");
		}

		return targetPaths[0];
	}
	
	static String getToolsVersion()
	{
		// xcc runs at most once; the default stays "development" when output is empty, mentions
		// "unreleased", or the process cannot start.
		if (toolsVersion == null)
		{
			toolsVersion = "development";
			String [] command = {"xcc", "--version"};

			Runtime runtime = Runtime.getRuntime();
			try {
				Process proc = runtime.exec(command);
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String version = stdInput.readLine();

				// A first line of "14.2.0 (build 1)" yields "14.2.0".
				if (!((version == null) || version.matches(".*unreleased.*")))
				{
					// The version number is the first word of the output
					String[] subStrings = version.split(" ");
					toolsVersion = subStrings[0];
				}
			} catch (IOException e) {
				toolsVersion = "development";
			}
		}
		return toolsVersion;
	}
	
	static void getBSP(String[] args)
	{
		if(args.length < 1)
		{
			System.out.println("xmosupdate: error: no board name supplied");
			System.exit(1);
		}
		String board_name = args[0];
		System.out.println("Checking xmos.com for board support package: " + board_name);
		String xmos_url = getXMOSUrl();
		String url = xmos_url + "/api/get_board_support_xml";
		url += "?name=" + board_name;
		url += "&xde_version=" + getToolsVersion();
		url += "&tool=xmosupdate";
		
		InputStream urlStream = openUrl(url);
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// response as one token.
		Scanner scanner = new Scanner(urlStream).useDelimiter("\\A");
		String text = scanner.next();
		scanner.close();
		// The board counts as found when its name appears anywhere in the response text.
		if(!text.contains(board_name))
		{
			doErrorAndExit("Cannot find board.");
		}

		urlStream = openUrl(xmos_url + "/feed/generate_key");
		scanner = new Scanner(urlStream).useDelimiter("\\A");
		String feed_key = scanner.next();
		scanner.close();
		// Keeps only digits, word characters and hyphens, which drops trailing newlines before the
		// key goes into the query string.
		feed_key = feed_key.replaceAll("[^\\d\\w-]", "");
		
		url = xmos_url + "/api/get_board_support_file";
		url += "?name=" + board_name;
		url += "&feed_key=" + feed_key;
		url += "&xde_version=" + getToolsVersion();
		url += "&tool=xmosupdate";

		urlStream = openUrl(url);
		
		ZipInputStream zis = null;
		File targetDir = new File(getTargetDir());
		try {
			ZipEntry entry;
			zis = new ZipInputStream(urlStream);
			// The target directory is created before extraction so entries with no directory
			// record still have a parent.
			targetDir.mkdirs();
			while((entry = zis.getNextEntry()) != null)
			{
				if (entry.isDirectory())
				{
					new File(targetDir, entry.getName()).mkdirs();
				}
				else
				{
					int BUFFER = 2048;
					byte data[] = new byte[BUFFER];
					
					File currentFile = new File(targetDir, entry.getName());
					// Skip entries that would be written outside the target directory
					if (!currentFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator))
						continue;
					if(!currentFile.getParentFile().exists())
						currentFile.getParentFile().mkdirs();
					
					FileOutputStream fos = new FileOutputStream(currentFile);
					BufferedOutputStream dest =  new BufferedOutputStream(fos, BUFFER);

					int count;

					// On a ZipInputStream, read returns -1 at the end of the current entry, so
					// each output file gets only that entry's bytes.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
			zis.close();
			System.out.println("Installed BSP for target " + board_name);
		} catch (FileNotFoundException e) {
			doErrorAndExit("Cannot extract BSP file.");
		} catch(IOException e) {
			doErrorAndExit("Cannot extract BSP file.");
		}
	}
	
	private static void setProxyProperty(String envVar, String property) {
		String value = System.getenv(envVar);
		if(value != null)
			System.setProperty(property, value);
	}

	private static void handleProxySettings()
	{
		// Set java proxy properties based on environment variables.
		setProxyProperty("HTTP_PROXY_HOST","http.proxyHost");
		setProxyProperty("HTTP_PROXY_PORT","http.proxyPort");
		setProxyProperty("HTTPS_PROXY_HOST","https.proxyHost");
		setProxyProperty("HTTPS_PROXY_PORT","https.proxyPort"); 				
	}
	
	public static void main(String[] args)
	{
		int arg_index = 0;
		// Options must come before the command; scanning stops at the first argument without a
		// leading dash, and an unknown option exits.
		while(arg_index < args.length && args[arg_index].startsWith("-"))
		{
			if (args[arg_index].equals("-help") || args[arg_index].equals("--help")) 
			{
				showUsage();
				System.exit(0);
			}
			else
			{
				doErrorAndExit("Unrecognized option: " + args[arg_index]);
			}
			arg_index++;
		}
		
		// Options with no command after them print usage and exit with status 0.
		if(arg_index >= args.length)
		{
			showUsage();
			System.exit(0);
		}
		
		String command = args[arg_index];
		// Everything after the command word is passed on, e.g. "getbsp boardA" gives command_args
		// ["boardA"].
		String[] command_args = new String[args.length - arg_index - 1];		
		for(int j = 0; j < args.length - arg_index - 1; j++)
			command_args[j] = args[j + arg_index + 1];		

		// Proxy properties are set here so they are in place before getBSP opens its first
		// connection.
		handleProxySettings();

		if (command.equals("getbsp"))
			getBSP(command_args);
		else
		{
			doErrorAndExit("Unrecognized command: " + command);
			System.exit(1);
		}
		
		// Reached only after getBSP returns, which means the install succeeded.
		System.exit(0);
	}	
}
