package se.dradedex.io;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that passes everything on to another stream and calls dataPrinted() after each
 * write, e.g. to show that the error stream has had output.
 */
public abstract class NotifyingPrintStream extends PrintStream {

	public NotifyingPrintStream(PrintStream out) {
		super((OutputStream) out, true);
	}

	/**
	 * Called after data has been written, on the writing thread.
	 */
	public abstract void dataPrinted();

	@Override
	public void write(int b) {
		super.write(b);
		dataPrinted();
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		if (len > 0) {
			dataPrinted();
		}
	}
}
