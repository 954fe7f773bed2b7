package com.garbelix.operations.utils

import android.content.Context

/**
 * The web view's own User-Agent followed by the SDK's part and, when there is one, the
 * JavaScript bridges (as com.garbelix.util's generateWebUA makes it).
 */
fun generateWebUA(context: Context, userAgent: String?, bridgeUA: String?): String {
    // A top-level Kotlin function, so Java callers reach it as UserAgentHelperKt.generateWebUA.
    return com.garbelix.util.generateWebUA(context, userAgent, bridgeUA)
}
