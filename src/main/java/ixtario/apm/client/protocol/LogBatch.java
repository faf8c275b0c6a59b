package ixtario.apm.client.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.InputMismatchException;

/** LogBatch colfer */
public class LogBatch implements Serializable {

	public static int colferSizeMax = 16 * 1024 * 1024;
	public static int colferListMax = 64 * 1024;

	/** Unmarshal [ixtario/apm/client/protocol.LogBatch]s from an [java.io.InputStream]. */
	public static class Unmarshaller {

		/** Data source. */
		protected InputStream in;
		public byte[] buf;
		protected int offset, i;

		/**
		 * @param in the data source.
		 * @param buf the initial buffer or null for demand allocation.
		 * @see LogBatch#marshal(OutputStream, byte[])
		 */
		public Unmarshaller(InputStream in, byte[] buf) {
			// An empty array is treated like null, because next() needs room to read at least one
			// byte.
			if (buf == null || buf.length == 0)
				buf = new byte[Math.min(LogBatch.colferSizeMax, 2048)];
			this.buf = buf;
			reset(in);
		}

		/**
		 * Resets the marshaller state.
		 * This permits the instance to be reused after an [java.io.IOException].
		 * @param in the new data source or null.
		 * @throws [java.lang.IllegalStateException] if the previous input stream contained pending data.
		 */
		public void reset(InputStream in) {
			// Switching streams while unread bytes remain would silently drop them, so that is
			// refused.
			if (i != offset) {
				throw new IllegalStateException("colfer: pending data");
			}
			this.in = in;
			offset = 0;
			i = 0;
		}

		/**
		 * Reads the next object from the input stream.
		 * @return a [ixtario/apm/client/protocol.LogBatch] instance, or null on end of stream or without a data source.
		 * @throws [java.lang.SecurityException] on excessive element or variable-length size definitions.
		 * @throws [java.util.InputMismatchException] on a truncated data stream.
		 * @throws [java.io.IOException] from the provided [java.io.InputStream] instance.
		 */
		public LogBatch next() throws IOException {
			if (in == null) return null;

			while (true) {
				if (i > offset) {
					try {
						final LogBatch o = new LogBatch();
						// On success offset moves past the decoded message. Any bytes after it
						// stay buffered for the next call.
						offset = o.unmarshal(buf, offset, i);
						return o;
					} catch (BufferUnderflowException e) {}
				}

				// When every buffered byte has been consumed, reading starts over at position 0.
				if (i <= offset) {
					offset = 0;
					i = 0;
				} else if (i == buf.length) {
					final byte[] src = buf;
					if (offset == 0)
						buf = new byte[Math.min(LogBatch.colferSizeMax, buf.length * 4)];
					System.arraycopy(src, offset, buf, 0, i - offset);
					i -= offset;
					offset = 0;
				}

				assert i < buf.length;
				final int n = in.read(buf, i, buf.length - i);
				if (n < 0) {
					if (i > offset) throw new InputMismatchException("colfer: pending data with EOF");
					return null;
				}
				assert n > 0;
				i += n;
			}
		}

	}

	/**
	 * @return the upper limit of [colfer]-encoded bytes.
	 * @throws [java.lang.NullPointerException] on uninitialized fields.
	 */
	public int marshalFit() {
		// Start with 13 bytes: two field headers, two varint counts of up to five bytes each, and
		// the terminator. A null element counts as 1 byte because it is encoded as an empty
		// element, which is only its terminator.
		long cells, n = 13;

		cells = 0;
		for (final Tag o : resource)
			if (o == null) cells++;
			else cells += o.marshalFit();
		n += cells;

		cells = 0;
		for (final Log o : logs)
			if (o == null) cells++;
			else cells += o.marshalFit();
		n += cells;

		// A negative total means the long overflowed; in that case the result is clamped to the
		// limit, as it is for any total over the limit.
		if (n < 0 || n > colferSizeMax) return colferSizeMax;
		return (int) n;
	}

	/**
	 * Encodes a [colfer] stream.
	 * @param out the data destination.
	 * @param buf the initial buffer or null for automatic allocation.
	 * @return the output buffer or a replacement.
	 * @throws [java.lang.IllegalStateException] if any [java.lang.String] field exceeds the [limit][#colferSizeMax].
	 * @throws [java.lang.IllegalStateException] if any list exceeds the [limit][#colferListMax].
	 * @throws [java.io.IOException] from the provided [java.io.OutputStream] instance.
	 * @throws [java.lang.NullPointerException] on uninitialized (sub-)objects.
	 * @see #marshalFit()
	 */
	public byte[] marshal(final OutputStream out, final byte[] buf)
	throws IOException {
		final byte[] b;
		int n = 0;
		// The caller's buffer is tried first. On overflow n stays 0 and a buffer sized by
		// marshalFit() is allocated. Any successful encode returns at least 1, because the 0x7f
		// terminator is always written.
		if (buf != null && buf.length != 0) {
			try {
				n = marshal(buf, 0);
			} catch (final BufferOverflowException e) {}
		}
		if (n != 0) {
			b = buf;
		} else {
			b = new byte[marshalFit()];
			n = marshal(b, 0);
		}
		out.write(b, 0, n);
		return b;
	}

