/*
 * Tests JettyRequestLog installed in the "RequestLog" handler of etc/jetty.xml. It checks month
 * file names in Los Angeles time, one line per request with client, date, request, status, size,
 * referer and agent, logging again after a handler restart, failure on a file that cannot be
 * opened, and rolling between month files with appends. Each test reads a fresh JettyXml and
 * installs its log with log() before start. It sends requests on one connection, then polls the
 * file with lines(), since the line may be written after the answer.
 */
package org.elroro.aws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.handler.RequestLogHandler;

/**
 * The request log in the RequestLogHandler of etc/jetty.xml.
 *
 */
public class JettyRequestLogTest
{
	/**
	 * A fresh folder is made for each test and holds its log files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JettyXml jetty;

	/**
	 * Reads etc/jetty.xml.
	 *
	 * @throws Exception if it can't be read
	 */
	@Before
	public void configure() throws Exception { jetty = new JettyXml(); }

	/**
	 * Stops the server.
	 *
	 * @throws Exception if it fails to stop
	 */
	@After
	public void stop() throws Exception { jetty.server.stop(); }

	/**
	 * Puts a request log over the given file name in jetty.xml's handler.
	 *
	 * @param filename the log's file name
	 * @return the request log
	 * @throws Exception if the log can't be made
	 */
	private JettyRequestLog log(String filename) throws Exception
	{
		// The yyyy-MM in the given name is expected to be replaced by the request's month, as
		// thisMonthsFile computes it.
		JettyRequestLog log = new JettyRequestLog(filename);
		((RequestLogHandler) jetty.get("RequestLog")).setRequestLog(log);
		return log;
	}

	/**
	 * Waits for a log file in the temporary folder to hold the given number
	 * of lines.
	 *
	 * @param name the file's name
	 * @param count the number of lines
	 * @return its lines
	 * @throws Exception if it can't be read
	 */
	private List<String> lines(String name, int count) throws Exception
	{
		Path file = tmp.getRoot().toPath().resolve(name);
		// Files.exists is checked first, because readAllLines on a missing file throws and await
		// passes that exception straight out.
		JettyXml.await(() -> Files.exists(file) && Files.readAllLines(file).size() >= count);
		return Files.readAllLines(file);
	}

	/**
	 * Returns the name of this month's log file in Los Angeles.
	 *
	 * @return the file's name
	 */
	private static String thisMonthsFile()
	{
		// The month is formatted in Los Angeles time to match the log. For example,
		// 2026-12-31T21:00-08:00 is already January in UTC but formats as 2026-12.
		SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
		month.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return month.format(new Date()) + ".request.log";
	}

	/**
	 * Returns the Stamp header line that sets a request's time stamp.
	 *
	 * @param time the time as an ISO offset date time
	 * @return the header line
	 */
	private static String stamp(String time)
	{
		// For example, "2026-12-31T20:00:00-08:00" becomes the epoch milliseconds of
		// 2027-01-01T04:00:00Z.
		return "Stamp: " + OffsetDateTime.parse(time).toInstant().toEpochMilli() + "\r\n";
	}

	/**
	 * A found and a missing page each write one line to the month's file.
	 *
	 * @throws Exception on failure
	 */
	@Test
	public void logsOneLinePerRequest() throws Exception
	{
		log(tmp.getRoot() + "/yyyy-MM.request.log");
		jetty.start();
		// The first request carries a Referer and a User-Agent and the second carries neither, so
		// both logged forms are covered.
		String answers = jetty.get("/index.html", "Referer: http://ref/\r\nUser-Agent: agent/1\r\n", "/missing", "");
		// (?s) lets .* run across lines, so both status lines must appear, in this order.
		assertTrue(answers, answers.matches("(?s)HTTP/1\\.1 200 .*HTTP/1\\.1 404 .*"));

		List<String> lines = lines(thisMonthsFile(), 2);
		// An offset of -0700 or -0800 covers daylight and standard time in Los Angeles.
		String date = "\\[\\d\\d/\\w{3}/\\d{4}:\\d\\d:\\d\\d:\\d\\d -0[78]00\\] ";
		// The logged size must equal the page's length on disk, which relies on the working
		// directory being the project root.
		long size = new File("src/main/webapp/index.html").length();
		assertEquals(2, lines.size());
		assertTrue(lines.get(0), lines.get(0).matches("127\\.0\\.0\\.1 - - " + date
				+ "\"GET /index\\.html HTTP/1\\.1\" 200 " + size + " \"http://ref/\" \"agent/1\""));
		// A missing referer and agent are logged as empty quotes, and the 404 body may be any
		// size.
		assertTrue(lines.get(1), lines.get(1).matches("127\\.0\\.0\\.1 - - " + date
				+ "\"GET /missing HTTP/1\\.1\" 404 \\d+ \"\" \"\""));
	}

