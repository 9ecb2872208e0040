/*
 * Checks that the web app in etc/jetty.xml reloads when its web.xml changes, and stops reloading
 * once the "Redeploy" object is stopped. The test writes web.xml into a temporary folder, points
 * the "WebApp" context's war at that folder, starts the server and polls the context's greeting
 * init parameter. The after-method stops the server, so it relies on the test having set jetty.
 */
package org.elroro.aws;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.webapp.WebAppContext;

/**
 * The redeployer of etc/jetty.xml over a web app in a temporary folder.
 *
 */
public class JettyRedeployTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JettyXml jetty;

	/**
	 * Stops the server.
	 *
	 * @throws Exception if it fails to stop
	 */
	@After
	public void stop() throws Exception { jetty.server.stop(); }

	/**
	 * Writes the web app's web.xml with the given greeting and moves its
	 * modified time on.
	 *
	 * @param webXml the web.xml file
	 * @param greeting the value of the greeting context-param
	 * @throws Exception if it can't be written
	 */
	private void write(File webXml, String greeting) throws Exception
	{
		// The old time is read before writing, so the new time can be pushed at least two seconds
		// past it and a coarse file-system clock cannot hide a quick rewrite.
		long modified = webXml.lastModified();
		Files.writeString(webXml.toPath(), "<web-app><context-param><param-name>greeting</param-name>"
				+ "<param-value>" + greeting + "</param-value></context-param></web-app>");
		// On the first write the file did not exist, so modified is 0 and max(2000, now) keeps the
		// real time.
		webXml.setLastModified(Math.max(modified + 2000, webXml.lastModified()));
	}

	/**
	 * Editing web.xml reloads the web app until the redeployer is stopped.
	 *
	 * @throws Exception on failure
	 */
	@Test
	public void reloadsWhenWebXmlChanges() throws Exception
	{
		// web.xml sits in WEB-INF under the temporary root, so the root itself serves as the war
		// folder.
		File webXml = new File(tmp.newFolder("WEB-INF"), "web.xml");
		write(webXml, "one");
		jetty = new JettyXml();
		WebAppContext context = (WebAppContext) jetty.get("WebApp");
		// The war has to be set before start, which deploys it.
		context.setWar(tmp.getRoot().getPath());
		jetty.start();
		assertEquals("one", context.getInitParameter("greeting"));

		write(webXml, "two");
		// await returns quietly on a timeout, so the assertion after it is what fails the test.
		JettyXml.await(() -> "two".equals(context.getInitParameter("greeting")));
		assertEquals("two", context.getInitParameter("greeting"));

		((JettyRedeploy) jetty.get("Redeploy")).stop();
		write(webXml, "three");
		// A fixed sleep is used instead of await because nothing is expected to change, and the
		// greeting must still read two.
		Thread.sleep(2500);
		assertEquals("two", context.getInitParameter("greeting"));
	}
}
