/*
 * Holds one log record (an instant, a level string and a message string) and converts it to and
 * from a compact byte form. Encoding writes each non-default field as a one-byte header plus
 * payload, in ascending header order, and ends with 0x7f. Decoding expects headers in that same
 * order and throws on anything else. marshalFit sizes a buffer for marshal, and the static
 * colferSizeMax caps single strings and whole records. The constructor sets the defaults that
 * marshal omits, so a fresh instance decodes absent fields back to those defaults.
 */
package ixtario.apm.client.protocol;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.InputMismatchException;

/** Log colfer */
public class Log {

    /**
     * Shared by every instance and by both directions. marshal rejects a string over this many
     * UTF-8 bytes, marshalFit never returns more, and unmarshal rejects a larger size or record
     * span with SecurityException. The value is 16777216.
     */
    public static int colferSizeMax = 16 * 1024 * 1024;

    /**
     * @return the upper limit of [colfer]-encoded bytes.
     * @throws [java.lang.NullPointerException] on uninitialized fields.
     */
    public int marshalFit() {
        // 13 is the longest timestamp form: header, eight seconds bytes and four nanosecond bytes.
        long n = 1 + 13;  // zero termination and timestamp

        // Each string adds 6 (header plus up to five varint size bytes) and 3 per char, because
        // one UTF-16 char never needs more than 3 UTF-8 bytes and a surrogate pair needs 4 for two
        // chars. Example: "ERROR" and "disk full" give 14 + (6+15) + (6+27) = 68.
        long charLen  = level.length();
        n += 6 + 3 * charLen;
        charLen  = message.length();
        n += 6 + 3 * charLen;

        // The sum is kept in a long so huge strings cannot wrap. A record above the limit still
        // gets only colferSizeMax bytes, and marshal then reports it as oversized.
        if (n < 0 || n > colferSizeMax) return colferSizeMax;
        return (int) n;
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
            // The epoch is the default and takes no bytes at all.
            if (! timestamp.equals(java.time.Instant.EPOCH)) {
                final long s = timestamp.getEpochSecond();
                final int ns = timestamp.getNano();
                // Seconds in [0, 2^32) use header 0 with four big-endian bytes. Negative seconds
                // (instants before the epoch) and values from 2^32 up use header 0x80 with all
                // eight bytes. Both forms then add four nanosecond bytes, for 9 or 13 bytes in
                // total.
                if (s >= 0 && s < (1L << 32)) {
                    buf[i++] = (byte) 0;
                    buf[i++] = (byte) (s >>> 24);
                    buf[i++] = (byte) (s >>> 16);
                    buf[i++] = (byte) (s >>> 8);
                    buf[i++] = (byte) s;
                } else {
                    buf[i++] = (byte) (0 | 0x80);
                    buf[i++] = (byte) (s >>> 56);
                    buf[i++] = (byte) (s >>> 48);
                    buf[i++] = (byte) (s >>> 40);
                    buf[i++] = (byte) (s >>> 32);
                    buf[i++] = (byte) (s >>> 24);
                    buf[i++] = (byte) (s >>> 16);
                    buf[i++] = (byte) (s >>> 8);
                    buf[i++] = (byte) s;
                }
                buf[i++] = (byte) (ns >>> 24);
                buf[i++] = (byte) (ns >>> 16);
                buf[i++] = (byte) (ns >>> 8);
                buf[i++] = (byte) ns;
            }

            // Empty strings are skipped like the epoch. The one size byte reserved here covers
            // lengths up to 127; a longer payload is shifted right once its length is known.
            if (! level.isEmpty()) {
                buf[i++] = (byte) 1;
                i++;  // first byte of size
                final int start = i;

                final String s = level;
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
                        // A surrogate pair consumes the next char as well. A high surrogate at the
                        // very end leaves codePoint 0, and any result outside the supplementary
                        // range is written as a single '?'.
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

                // Counted in UTF-8 bytes, not chars, so the limit applies to the encoded form.
                int size = i - start;
                if (size > colferSizeMax) {
                    throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Log.level size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int ii = start - 1;
                // Each threshold adds one more size byte: over 127 needs 2, over 16383 needs 3,
                // and so on up to 5. The payload is copied right by the extra count (arraycopy
                // handles the overlap), then the size is written low 7 bits first, with the high
                // bit meaning "more follows". Example: size 200 gets one extra byte and is written
                // as 0xC8, 0x01.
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
                // This is the last size byte, without the continuation bit; for sizes up to 127 it
                // is the only one.
                buf[ii] = (byte) size;
            }

            // Same layout as level, under header 2. The field order 0, 1, 2 must match the order
            // unmarshal checks.
            if (! message.isEmpty()) {
                buf[i++] = (byte) 2;
                i++;  // first byte of size
                final int start = i;

                final String s = message;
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
                    throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Log.message size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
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

            // unmarshal requires this terminator after the last field.
            buf[i++] = (byte) 0x7f;
            return i;
        } catch (final ArrayIndexOutOfBoundsException e) {
            // The index expression i++ runs before the write fails, so i is already past the
            // failing slot. Comparing it first with the limit and then with buf.length tells an
            // oversized record from a short buffer. Anything else, such as a negative offset, is
            // rethrown as it is.
            if (i - offset > colferSizeMax) {
                throw new IllegalStateException(String.format("colfer: ixtario/apm/client/protocol.Log exceeds %d bytes", colferSizeMax));
            }
            if (i > buf.length) {
                throw new BufferOverflowException();
            }
            throw e;
        }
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
     */
    public int unmarshal(final byte[] buf, final int offset, int end) {
        // After clamping, reads between end and buf.length do not throw; the checks after the try
        // catch them instead.
        if (end > buf.length) end = buf.length;
        int i = offset;

        try {
            byte header = buf[i++];
            // Each field may appear once, in ascending header order. A header not matched here
            // falls through to the later tests, and an unknown one reaches the terminator check.
            // Absent fields keep whatever value this object already holds.
            if (header == (byte) 0) {
                // The four seconds bytes are masked, so they stay unsigned, 0 to 2^32 - 1.
                long s = (long) (buf[i++] & 0xff) << 24;
                s |= (buf[i++] & 0xff) << 16;
                s |= (buf[i++] & 0xff) << 8;
                s |= buf[i++] & 0xff;
                int ns = buf[i++] << 24;
                ns |= (buf[i++] & 0xff) << 16;
                ns |= (buf[i++] & 0xff) << 8;
                ns |= buf[i++] & 0xff;
                this.timestamp = java.time.Instant.ofEpochSecond(s, ns);
                header = buf[i++];
            } else if (header == (byte) (0 | 0x80)) {
                // The top byte is left unmasked so the sign of the 64-bit seconds survives, which
                // restores pre-epoch instants.
                long s = (long) buf[i++] << 56;
                s |= (long) (buf[i++] & 0xff) << 48;
                s |= (long) (buf[i++] & 0xff) << 40;
                s |= (long) (buf[i++] & 0xff) << 32;
                s |= (long) (buf[i++] & 0xff) << 24;
                s |= (buf[i++] & 0xff) << 16;
                s |= (buf[i++] & 0xff) << 8;
                s |= buf[i++] & 0xff;
                int ns = buf[i++] << 24;
                ns |= (buf[i++] & 0xff) << 16;
                ns |= (buf[i++] & 0xff) << 8;
                ns |= buf[i++] & 0xff;
                this.timestamp = java.time.Instant.ofEpochSecond(s, ns);
                header = buf[i++];
            }

            if (header == (byte) 1) {
                int size = 0;
                // The size is a varint, 7 bits per byte, low bits first. It ends on a byte with
                // the high bit clear, or after the fifth byte (shift 28). Bits that land in the
                // sign make size negative, and the check below rejects that.
                for (int shift = 0; true; shift += 7) {
                    final byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0) {
                        break;
                    }
                }
                if (size < 0 || size > colferSizeMax) {
                    throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Log.level size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int start = i;
                // i moves past the payload before decoding. A size that runs beyond buf therefore
                // fails in the String constructor, and the catch below turns that into underflow
                // or SecurityException.
                i += size;
                this.level = new String(buf, start, size, StandardCharsets.UTF_8);
                header = buf[i++];
            }

            if (header == (byte) 2) {
                int size = 0;
                for (int shift = 0; true; shift += 7) {
                    final byte b = buf[i++];
                    size |= (b & 0x7f) << shift;
                    if (shift == 28 || b >= 0) {
                        break;
                    }
                }
                if (size < 0 || size > colferSizeMax) {
                    throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Log.message size %d exceeds %d UTF-8 bytes", size, colferSizeMax));
                }
                int start = i;
                i += size;
                this.message = new String(buf, start, size, StandardCharsets.UTF_8);
                header = buf[i++];
            }

            // A leftover header lands here, including one that is out of order or repeated.
            if (header != (byte) 0x7f) {
                throw new InputMismatchException(String.format("colfer: unknown header at byte %d", i - 1));
            }
        } catch (final Throwable e) {
            // If reading ran past end while the window is under the limit, more bytes could
            // complete the record, so this is underflow. If the span exceeds the limit, it is a
            // SecurityException. Other errors, such as the unknown-header one, pass through
            // unchanged.
            if (i > end && end - offset < colferSizeMax) {
                throw new BufferUnderflowException();
            }
            if (i < 0 || i - offset > colferSizeMax) {
                throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Log exceeds %d bytes", colferSizeMax));
            }
            if (i > end) {
                throw new BufferUnderflowException();
            }
            throw e;
        }

        // The same checks run again after success, because reads past end inside buf do not throw.
        // The returned position is one past the terminator.
        if (i > end && end - offset < colferSizeMax)  {
            throw new BufferUnderflowException();
        }
        if (i < 0 || i - offset > colferSizeMax) {
            throw new SecurityException(String.format("colfer: ixtario/apm/client/protocol.Log exceeds %d bytes", colferSizeMax));
        }
        if (i > end) {
            throw new BufferUnderflowException();
        }
        return i;
    }

    /**
     * These defaults match what marshal omits, so a new Log encodes to the terminator alone and
     * decodes back equal.
     */
    private void init() {
        timestamp = java.time.Instant.EPOCH;
        level = "";
        message = "";
    }

    /**
     * The fields are public and unchecked. A null field makes marshal and marshalFit throw
     * NullPointerException, while equals and hashCode accept it.
     */
    public java.time.Instant timestamp;

    public String level;

    public String message;

    /** Default constructor */
    public Log() {
        init();
    }

    @Override
    public final int hashCode() {
        // Folds the fields with factor 31 in a fixed order and skips nulls, so it agrees with
        // equals.
        int h = 1;
        if (timestamp != null) h = 31 * h + timestamp.hashCode();
        if (level != null) h = 31 * h + level.hashCode();
        if (message != null) h = 31 * h + message.hashCode();
        return h;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof Log && equals((Log) o);
    }

    /**
     * equals(Object) calls this typed overload. A null field equals only another null field.
     */
    public final boolean equals(final Log o) {
        if (o == null) return false;
        if (o == this) return true;
        return (this.timestamp == null ? o.timestamp == null : this.timestamp.equals(o.timestamp))
                && (this.level == null ? o.level == null : this.level.equals(o.level))
                && (this.message == null ? o.message == null : this.message.equals(o.message));
    }

}
