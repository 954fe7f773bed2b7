/*
 * Sends event packets to an AWS Kinesis stream through a KinesisRecorder that keeps records on
 * disk in the directory given by the subclass's cacheDir. The constructor builds the recorder from
 * the StreamConfig's static credentials, region and stream name. If any step throws, the error is
 * logged and the recorder stays null, so later write, flush and purgeBuffer calls do nothing. Each
 * of those three methods hands its work to EventCollectionExcutor and logs rather than rethrows
 * failures, so the caller returns before the record is saved, sent or deleted.
 */
package com.garbelix.sdk.eventcollection.internal

import com.garbelix.aws.AmazonClientException
import com.garbelix.aws.auth.AWSCredentials
import com.garbelix.aws.internal.StaticCredentialsProvider
import com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder.DeadLetterListener
import com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder
import com.garbelix.aws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig
import com.garbelix.aws.regions.Regions
import com.garbelix.sdk.eventcollection.internal.bean.EventPacket
import com.garbelix.sdk.eventcollection.internal.bean.StreamConfig
import com.garbelix.util.LogUtils
import java.io.File

/**
 * Android SDKで実際にイベントを送信するストリーム実装.
 * AWS KinesisRecorderで送信を行う。
 */
abstract class AWSKinesisStream(config: StreamConfig): IStreamService {

    private var streamName: String? = null
    private var kinesisRecorder: KinesisRecorder? = null

    /**
     * Any exception here, including one from an unrecognised region name, is caught below and
     * leaves kinesisRecorder null.
     */
    init {
        try {
            streamName = config.streamName
            val credentialsProvider = StaticCredentialsProvider(object : AWSCredentials {
                override fun getAWSAccessKeyId(): String = config.accessKeyId

                override fun getAWSSecretKey(): String = config.secretKey
            })
            val cfg: KinesisRecorderConfig = KinesisRecorderConfig()
            // Records the recorder gives up on are only logged by stream name; their contents are
            // not kept.
            cfg.withDeadLetterListener(object : DeadLetterListener {
                override fun onRecordsDropped(streamName: String?, records: MutableList<ByteArray>?) {
                    LogUtils.e(TAG, "records dropped, streamName: $streamName")
                }
            })
            kinesisRecorder = KinesisRecorder(File(cacheDir), Regions.fromName(config.region), credentialsProvider, cfg)
        } catch (e: Exception) {
            LogUtils.e(TAG, "", e)
        }

    }

    override fun flush() {
        LogUtils.d(TAG, "flush streamName: $streamName")
        // submitAllRecords sends the records buffered by earlier write calls.
        EventCollectionExcutor.instance().execute {
            LogUtils.d(TAG, "flush in Work Thread")
            try {
                kinesisRecorder?.submitAllRecords()
            } catch (e: AmazonClientException) {
                LogUtils.e(TAG, "", e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }
        }
    }

    override fun purgeBuffer() {
        LogUtils.d(TAG, "purgeBuffer")
        EventCollectionExcutor.instance().execute {
            LogUtils.d(TAG, "purgeBuffer in Work Thread")
            try {
                // Deletes the buffered records without sending them.
                kinesisRecorder?.deleteAllRecords()
            } catch (e: AmazonClientException) {
                LogUtils.e(TAG, "", e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }
        }
    }

    override fun write(packet: EventPacket) {
        LogUtils.d(TAG, "write")
        EventCollectionExcutor.instance().execute {
            LogUtils.d(TAG, "write in Work Thread")
            try {
                // The packet is serialised with stringify and saved locally under streamName; it
                // reaches the stream only on a later flush.
                kinesisRecorder?.saveRecord(packet.stringify(), streamName)
            } catch (e: AmazonClientException) {
                LogUtils.e(TAG, "", e)
            } catch (e: Exception) {
                LogUtils.e(TAG, "", e)
            }
        }
    }

    /**
     * Directory for the recorder's on-disk record store, read once while the constructor runs.
     */
    abstract val cacheDir: String

    companion object {
        const val TAG = "AWSKinesisStream"
    }

}
