// Stand-in paths for the event collection: the Kinesis service's PutRecords, which the Kinesis recorder's stand-in
// (stubs/main, com.garbelix.aws) submits its records to. The records are kept in memory, per stream.
package com.garbelix.standin;

import com.garbelix.standin.StandInServer.Reply;
import com.garbelix.standin.StandInServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventRoutes {

    /** The access key id and region of an AWS credential scope ("key/yyyyMMdd/region/kinesis/aws4_request"). */
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/\\s]+)/\\d{8}/([^/\\s]+)/kinesis/aws4_request");
    private static final Pattern STREAM_NAME = Pattern.compile("[a-zA-Z0-9_.-]{1,128}");

    private static final Map<String, List<String>> records = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong();

    static void register() {
        StandInServer.route("/kinesis/", EventRoutes::putRecords);
    }

    /** The data of the records that the stream got, oldest first. */
    public static List<String> records(String streamName) {
        List<String> list = records.get(streamName);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static Reply putRecords(Request request) throws Exception {
        if (!"Kinesis_20131202.PutRecords".equals(request.headers.get("x-amz-target"))) {
            return error("UnknownOperationException", "unknown operation");
        }
        // The SigV4 signature itself is never verified, unlike Kinesis, which rejects a mismatched
        // one.
        Matcher credential = CREDENTIAL.matcher(request.headers.getOrDefault("authorization", ""));
        if (!credential.find()) {
            return error("MissingAuthenticationTokenException", "no credential");
        }
        JSONObject body = new JSONObject(request.bodyString());
        String streamName = body.optString("StreamName");
        if (!STREAM_NAME.matcher(streamName).matches()) {
            return error("ValidationException", "invalid stream name: " + streamName);
        }
        JSONArray input = body.optJSONArray("Records");
        if (input == null || input.length() == 0) {
            return error("ValidationException", "no records");
        }
        // An unknown stream is created on its first put, unlike Kinesis, which answers
        // ResourceNotFoundException.
        List<String> stream = records.computeIfAbsent(streamName, name -> new CopyOnWriteArrayList<>());
        JSONArray output = new JSONArray();
        for (int i = 0; i < input.length(); i++) {
            // PartitionKey is neither required nor used here, unlike Kinesis, which rejects
            // records lacking one.
            byte[] data = Base64.getDecoder().decode(input.getJSONObject(i).getString("Data"));
            stream.add(new String(data, StandardCharsets.UTF_8));
            output.put(new JSONObject().put("SequenceNumber", String.valueOf(sequence.incrementAndGet()))
                    .put("ShardId", "shardId-000000000000"));
        }
        return Reply.json(200, new JSONObject().put("FailedRecordCount", 0).put("Records", output).toString());
    }

    private static Reply error(String type, String message) {
        return Reply.json(400, "{\"__type\":\"" + type + "\",\"message\":\"" + message.replace("\"", "'") + "\"}");
    }
}
