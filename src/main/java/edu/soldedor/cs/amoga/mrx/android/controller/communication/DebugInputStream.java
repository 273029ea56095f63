/*
 * Wraps another stream and passes reads, marks, resets and skips through, while copying each
 * single-byte read into a buffer that is logged when the stream is closed. Bulk reads inherited
 * from InputStream are built on the single-byte read, so they are captured too.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * InputStream that wraps an original inputstream.<br/>
 * Used for debugging to log all read characters. Logs text on close.
 * 
 */
public class DebugInputStream extends InputStream {

	private InputStream originalIs;
	private StringBuffer text = new StringBuffer();
	private String logName;
	
	public DebugInputStream(InputStream is, String name) {
		originalIs = is;
		logName = name;
	}

	@Override
	public int read() throws IOException {
		int c = originalIs.read();
		text.append((char)c);
		return c;
	}
	
	@Override
	public int available() throws IOException {
		return originalIs.available();
	}
	
	@Override
	public void close() throws IOException {
		originalIs.close();
		if(text.length() > 2) {
				text.deleteCharAt(text.length()-1);
				text.deleteCharAt(text.length()-1);
		}
		final int maxLength = 180;
		// Output is cut into chunks of at most 180 characters, the first labelled and the rest
		// indented, e.g. 400 characters log as 180, 180 and 40.
		SyGoLog.i(logName, "Incomming XML: " + text.substring(0, (text.length() > maxLength ? maxLength : text.length())));
		text.delete(0, (text.length() > maxLength ? maxLength : text.length()));
		while(text.length() > 0) {
			SyGoLog.i(logName, "    " + text.substring(0, (text.length() > maxLength ? maxLength : text.length())));
			text.delete(0, (text.length() > maxLength ? maxLength : text.length()));
		}
		super.close();
	}
	
	@Override
	public void mark(int readlimit) {
		originalIs.mark(readlimit);
	}
	
	@Override
	public boolean markSupported() {
		return originalIs.markSupported();
	}
	
	@Override
	public synchronized void reset() throws IOException {
		originalIs.reset();
		// Resetting discards everything buffered so far, not just what was read since the mark.
		text.delete(0, text.length());
	}
	
	@Override
	public long skip(long n) throws IOException {
		text.append(" Skipped " + n + " Chars ");
		return originalIs.skip(n);
	}
	
}