	private static final Tag[] _zeroResource = new Tag[0];
	private static final Log[] _zeroLogs = new Log[0];

	/**
	 * Encodes a [colfer] stream.
	 * The returned offset is strictly greater than the argument or an exception has returned.
	 * @param buf the data destination.
	 * @param offset inclusive byte position in buf.
	 * @return the exclusive final position in buf.
	 * @throws [java.lang.ArrayIndexOutOfBoundsException] if no bytes could be written given the constraints.
	 * @throws [java.nio.BufferOverflowException] if buf is too small.
	 * @throws [java.lang.IllegalStateException] if any [java.lang.String] field exceeds the [limit][#colferSizeMax].
	 * @throws [java.lang.IllegalStateException] if any list exceeds the [limit][#colferListMax].
	 * @throws [java.lang.NullPointerException] on uninitialized (sub-)objects.
	 * @see #marshalFit()
	 */
	public int marshal(final byte[] buf, final int offset) {
		int i = offset;

		try {
			if (resource.length != 0) {
				buf[i++] = (byte) 0;

				Tag[] a = resource;
				int x = a.length;
				if (x > colferListMax) {
					throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.LogBatch.resource length %d exceeds %d elements", x, colferListMax));
				}
				// The count is written as a little-endian varint, low 7 bits first with the high
				// bit set on all but the last byte; for example 300 becomes 0xac 0x02.
				// colferListMax keeps it to at most three bytes.
				while (x > 0x7f) {
					buf[i++] = (byte) (x | 0x80);
					x >>>= 7;
				}
				buf[i++] = (byte) x;

				for (int ai = 0; ai < a.length; ai++) {
					Tag o = a[ai];
					if (o == null) {
						o = new Tag();
						a[ai] = o;
					}

					// A null element is replaced by an empty Tag in the array itself, so
					// marshalling can change the caller's array.
					i = o.marshal(buf, i);
				}
			}

			if (logs.length != 0) {
				buf[i++] = (byte) 1;

				Log[] a = logs;
				int x = a.length;
				if (x > colferListMax) {
					throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.LogBatch.logs length %d exceeds %d elements", x, colferListMax));
				}
				while (x > 0x7f) {
					buf[i++] = (byte) (x | 0x80);
					x >>>= 7;
				}
				buf[i++] = (byte) x;

				for (int ai = 0; ai < a.length; ai++) {
					Log o = a[ai];
					if (o == null) {
						o = new Log();
						a[ai] = o;
					}

					i = o.marshal(buf, i);
				}
			}

			buf[i++] = (byte) 0x7f;
			return i;
		} catch (final ArrayIndexOutOfBoundsException e) {
			// An index past the buffer end is the normal sign that buf was too small. A body over
			// colferSizeMax is reported as a limit violation instead, so callers do not keep
			// growing the buffer for it.
			if (i - offset > colferSizeMax) {
				throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.LogBatch exceeds %d bytes", colferSizeMax));
			}
			if (i > buf.length) {
				throw new BufferOverflowException();
			}
			// The exception is rethrown unchanged when i is still within buf, which happens when
			// the starting offset itself is out of range.
			throw e;
		}
	}

	/**
	 * Decodes a [colfer] stream up to the end of buf.
	 * @param buf the data source.
	 * @param offset inclusive byte position in buf.
	 * @return the exclusive final position in buf.
	 * @throws [java.lang.SecurityException] on excessive element or variable-length size definitions.
	 * @throws [java.nio.BufferUnderflowException] if more data was expected.
	 * @see #unmarshal(byte[], int, int)
	 */
	public int unmarshal(final byte[] buf, final int offset) {
		return unmarshal(buf, offset, buf.length);
	}

