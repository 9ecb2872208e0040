/*
 * Builds the Server from etc/jetty.xml without starting it, so tests can fetch and change its
 * objects by id first. start() then runs the server and records its bound port, which get needs to
 * send raw HTTP over one socket. await polls a condition, for handler work that may finish after
 * the answer has been sent.
 */
package org.elroro.aws;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.mortbay.jetty.Server;
import org.mortbay.xml.XmlConfiguration;

/**
 * The server of etc/jetty.xml, read by Jetty's own XmlConfiguration as the
 * start reads it, with its connector on a free port of 127.0.0.1.
 *
 */
class JettyXml
{
	/**
	 * Kept after configure because its id map holds the objects created from the file.
	 */
	private final XmlConfiguration configuration;
	final Server server;
	/**
	 * Stays zero until start has run.
	 */
	private int port;

	/**
	 * Reads etc/jetty.xml without starting the server.
	 *
	 * @throws Exception if the file can't be read
	 */
	JettyXml() throws Exception
	{
		// Set before configure so that jetty.xml's connector reads port 0, which makes the system
		// pick a free port.
		System.setProperty("jetty.port", "0");
		configuration = new XmlConfiguration(new File("etc/jetty.xml").toURI().toURL());
		server = (Server) configuration.configure();
	}

	/**
	 * Returns the object that jetty.xml gives this id.
	 *
	 * @param id the id in jetty.xml
	 * @return the object
	 */
	Object get(String id) { return configuration.getIdMap().get(id); }

	/**
	 * Starts the server and reads back its port.
	 *
	 * @throws Exception if the server fails to start
	 */
	void start() throws Exception
	{
		server.start();
		// The real port is read back from the first connector, since the configured one was 0.
		port = server.getConnectors()[0].getLocalPort();
	}

	/**
	 * Sends GETs on one connection, so that Jetty handles them in turn, and
	 * reads all the answers.
	 *
	 * @param requests pairs of a path and its header lines, each line ending in CRLF
	 * @return the answers
	 * @throws IOException if the server can't be reached
	 */
	String get(String... requests) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < requests.length; i += 2)
		{
			// Paths and header strings alternate, so an odd-length array throws at requests[i +
			// 1].
			text.append("GET ").append(requests[i]).append(" HTTP/1.1\r\nHost: localhost\r\n").append(requests[i + 1]);
			// For get("/a", "", "/b", ""), /a ends with a blank line and /b ends with Connection:
			// close. The server then closes the socket, which lets readAllBytes return.
			text.append((i + 2 < requests.length)?"\r\n":"Connection: close\r\n\r\n");
		}
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			// ISO-8859-1 maps each char to one byte each way.
			socket.getOutputStream().write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		finally { socket.close(); }
	}

	/**
	 * Waits up to ten seconds for a condition, since Jetty may answer a
	 * request before its handlers are done with it.
	 *
	 * @param condition the condition
	 * @throws Exception if the condition fails or the wait is interrupted
	 */
	static void await(Callable<Boolean> condition) throws Exception
	{
		// Up to 100 tries 100 ms apart, about ten seconds. It returns without failing on a
		// timeout, and an exception from the condition is passed on.
		for (int i = 0; i < 100 && !condition.call(); i++) { Thread.sleep(100); }
	}
}
