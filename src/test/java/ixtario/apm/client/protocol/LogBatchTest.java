/*
 * Exercises the Log, Tag and LogBatch codecs through byte arrays and streams. It covers round
 * trips, a fixed encoding of one log, several batches in one stream, both timestamp widths,
 * multi-byte text, and Java serialization. It also checks that truncated, unknown and oversized
 * input is rejected. The static helpers build a fixed batch of two tags and two logs, and
 * encode(Log) sizes its buffer with marshalFit.
 */
package ixtario.apm.client.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.InputMismatchException;
import org.junit.Test;

public class LogBatchTest {

    static Log log(String timestamp, String level, String message) {
        Log l = new Log();
        l.timestamp = Instant.parse(timestamp);
        l.level = level;
        l.message = message;
        return l;
    }

    /**
     * Each call builds a new, equal object, so a test can compare decoded data against an
     * independent copy or change one copy freely.
     */
    static LogBatch batch() {
        LogBatch b = new LogBatch();
        b.resource = new Tag[] {new Tag().withKey("service").withValue("checkout"), new Tag().withKey("host").withValue("web-1")};
        b.logs = new Log[] {log("2026-12-12T07:00:00.5Z", "ERROR", "disk full"), log("2026-12-12T07:00:01Z", "INFO", "ok")};
        return b;
    }

    static byte[] encode(LogBatch b) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.marshal(out, new byte[4]);
        return out.toByteArray();
    }

    static byte[] encode(Log l) {
        // marshalFit is only an upper bound, so the array is trimmed to the end offset that
        // marshal returns.
        byte[] buf = new byte[l.marshalFit()];
        return Arrays.copyOf(buf, l.marshal(buf, 0));
    }

    /**
     * Turns space-separated hex pairs into the expected bytes.
     */
    static byte[] hex(String s) {
        String[] parts = s.split(" ");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    @Test
    public void encodesAndDecodesABatch() throws Exception {
        byte[] bytes = encode(batch());
        LogBatch back = new LogBatch();
        // unmarshal must consume exactly the bytes that were written.
        assertEquals(bytes.length, back.unmarshal(bytes, 0));
        assertEquals(batch(), back);
        assertArrayEquals(hex("00 6b 1c f0 f0 1d cd 65 00 01 05 45 52 52 4f 52 02 09 64 69 73 6b 20 66 75 6c 6c 7f"),
                encode(batch().logs[0]));
    }

    @Test
    public void readsBatchesFromAStream() throws Exception {
        LogBatch second = batch();
        second.logs = new Log[] {log("2026-12-12T08:00:00Z", "WARN", "slow")};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encode(batch()));
        out.write(encode(second));
        byte[] bytes = out.toByteArray();

        LogBatch.Unmarshaller u = new LogBatch.Unmarshaller(new ByteArrayInputStream(bytes), new byte[4]);
        assertEquals(batch(), u.next());
        assertEquals(second, u.next());
        assertNull(u.next());

        // Dropping the final byte leaves the first batch whole but the second incomplete, and next
        // must throw InputMismatchException for it.
        LogBatch.Unmarshaller cut = new LogBatch.Unmarshaller(new ByteArrayInputStream(bytes, 0, bytes.length - 1), new byte[4]);
        assertEquals(batch(), cut.next());
        assertThrows(InputMismatchException.class, cut::next);
    }

    @Test
    public void encodesTimestampsOutsideThe32BitRange() {
        // One second before the epoch has negative seconds, so it takes the eight-byte 0x80 form
        // even though it is close to zero.
        assertArrayEquals(hex("80 ff ff ff ff ff ff ff ff 00 00 00 00 7f"), encode(log("1969-12-31T23:59:59Z", "", "")));

        // 2^32 seconds after the epoch falls around the year 2106, so 2200 also takes the
        // eight-byte form, here with nonzero nanoseconds.
        Log late = log("2200-01-01T00:00:00.123456789Z", "INFO", "late");
        Log back = new Log();
        byte[] bytes = encode(late);
        back.unmarshal(bytes, 0, bytes.length);
        assertEquals(late, back);

        // The epoch and the empty message are omitted, which leaves only the level field and the
        // terminator.
        assertArrayEquals(hex("01 01 78 7f"), encode(log("1970-01-01T00:00:00Z", "x", "")));
    }

    @Test
    public void tagTextRoundTrips() throws Exception {
        char[] longValue = new char[200];
        Arrays.fill(longValue, 'v');
        // The key mixes 2-byte, 3-byte and surrogate-pair characters. The 200 'v' chars make a
        // 200-byte value, above 127.
        Tag t = new Tag().withKey("é€\uD83D\uDE00").withValue(new String(longValue));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.marshal(out, null);
        assertEquals(t, new Tag.Unmarshaller(new ByteArrayInputStream(out.toByteArray()), null).next());
    }

    @Test
    public void javaSerializationKeepsTheBatch() throws Exception {
        for (Object o : new Object[] {batch(), batch().resource[0]}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new ObjectOutputStream(out).writeObject(o);
            byte[] bytes = out.toByteArray();
            assertEquals(o, new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());

            // the stream ends with the Colfer length, the Colfer bytes and the end-of-block marker
            int at = 0;
            while (ByteBuffer.wrap(bytes).getInt(at) != bytes.length - at - 5) at++;
            // The search above finds the first offset whose big-endian int equals the bytes after
            // it minus 5 (four length bytes plus the marker). Filling those four bytes with 0xff
            // makes the length read as -1, and readObject must then throw SecurityException.
            Arrays.fill(bytes, at, at + 4, (byte) 0xff);
            assertThrows(SecurityException.class, () -> new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject());
        }
    }

    @Test
    public void rejectsBadInput() {
        byte[] bytes = encode(batch().logs[0]);
        // Cutting the last 3 bytes removes the terminator and part of the message, so decoding
        // runs past end and must throw underflow.
        assertThrows(BufferUnderflowException.class, () -> new Log().unmarshal(bytes, 0, bytes.length - 3));
        assertThrows(InputMismatchException.class, () -> new LogBatch().unmarshal(hex("05 7f"), 0));
        // a resource count of colferListMax + 1 (65537) as a varint
        assertThrows(SecurityException.class, () -> new LogBatch().unmarshal(hex("00 81 80 04 7f"), 0));

        // The entries are left null; the list count alone must lead to IllegalStateException.
        LogBatch tooMany = new LogBatch();
        tooMany.resource = new Tag[LogBatch.colferListMax + 1];
        assertThrows(IllegalStateException.class, () -> tooMany.marshal(new byte[16], 0));
    }
}
