package se.dradedex.io;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A PrintStream that writes everything to two streams, e.g. to the original System.out and to the
 * console window.
 */
public class DualPrintStream extends PrintStream {

	private final PrintStream second;

	public DualPrintStream(PrintStream first, PrintStream second) {
		super((OutputStream) first, true);
		this.second = second;
	}

	@Override
	public void write(int b) {
		super.write(b);
		second.write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		second.write(buf, off, len);
	}

	@Override
	public void flush() {
		super.flush();
		second.flush();
	}
}
