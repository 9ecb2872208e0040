package org.elroro.aws;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.mortbay.component.LifeCycle;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.RequestLog;
import org.mortbay.jetty.Response;
import org.mortbay.log.Log;
import org.mortbay.util.DateCache;
import org.mortbay.util.Utf8StringBuffer;

/**
 * Request log that writes one line per request and rolls to a new log file
 * each month.  The "yyyy-MM" part of the file name is replaced by the
 * current month.
 *
 */
public class JettyRequestLog implements RequestLog
{
	private static final String dateFormatStr = "dd/MMM/yyyy:HH:mm:ss ZZZ";
	private static final String rollFormatStr = "yyyy-MM";
	private static final String monthFormatStr = "yyyyMM";
	private static final String tz = "America/Los_Angeles";

	private ArrayList<Utf8StringBuffer> buffers = new ArrayList<Utf8StringBuffer>();
	private char[] copy = new char[1024];
	private DateCache dateCache;
	private boolean failed = false;
	private String filename;
	private long day = 0;
	private String month = "";
	private DateFormat monthFormatter;
	private DateFormat rollFormatter;
	private Writer writer;

	/**
	 * Creates a new request log.
	 *
	 * @param filename name of the log file
	 * @throws IOException if issues occur creating the Jetty log
	 */
	public JettyRequestLog(String filename) throws IOException
	{
		// filename may contain yyyy-MM, which is replaced by the current month when the file is
		// opened.
		this.filename = filename;
	}

	/**
	 * Returns true if the request log is starting up.
	 *
	 * @return true if log is starting
	 */
	public boolean isStarting() { return !failed && writer==null; }

	/**
	 * Returns true if the request log has been started.
	 *
	 * @return true if log has been started
	 */
	public boolean isStarted() { return writer!=null; }

	/**
	 * Returns true if the request log is running.
	 *
	 * @return true if log is running
	 */
	public boolean isRunning() { return writer!=null; }

	/**
	 * Returns true if the request log is stopping.  stop runs to its end in
	 * one call, so the log is never found stopping.
	 *
	 * @return true if log is stopping
	 */
	public boolean isStopping() { return false; }

	/**
	 * Returns true if the request log is stopped.
	 *
	 * @return true if the request log is stopped
	 * */
	public boolean isStopped() { return writer==null; }

	/**
	 * Returns true if the request log has failed.
	 *
	 * @return true if request log has failed
	 */
	public boolean isFailed() { return failed; }

	/**
	 * Listeners are not supported; does nothing.
	 *
	 * @param listener the listener
	 */
	public void addLifeCycleListener(LifeCycle.Listener listener) { }

	/**
	 * Listeners are not supported; does nothing.
	 *
	 * @param listener the listener
	 */
	public void removeLifeCycleListener(LifeCycle.Listener listener) { }

	/**
	 * Called on requests to start the logging.
	 *
	 * @throws Exception
	 */
	public void start() throws Exception
	{
		// Only the date formats are built here. No file is opened until the first logged request.
		// day and month are cleared so that the first request after a restart opens the file again.
		day = 0;
		month = "";
		try
		{
			//build the date utilities
			dateCache = new DateCache(dateFormatStr, Locale.US);
			dateCache.setTimeZoneID(tz);
			monthFormatter = new SimpleDateFormat(monthFormatStr);
			monthFormatter.setTimeZone(TimeZone.getTimeZone(tz));
			rollFormatter = new SimpleDateFormat(rollFormatStr);
			rollFormatter.setTimeZone(TimeZone.getTimeZone(tz));
		}
		catch (Exception e)
		{
			failed = true;
			throw e;
		}
	}

	/**
	 * Called on requests to stop the logging.
	 *
	 * @throws Exception
	 */
	public void stop() throws Exception
	{
		synchronized (buffers)
		{
			if (writer != null) { writer.flush(); }
			if (writer != null) { writer.close(); }
			writer = null;
		}
	}