	/**
	 * A log stopped and started again on the same day goes on writing to the
	 * month's file.
	 *
	 * @throws Exception on failure
	 */
	@Test
	public void logsAgainAfterARestart() throws Exception
	{
		log(tmp.getRoot() + "/yyyy-MM.request.log");
		jetty.start();
		jetty.get("/index.html", "");
		String name = thisMonthsFile();
		// The test waits for the first line before stopping, so the restart cannot race that first
		// write.
		lines(name, 1);
		RequestLogHandler handler = (RequestLogHandler) jetty.get("RequestLog");
		// Only the log handler is stopped and started, while the server keeps running.
		handler.stop();
		handler.start();
		jetty.get("/index.html", "");
		assertEquals(2, lines(name, 2).size());
	}

	/**
	 * A log file in a missing folder fails the log, not the request.
	 *
	 * @throws Exception on failure
	 */
	@Test
	public void failsWhenTheFileCannotBeOpened() throws Exception
	{
		JettyRequestLog log = log(tmp.getRoot() + "/missing/yyyy-MM.request.log");
		jetty.start();
		// The request is still answered with 200, even though the log cannot open its file.
		assertTrue(jetty.get("/index.html", "").startsWith("HTTP/1.1 200 "));
		JettyXml.await(log::isFailed);
		assertTrue(log.isFailed());
	}

	/**
	 * The month rolls at midnight in Los Angeles, not at midnight UTC, and a
	 * month's file is appended to when it is opened again.
	 *
	 * @throws Exception on failure
	 */
	@Test
	public void rollsOnTheLogsOwnMonth() throws Exception
	{
		log(tmp.getRoot() + "/yyyy-MM.request.log");
		// jetty.xml's top handler is taken to be a HandlerCollection with at least two handlers.
		HandlerCollection handlers = (HandlerCollection) jetty.server.getHandler();
		Handler[] joined = handlers.getHandlers();
		// This handler replaces each request's time stamp with its Stamp header before the later
		// handlers run. It leaves the request unhandled, so the collection goes on to them.
		Handler stamp = new AbstractHandler()
		{
			/**
			 * Sets the request's time stamp from its Stamp header.
			 */
			public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
			{
				((Request) request).setTimeStamp(Long.parseLong(request.getHeader("Stamp")));
			}
		};
		// The stamp handler goes first so the log sees the chosen time, and only the first two
		// original handlers are kept.
		handlers.setHandlers(new Handler[] { stamp, joined[0], joined[1] });
		jetty.start();
		// Trace: 20:00 on Dec 31 goes to December, 09:00 on Jan 1 goes to January, and 21:00 on
		// Dec 31 goes back to December. Rolling at UTC midnight would put all three in January,
		// since 20:00 -08:00 is 04:00Z on Jan 1.
		jetty.get("/index.html", stamp("2026-12-31T20:00:00-08:00"), "/index.html", stamp("2027-01-01T09:00:00-08:00"),
				"/index.html", stamp("2026-12-31T21:00:00-08:00"));

		List<String> december = lines("2026-12.request.log", 2);
		assertEquals(2, december.size());
		// The second December line comes from the third request, so the reopened December file was
		// appended to, not overwritten.
		assertTrue(december.get(1), december.get(1).contains("[31/Dec/2026:21:00:00 -0800]"));
		List<String> january = lines("2027-01.request.log", 1);
		assertEquals(1, january.size());
		assertTrue(january.get(0), january.get(0).contains("[01/Jan/2027:09:00:00 -0800]"));
	}
}
