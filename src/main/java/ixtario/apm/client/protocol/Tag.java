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
import java.nio.charset.StandardCharsets;
import java.util.InputMismatchException;

/** Tag colfer */
public class Tag implements Serializable {

    public static int colferSizeMax = 16 * 1024 * 1024;

    /** Unmarshal [ixtario/apm/client/protocol.Tag]s from an [java.io.InputStream]. */
    public static class Unmarshaller {

        /** Data source. */
        protected InputStream in;
        public byte[] buf;
        protected int offset, i;

        /**
         * @param in the data source.
         * @param buf the initial buffer or null for demand allocation.
         * @see Tag#marshal(OutputStream, byte[])
         */
        public Unmarshaller(InputStream in, byte[] buf) {
            if (buf == null || buf.length == 0)
                buf = new byte[Math.min(Tag.colferSizeMax, 2048)];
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
            if (i != offset) {
                throw new IllegalStateException("colfer: pending data");
            }
            this.in = in;
            offset = 0;
            i = 0;
        }

        /**
         * Reads the next object from the input stream.
         * @return a [ixtario/apm/client/protocol.Tag] instance, or null on end of stream or without a data source.
         * @throws [java.lang.SecurityException] on excessive element or variable-length size definitions.
         * @throws [java.util.InputMismatchException] on a truncated data stream.
         * @throws [java.io.IOException] from the provided [java.io.InputStream] instance.
         */
        public Tag next() throws IOException {
            if (in == null) return null;

            while (true) {
                // Decoding is attempted whenever bytes are buffered. Underflow means the message
                // is incomplete, so the loop reads more bytes and tries again.
                if (i > offset) {
                    try {
                        final Tag o = new Tag();
                        offset = o.unmarshal(buf, offset, i);
                        return o;
                    } catch (BufferUnderflowException e) {}
                }

                if (i <= offset) {
                    offset = 0;
                    i = 0;
                } else if (i == buf.length) {
                    final byte[] src = buf;
                    // The buffer is grown only when a single message fills it. Otherwise the
                    // partial data is moved to the front of the same array.
                    if (offset == 0)
                        buf = new byte[Math.min(Tag.colferSizeMax, buf.length * 4)];
                    System.arraycopy(src, offset, buf, 0, i - offset);
                    i -= offset;
                    offset = 0;
                }

                assert i < buf.length;
                final int n = in.read(buf, i, buf.length - i);
                if (n < 0) {
                    // If the stream ends partway through a message, the bytes are unusable, so
                    // this is reported as truncation rather than returning null.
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
        // The count starts at 1 for the 0x7f terminator that is always written.
        long n = 1;  // zero termination

        long charLen  = key.length();
        // Each string costs at most 3 UTF-8 bytes per char. A surrogate pair uses 4 bytes for 2
        // chars, which stays within that bound. The extra 6 bytes cover the header and a length
        // varint of up to five bytes. For a 10-char key that is 36 bytes.
        n += 6 + 3 * charLen;
        charLen  = value.length();
        n += 6 + 3 * charLen;

        if (n < 0 || n > colferSizeMax) return colferSizeMax;
        return (int) n;
    }

    /**
     * Encodes a [colfer] stream.
     * @param out the data destination.
     * @param buf the initial buffer or null for automatic allocation.
     * @return the output buffer or a replacement.
     * @throws [java.lang.IllegalStateException] if any [java.lang.String] field exceeds the [limit][#colferSizeMax].
     * @throws [java.io.IOException] from the provided [java.io.OutputStream] instance.
     * @throws [java.lang.NullPointerException] on uninitialized (sub-)objects.
     * @see #marshalFit()
     */
    public byte[] marshal(final OutputStream out, final byte[] buf)
            throws IOException {
        final byte[] b;
        int n = 0;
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

    /**
     * Encodes a [colfer] stream.
     * The returned offset is strictly greater than the argument or an exception has returned.
     * @param buf the data destination.
     * @param offset inclusive byte position in buf.
     * @return the exclusive final position in buf.
     * @throws [java.lang.ArrayIndexOutOfBoundsException] if no bytes could be written given the constraints.
     * @throws [java.nio.BufferOverflowException] if buf is too small.
     * @throws [java.lang.IllegalStateException] if any [java.lang.String] field exceeds the [limit][#colferSizeMax].
     * @throws [java.lang.NullPointerException] on uninitialized (sub-)objects.
     * @see #marshalFit()
     */
    public int marshal(final byte[] buf, final int offset) {
        int i = offset;

        try {
            // Empty strings are left out entirely. The decoder then keeps the default "" from
            // init().
            if (! key.isEmpty()) {
                buf[i++] = (byte) 0;
                // One byte is reserved for the length varint before the string's length is known.
                // If the UTF-8 length turns out to need more bytes, the body is shifted right.
                i++;  // first byte of size
                final int start = i;

                final String s = key;
                final int sLen = s.length();
                for (int sIndex = 0; sIndex < sLen; sIndex++) {
                    char c = s.charAt(sIndex);
                    if (c < 0x80) {
                        buf[i++] = (byte) c;
                    } else if (c < 0x800) {
                        // 2 bytes, 11 bits
                        buf[i++] = (byte) (0xc0 | (c >>> 6));
                        buf[i++] = (byte) (0x80 | (c & 0x3f));
                    } else if (c < 0xd800 || c > 0xdfff) {
                        // 3 bytes, 16 bits
                        buf[i++] = (byte) (0xe0 | (c >>> 12));
                        buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                        buf[i++] = (byte) (0x80 | (c & 0x3f));
                    } else {
                        // 4 bytes, 21 bits
                        // Check if valid low surrogate.
                        int codePoint = 0;
                        // The index moves to the low surrogate here, so the loop does not read
                        // that char again.
                        if (++sIndex < sLen) {
                            codePoint = Character.toCodePoint(c, s.charAt(sIndex));
                        }
                        // A lone high surrogate, or one followed by a char that is not a low
                        // surrogate, becomes '?'. The pair is still consumed, so that trailing
                        // char is lost.
                        if (codePoint < 0x10000 || codePoint >= 0x200000) {
                            buf[i++] = (byte) '?';
                        } else {
                            buf[i++] = (byte) (0xf0 | (codePoint >>> 18));
                            buf[i++] = (byte) (0x80 | (codePoint >>> 12) & 0x3f);
                            buf[i++] = (byte) (0x80 | (codePoint >>> 6) & 0x3f);
                            buf[i++] = (byte) (0x80 | (codePoint & 0x3f));
                        }
                    }
                }

                int size = i - start;
                if (size > colferSizeMax) {
                    throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Tag.key size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                // When the length is 128 or more, i moves forward by one byte for each extra
                // varint byte, and the body is moved with arraycopy, which handles overlapping
                // regions. For example, 200 bytes of text needs two length bytes, so the body
                // shifts right by one.
                int ii = start - 1;
                if (size > 0x7f) {
                    if (size > 0x3fff) {
                        if (size > 0x1fffff) {
                            if (size > 0xfffffff) {
                                i++;
                            }
                            i++;
                        }
                        i++;
                    }
                    i++;
                    System.arraycopy(buf, start, buf, i - size, size);
                    do {
                        buf[ii++] = (byte) (size | 0x80);
                        size >>>= 7;
                    } while (size > 0x7f);
                }
                buf[ii] = (byte) size;
            }

            if (! value.isEmpty()) {
                buf[i++] = (byte) 1;
                i++;  // first byte of size
                final int start = i;

                final String s = value;
                final int sLen = s.length();
                for (int sIndex = 0; sIndex < sLen; sIndex++) {
                    char c = s.charAt(sIndex);
                    if (c < 0x80) {
                        buf[i++] = (byte) c;
                    } else if (c < 0x800) {
                        // 2 bytes, 11 bits
                        buf[i++] = (byte) (0xc0 | (c >>> 6));
                        buf[i++] = (byte) (0x80 | (c & 0x3f));
                    } else if (c < 0xd800 || c > 0xdfff) {
                        // 3 bytes, 16 bits
                        buf[i++] = (byte) (0xe0 | (c >>> 12));
                        buf[i++] = (byte) (0x80 | ((c >>> 6) & 0x3f));
                        buf[i++] = (byte) (0x80 | (c & 0x3f));
                    } else {
                        // 4 bytes, 21 bits
                        // Check if valid low surrogate.
                        int codePoint = 0;
                        if (++sIndex < sLen) {
                            codePoint = Character.toCodePoint(c, s.charAt(sIndex));
                        }
                        if (codePoint < 0x10000 || codePoint >= 0x200000) {
                            buf[i++] = (byte) '?';
                        } else {
                            buf[i++] = (byte) (0xf0 | (codePoint >>> 18));
                            buf[i++] = (byte) (0x80 | (codePoint >>> 12) & 0x3f);
                            buf[i++] = (byte) (0x80 | (codePoint >>> 6) & 0x3f);
                            buf[i++] = (byte) (0x80 | (codePoint & 0x3f));
                        }
                    }
                }

                int size = i - start;
                if (size > colferSizeMax) {
                    throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Tag.value size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int ii = start - 1;
                if (size > 0x7f) {
                    if (size > 0x3fff) {
                        if (size > 0x1fffff) {
                            if (size > 0xfffffff) {
                                i++;
                            }
                            i++;
                        }
                        i++;
                    }
                    i++;
                    System.arraycopy(buf, start, buf, i - size, size);
                    do {
                        buf[ii++] = (byte) (size | 0x80);
                        size >>>= 7;
                    } while (size > 0x7f);
                }
                buf[ii] = (byte) size;
            }

            buf[i++] = (byte) 0x7f;
            return i;
        } catch (final ArrayIndexOutOfBoundsException e) {
            if (i - offset > colferSizeMax) {
                throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Tag exceeds %d bytes", colferSizeMax));
            }
            if (i > buf.length) {
                throw new BufferOverflowException();
            }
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
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    final byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0) {
                        break;
                    }
                }
                // The size check runs before the String is built, so a claimed size cannot force a
                // large allocation. Reading past end throws AIOOBE, which becomes underflow below.
                if (size < 0 || size > colferSizeMax) {
                    throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Tag.key size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int start = i;
                // i moves forward before the String is built. If the bytes extend past end but
                // still inside buf, that is caught after the try block.
                i += size;
                this.key = new String(buf, start, size, StandardCharsets.UTF_8);
                header = buf[i++];
            }

            if (header == (byte) 1) {
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    final byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0) {
                        break;
                    }
                }
                if (size < 0 || size > colferSizeMax) {
                    throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Tag.value size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int start = i;
                i += size;
                this.value = new String(buf, start, size, StandardCharsets.UTF_8);
                header = buf[i++];
            }

            if (header != (byte) 0x7f) {
                throw new InputMismatchException(String.format("colfer: unknown header at byte %d", i - 1));
            }
        } catch (final Throwable e) {
            // A message that needs more bytes than end provides, and is still under the limit, is
            // reported as underflow so that the Unmarshaller waits for more data.
            if (i > end && end - offset < colferSizeMax) {
                throw new BufferUnderflowException();
            }
            if (i < 0 || i - offset > colferSizeMax) {
                throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Tag exceeds %d bytes", colferSizeMax));
            }
            if (i > end) {
                throw new BufferUnderflowException();
            }
            throw e;
        }

        // These checks repeat after a normal exit. A decode can finish inside buf yet still run
        // past end.
        if (i > end && end - offset < colferSizeMax)  {
            throw new BufferUnderflowException();
        }
        if (i < 0 || i - offset > colferSizeMax) {
            throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Tag exceeds %d bytes", colferSizeMax));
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
            throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Tag exceeds %d bytes", colferSizeMax));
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
        key = "";
        value = "";
    }

    public String key;

    public String value;

    /** Default constructor */
    public Tag() {
        init();
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(final String value) {
        this.key = value;
    }

    public Tag withKey(final String value) {
        this.key = value;
        return this;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public Tag withValue(final String value) {
        this.value = value;
        return this;
    }

    @Override
    public final int hashCode() {
        int h = 1;
        // Null fields are skipped instead of hashed, which is consistent with equals treating two
        // nulls as equal.
        if (key != null) h = 31 * h + key.hashCode();
        if (value != null) h = 31 * h + value.hashCode();
        return h;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof Tag && equals((Tag) o);
    }

    public final boolean equals(final Tag o) {
        if (o == null) return false;
        if (o == this) return true;
        return (this.key == null ? o.key == null : this.key.equals(o.key))
                && (this.value == null ? o.value == null : this.value.equals(o.value));
    }

    private static final long serialVersionUID = 2L;

}
