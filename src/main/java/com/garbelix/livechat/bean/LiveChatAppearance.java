package com.garbelix.livechat.bean;

import com.garbelix.webapp.bean.WebAppAppearance;

/**
 * The appearance of the live chat panel.
 */
public class LiveChatAppearance extends WebAppAppearance {
}
