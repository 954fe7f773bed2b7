// Stand-in for the AWS Mobile SDK's DeadLetterListener (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder;

import java.util.List;

/**
 * Told of the records that the recorder gave up on, with the stream they were for.
 */
public interface DeadLetterListener {

    void onRecordsDropped(String streamName, List<byte[]> records);
}
