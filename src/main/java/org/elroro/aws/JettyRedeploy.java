package org.elroro.aws;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import org.mortbay.component.AbstractLifeCycle;
import org.mortbay.jetty.webapp.WebAppClassLoader;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.log.Log;
import org.mortbay.util.Scanner;
import org.mortbay.util.Scanner.DiscreteListener;

/**
 * Redeployer that watches the WEB-INF directory of a web application and
 * reloads the application whenever its web.xml changes.  Waiting for the
 * context to stop gives up once the context has failed.
 *
 */
public class JettyRedeploy extends AbstractLifeCycle
{
	private WebAppContext context;
	private Scanner scanner;
	private ScannerListener scannerListener;

	public WebAppContext getContext() { return context; }

	public void setContext(WebAppContext context) { this.context = context; }

	protected void doStart() throws Exception
	{
		// setContext must be called before start, because the watched WEB-INF directory comes from
		// the context.
		scanner = new Scanner();
		scannerListener = new ScannerListener();
		Vector<File> dirs = new Vector<File>();
		dirs.add(context.getWebInf().getFile());
		scanner.setScanDirs(dirs);
		scanner.setScanInterval(1);
		scanner.setFilenameFilter(new WebXmlFilter());
		scanner.addListener(scannerListener);
		// This first scan records the current web.xml, so only later edits count as changes.
		scanner.scan();
		scanner.start();
	}

	protected void doStop() throws Exception
	{
		scanner.removeListener(scannerListener);
		scanner.stop();
	}

	/**
	 * The actual listener pattern that waits for a web.xml to change and
	 * redeploys the WebApp.
	 *
	 */
	private class ScannerListener implements DiscreteListener
	{
		/**
		 * Adding or removing web.xml never triggers a reload; only a change does.
		 */
		public void fileAdded(String filename) throws Exception {}

		public void fileChanged(String filename) throws Exception
		{
			Log.info("Reloading application [" + context.getWar() + "]");

			//stop the context
			if (context.isRunning()) { context.stop(); }
			// The wait checks each second while the context is stopping. A failed context ends the
			// wait so the reload still goes ahead.
			while (context.isStopping() && !context.isFailed()) { Thread.sleep(1000); }

			if (context.getClassLoader() instanceof WebAppClassLoader)
			{
				// Replace the class loader with a fresh one and destroy the old one
				WebAppClassLoader oldLoader = (WebAppClassLoader) context.getClassLoader();
				// The new loader keeps the old loader's parent, so only the webapp's own loader is
				// renewed.
				WebAppClassLoader newLoader = new WebAppClassLoader(oldLoader.getParent(), context);
				context.setClassLoader(newLoader);
				// The old loader is destroyed only after the context already holds the new one.
				oldLoader.destroy();
			}
			else { Log.warn("Unable to reset custom class loader"); }

			//start the context
			context.start();
		}

		public void fileRemoved(String filename) throws Exception {}
	}

	/**
	 * Filter that accepts only files named web.xml.
	 *
	 */
	private class WebXmlFilter implements FilenameFilter
	{
		public boolean accept(File dir, String name) { return "web.xml".equals(name); }
	}
}
