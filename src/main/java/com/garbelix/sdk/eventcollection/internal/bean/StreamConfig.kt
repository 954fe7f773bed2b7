package com.garbelix.sdk.eventcollection.internal.bean

/**
 * The Kinesis stream that one client writes to, and the keys it writes with.
 */
class StreamConfig {
    /**
     * Each field is a non-null String, so any field not filled in stays "".
     */
    var accessKeyId: String = ""
    var secretKey: String = ""
    var region: String = ""
    var streamName: String = ""
}
