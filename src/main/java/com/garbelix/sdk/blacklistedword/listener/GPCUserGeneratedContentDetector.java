/*
 * A contract for checking user content; the overloads add a payload, then a data id and type, and
 * all of them report through GPCDetectResultListener.
 */
package com.garbelix.sdk.blacklistedword.listener;

public interface GPCUserGeneratedContentDetector {

    void detect(String content, GPCDetectResultListener completeHandler);

    void detect(String content, String payload, GPCDetectResultListener completeHandler);

    void detect(String content, String dataId, String dataType, String payload, GPCDetectResultListener completeHandler);
}