	/**
	 * Decodes a [colfer] stream.
	 * The returned offset is strictly greater than the argument or an exception has returned.
	 * @param buf the data source.
	 * @param offset inclusive byte position in buf.
	 * @param end exclusive byte position in buf.
	 * @return the exclusive final position in buf.
	 * @throws [java.lang.SecurityException] on excessive element or variable-length size definitions.
	 * @throws [java.nio.BufferUnderflowException] if more data was expected.
	 * @see #unmarshal(byte[], int)
	 */
	public int unmarshal(final byte[] buf, final int offset, int end) {
		if (end > buf.length) end = buf.length;
		int i = offset;

		try {
			byte header = buf[i++];
			if (header == (byte) 0) {
				int length = 0;
				// Decodes the varint count. The loop stops after the fifth byte (shift 28), so a
				// stream of continuation bytes cannot loop forever. A value with the top bit set
				// decodes as a negative int and is rejected below.
				for (int shift = 0; true; shift += 7) {
					final byte b = buf[i++];
					length |= (b & 0x7f) << shift;
					if (shift == 28 || b >= 0) {
						break;
					}
				}
				if (length < 0 || length > colferListMax) {
					throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.LogBatch.resource length %d exceeds %d elements", length, colferListMax));
				}

				final Tag[] a = new Tag[length];
				for (int ai = 0; ai < length; ai++) {
					final Tag o = new Tag();
					i = o.unmarshal(buf, i, end);
					a[ai] = o;
				}
				this.resource = a;
				// Fields must appear in header order 0, 1, then 0x7f. Any other order ends in the
				// unknown-header error.
				header = buf[i++];
			}

			if (header == (byte) 1) {
				int length = 0;
				for (int shift = 0; true; shift += 7) {
					final byte b = buf[i++];
					length |= (b & 0x7f) << shift;
					if (shift == 28 || b >= 0) {
						break;
					}
				}
				if (length < 0 || length > colferListMax) {
					throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.LogBatch.logs length %d exceeds %d elements", length, colferListMax));
				}

				final Log[] a = new Log[length];
				for (int ai = 0; ai < length; ai++) {
					final Log o = new Log();
					i = o.unmarshal(buf, i, end);
					a[ai] = o;
				}
				this.logs = a;
				header = buf[i++];
			}

			if (header != (byte) 0x7f) {
				throw new InputMismatchException(String.format("colfer: unknown header at byte %d", i - 1));
			}
		} catch (final Throwable e) {
			// Reading past end inside a message that is smaller than the limit means the data is
			// truncated. The Unmarshaller catches that case and reads more bytes. Once the limit
			// is reached, the input is rejected instead of being waited for.
			if (i > end && end - offset < colferSizeMax) {
				throw new BufferUnderflowException();
			}
			if (i < 0 || i - offset > colferSizeMax) {
				throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.LogBatch exceeds %d bytes", colferSizeMax));
			}
			if (i > end) {
				throw new BufferUnderflowException();
			}
			throw e;
		}

		if (i > end && end - offset < colferSizeMax)  {
			throw new BufferUnderflowException();
		}
		if (i < 0 || i - offset > colferSizeMax) {
			throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.LogBatch exceeds %d bytes", colferSizeMax));
		}
		if (i > end) {
			throw new BufferUnderflowException();
		}
		return i;
	}

	/**
	 * A Java Serialization bridge.
	 * Invoked by reflection.
	 * @see java.io.Serializable
	 */
	private void writeObject(final ObjectOutputStream out) throws IOException {
		final byte[] buf = new byte[marshalFit()];
		final int n = marshal(buf, 0);
		out.writeInt(n);
		out.write(buf, 0, n);
	}

	/**
	 * A Java Serialization bridge.
	 * Invoked by reflection.
	 * @see java.io.Serializable
	 */
	private void readObject(final ObjectInputStream in) throws ClassNotFoundException, IOException {
		init();
		final int n = in.readInt();
		if (n < 0 || n > colferSizeMax) {
			throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.LogBatch exceeds %d bytes", colferSizeMax));
		}
		final byte[] buf = new byte[n];
		in.readFully(buf);
		unmarshal(buf, 0);
	}

	/**
	 * A Java Serialization bridge.
	 * Initializes the default values.
	 * Invoked by reflection.
	 * @see java.io.Serializable
	 */
	private void readObjectNoData() throws ObjectStreamException {
		init();
	}

	private void init() {
		resource = _zeroResource;
		logs = _zeroLogs;
	}

	public Tag[] resource;

	public Log[] logs;

	/** Default constructor */
	public LogBatch() {
		init();
	}

	public Tag[] getResource() {
		return this.resource;
	}

	public void setResource(final Tag[] value) {
		this.resource = value;
	}

	public LogBatch withResource(final Tag[] value) {
		this.resource = value;
		return this;
	}

	public Log[] getLogs() {
		return this.logs;
	}

	public void setLogs(final Log[] value) {
		this.logs = value;
	}

	public LogBatch withLogs(final Log[] value) {
		this.logs = value;
		return this;
	}

	@Override
	public final int hashCode() {
		int h = 1;
		for (final Tag o : resource) h = 31 * h + (o == null ? 0 : o.hashCode());
		for (final Log o : logs) h = 31 * h + (o == null ? 0 : o.hashCode());
		return h;
	}

	@Override
	public final boolean equals(final Object o) {
		return o instanceof LogBatch && equals((LogBatch) o);
	}

	public final boolean equals(final LogBatch o) {
		if (o == null) return false;
		if (o == this) return true;
		return Arrays.equals(this.resource, o.resource)
				&& Arrays.equals(this.logs, o.logs);
	}

	private static final long serialVersionUID = 2L;

}
