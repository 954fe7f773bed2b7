// Stand-in for the AWS Mobile SDK's KinesisRecorderConfig (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder;

public class KinesisRecorderConfig {

    private DeadLetterListener deadLetterListener;

    public KinesisRecorderConfig withDeadLetterListener(DeadLetterListener listener) {
        this.deadLetterListener = listener;
        return this;
    }

    public DeadLetterListener getDeadLetterListener() {
        return deadLetterListener;
    }
}
