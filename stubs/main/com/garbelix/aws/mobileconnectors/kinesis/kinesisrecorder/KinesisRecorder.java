// Stand-in for the AWS Mobile SDK's KinesisRecorder (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder;

import com.garbelix.aws.AmazonClientException;
import com.garbelix.aws.auth.AWSCredentials;
import com.garbelix.aws.internal.StaticCredentialsProvider;
import com.garbelix.aws.regions.Regions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Keeps the records it is given in a file of its directory until they are submitted or deleted.
 * Submitting sends each stream's records in one PutRecords request to the Kinesis stand-in of the
 * stand-in server (stubs/server, EventRoutes) on the loopback address. A stream whose records the
 * service rejects (a 4xx answer) has them dropped and reported to the dead-letter listener; when the
 * service cannot be reached or fails (5xx), the records are kept for the next submit and
 * AmazonClientException is thrown. The request names the access key and region in its
 * Authorization header but is not signed.
 */
public class KinesisRecorder {

    /** The stand-in server's port (StandInServer.PORT in stubs/server). */
    private static final int STAND_IN_PORT = 17990;
    private static final String RECORDS_FILE = "kinesis_records";
    private static final int TIMEOUT_MS = 10000;

    private final File recordsFile;
    private final Regions region;
    private final StaticCredentialsProvider credentialsProvider;
    private final KinesisRecorderConfig config;

    public KinesisRecorder(File directory, Regions region, StaticCredentialsProvider credentialsProvider,
                           KinesisRecorderConfig config) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new AmazonClientException("cannot make the directory " + directory);
        }
        this.recordsFile = new File(directory, RECORDS_FILE);
        this.region = region;
        this.credentialsProvider = credentialsProvider;
        this.config = config;
    }

    /**
     * Appends the record to the file: one line each, the stream name, a tab, the data in Base64.
     */
    public synchronized void saveRecord(String data, String streamName) {
        if (streamName == null || streamName.isEmpty()) {
            throw new IllegalArgumentException("no stream name");
        }
        String line = streamName + "\t"
                + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "\n";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(recordsFile, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException e) {
            throw new AmazonClientException("cannot save the record", e);
        }
    }

    public synchronized void submitAllRecords() {
        Map<String, List<String>> byStream = new LinkedHashMap<>();
        for (String line : readLines()) {
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                continue;
            }
            String stream = line.substring(0, tab);
            if (!byStream.containsKey(stream)) {
                byStream.put(stream, new ArrayList<String>());
            }
            byStream.get(stream).add(line.substring(tab + 1));
        }
        List<String> kept = new ArrayList<>();
        AmazonClientException failure = null;
        for (Map.Entry<String, List<String>> entry : byStream.entrySet()) {
            String stream = entry.getKey();
            List<String> records = entry.getValue();
            try {
                int status = putRecords(stream, records);
                // Only the HTTP status is read here. With a 2xx answer, every record of the stream
                // is taken as delivered, even if the answer body reports some as failed. Kinesis
                // PutRecords can answer 200 with FailedRecordCount and per-record errors, and the
                // SDK's recorder keeps those failed records for a later submit.
                if (status >= 200 && status < 300) {
                    continue;
                }
                if (status >= 400 && status < 500) {
                    DeadLetterListener listener = config == null ? null : config.getDeadLetterListener();
                    if (listener != null) {
                        List<byte[]> dropped = new ArrayList<>();
                        for (String record : records) {
                            dropped.add(Base64.getDecoder().decode(record));
                        }
                        listener.onRecordsDropped(stream, dropped);
                    }
                    continue;
                }
                failure = new AmazonClientException("PutRecords of " + stream + " failed: HTTP " + status);
            } catch (IOException | JSONException e) {
                failure = new AmazonClientException("PutRecords of " + stream + " failed", e);
            }
            for (String record : records) {
                kept.add(stream + "\t" + record);
            }
        }
        writeLines(kept);
        if (failure != null) {
            throw failure;
        }
    }

    public synchronized void deleteAllRecords() {
        if (recordsFile.exists() && !recordsFile.delete()) {
            throw new AmazonClientException("cannot delete " + recordsFile);
        }
    }

    private int putRecords(String stream, List<String> records) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (String record : records) {
            array.put(new JSONObject().put("Data", record).put("PartitionKey", UUID.randomUUID().toString()));
        }
        byte[] body = new JSONObject().put("StreamName", stream).put("Records", array).toString()
                .getBytes(StandardCharsets.UTF_8);

        AWSCredentials credentials = credentialsProvider.getCredentials();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String scope = credentials.getAWSAccessKeyId() + "/" + day.format(new Date()) + "/" + region.getName()
                + "/kinesis/aws4_request";

        URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), STAND_IN_PORT, "/kinesis/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
            connection.setRequestProperty("X-Amz-Target", "Kinesis_20131202.PutRecords");
            connection.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + scope);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                in.close();
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    private List<String> readLines() {
        List<String> lines = new ArrayList<>();
        if (!recordsFile.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(recordsFile),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            throw new AmazonClientException("cannot read the records", e);
        }
        return lines;
    }

    private void writeLines(List<String> lines) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(recordsFile, false), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write("\n");
            }
        } catch (IOException e) {
            throw new AmazonClientException("cannot keep the records", e);
        }
    }
}
