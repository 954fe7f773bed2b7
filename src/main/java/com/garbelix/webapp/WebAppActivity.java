package com.garbelix.webapp;

import com.garbelix.operations.base.BaseWebActivity;

/**
 * The web Activity the operations web apps (ticket, live chat, ...) are shown in.
 */
public class WebAppActivity extends BaseWebActivity {
}