	/**
	 * Write the actual request and response information to the log.
	 */
	public void log(Request request, Response response)
	{
		try
		{
			Utf8StringBuffer u8buf;
			StringBuffer buf;
			String date;

			// Grab a buffer's worth of work in an atomic fashion.  If this fails
			// then just abort.
			synchronized (buffers)
			{
				// move runs before the started check because the writer is first opened here, by
				// the first request, and not by start.
				long current = request.getTimeStamp();
				move(current);
				if (!isStarted()) { return; }
				int index = buffers.size() - 1;
				// Buffers are pooled. When none is free, a new one of 160 chars is made, and every
				// buffer goes back to the pool after its write.
				u8buf = (index < 0)?new Utf8StringBuffer(160):buffers.remove(index);
				buf = u8buf.getStringBuffer();
				date = dateCache.format(current);
			}

			// Generate metadata from current request package.
            buf.append(request.getRemoteAddr());
            buf.append(" - ");
            String user = request.getRemoteUser();
            buf.append((user==null)?"-":user);
            buf.append(" [");
            buf.append(date);
            buf.append("] \"");
            buf.append(request.getMethod());
            buf.append(' ');
            // The URI is written through the UTF-8 wrapper, which appends to the same StringBuffer
            // as buf.
            request.getUri().writeTo(u8buf);
            buf.append(' ');
            buf.append(request.getProtocol());
            buf.append("\" ");
            buf.append(response.getStatus());

            // Add any optional response data
            long responseLength=response.getContentCount();
            // A negative count is logged as "-". Digits are appended one at a time, so 4096 gives
            // '4','0','9','6'. Counts above 99999 are appended as a plain number.
            if (responseLength>=0)
            {
                buf.append(' ');
                if (responseLength>99999)
                { buf.append(responseLength); }
                else
                {
                    if (responseLength>9999) 
                    { buf.append((char)('0'+((responseLength/10000)%10))); }
                    if (responseLength>999) 
                    { buf.append((char)('0'+((responseLength/1000)%10))); }
                    if (responseLength>99) 
                    { buf.append((char)('0'+((responseLength/100)%10))); }
                    if (responseLength>9) 
                    { buf.append((char)('0'+((responseLength/10)%10))); }	
                    buf.append((char)('0'+(responseLength%10))); 
                }
                buf.append(' ');
            }
            else
            { buf.append(" - "); }
            
            // Add final request data, e.g. agent and referral info.
            buf.append('"');
            buf.append(valOrBlank(request, "Referer"));
            buf.append("\" \"");
            buf.append(valOrBlank(request, "User-Agent"));
            buf.append("\"\n");
            
    		// Place the entry into the file, then lastly place the buffer back
    		// in the buffer list
    		synchronized(buffers)
    		{
    			// stop or a failed write may have closed the log since the first block.
    			if (!isStarted()) { return; }
    			int len = buf.length();
    			// Entries are written only up to the 1024 chars of copy, the last of which is always
    			// the entry's newline. copy is shared, so it is used only under the lock.
    			if (len > copy.length) { len = copy.length; }
    			buf.getChars(0, len, this.copy, 0);
    			this.copy[len - 1] = '\n';
    			writer.write(this.copy, 0, len);
    			// Each entry is flushed on its own, so every line reaches the file at once.
    			writer.flush();
    			// The buffer is reset before pooling so the next request starts empty.
    			u8buf.reset();
    			buffers.add(u8buf);
    		}
		}
		catch (IOException ioe) { failedWriter("Unable to log request", ioe); }
	}

	/**
	 * Returns the number of whole days since the epoch in the log's time
	 * zone.  Used to know when the date has rolled over by looking for new
	 * days.
	 *
	 * @param timestamp The date to check as a milliseconds epoch
	 * @return the epoch days
	 */
	private long epochDay(long timestamp) { return ((timestamp + monthFormatter.getTimeZone().getOffset(timestamp))/86400000); }

	/**
	 * Returns the month of the timestamp as yyyyMM.  Used to check for new
	 * log files.
	 *
	 * @param timestamp The timestamp to check
	 * @return the current month
	 */
	private String epochMonth(long timestamp)
	{
		return monthFormatter.format(timestamp);
	}

	/**
	 * On a new day, checks whether the month changed and if so opens the
	 * log file for the new month.
	 *
	 * @param timestamp the current time stamp
	 */
	private void move(long timestamp)
	{
		// The day is checked first, so the month is formatted only once per day. Days are counted
		// in the log's time zone, so a new month always begins a new day.
		if (day == epochDay(timestamp)) { return; }
		day = epochDay(timestamp);
		// month starts empty, so the first call always opens a file.
		if (month.equals(epochMonth(timestamp))) { return; }
		month = epochMonth(timestamp);
		try
		{
			if (writer != null) { writer.close(); }
			// The literal yyyy-MM in the name is replaced by the month. A name without it is
			// reused every month.
			String fileName = filename.replace(rollFormatStr, rollFormatter.format(timestamp));
			// Append mode keeps earlier entries when the same month's file is opened again.
			writer = new FileWriter(fileName, true);
		}
		catch (IOException ioe) { failedWriter("Unable to set request log writer", ioe); }
	}

	/**
	 * Returns a header value, but if none exists then flips it to a blank
	 * string.
	 *
	 * @param request The current request instance
	 * @param key The header key lookup
	 * @return the actual header or a blank string
	 */
	private String valOrBlank(Request request, String key)
	{
		String val = request.getHeader(key);
		return (val!=null)?val:"";
	}

	/**
	 * Critical failure has occurred.  Close the writer and report the
	 * condition.
	 *
	 * @param message The warning to report to the log file
	 * @param e The exception that occurred
	 */
	private void failedWriter(String message, Exception e)
	{
		if (message != null && e != null) { Log.warn(message, e); }
		synchronized (buffers)
		{
			try { if (writer != null) { writer.close(); } }
			catch (Exception ex) { }
			// With writer null, log drops entries until move opens a file for a new month.
			writer=null;
			failed=true;
		}
	}
}
