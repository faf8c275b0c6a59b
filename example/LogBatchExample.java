/*
 * Command-line demo of the batch codec over standard streams. With "encode", each further argument
 * becomes one resource tag and each stdin line of the form "instant level message" becomes one
 * log, and all input is written to stdout as a single batch. With "decode", batches are read from
 * stdin until next returns null. Each batch is printed as the word "batch", then its tags as
 * key=value, then its logs in the input line format.
 */
import ixtario.apm.client.protocol.Log;
import ixtario.apm.client.protocol.LogBatch;
import ixtario.apm.client.protocol.Tag;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Encodes log lines into a LogBatch, or decodes batches back: see the README. */
public class LogBatchExample {

    public static void main(String[] args) throws IOException {
        if (args[0].equals("encode")) {
            LogBatch batch = new LogBatch();
            batch.resource = new Tag[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                // Limit 2 keeps any later '=' in the value, so "a=b=c" gives key "a" and value
                // "b=c". An argument without '=' fails on keyValue[1].
                String[] keyValue = args[i].split("=", 2);
                batch.resource[i - 1] = new Tag().withKey(keyValue[0]).withValue(keyValue[1]);
            }
            List<Log> logs = new ArrayList<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                // Limit 3 keeps spaces in the message, so "... ERROR disk full" gives level
                // "ERROR" and message "disk full". parts[0] must be an ISO-8601 instant for
                // Instant.parse.
                String[] parts = line.split(" ", 3);
                Log log = new Log();
                log.timestamp = Instant.parse(parts[0]);
                log.level = parts[1];
                log.message = parts[2];
                logs.add(log);
            }
            batch.logs = logs.toArray(new Log[0]);
            batch.marshal(System.out, null);
        } else if (args[0].equals("decode")) {
            LogBatch.Unmarshaller batches = new LogBatch.Unmarshaller(System.in, null);
            for (LogBatch batch; (batch = batches.next()) != null; ) {
                System.out.println("batch");
                for (Tag tag : batch.resource) System.out.println(tag.key + "=" + tag.value);
                for (Log log : batch.logs) System.out.println(log.timestamp + " " + log.level + " " + log.message);
            }
        }
    }
}
