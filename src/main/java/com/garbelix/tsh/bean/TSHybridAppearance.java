package com.garbelix.tsh.bean;

import com.garbelix.webapp.bean.WebAppAppearance;

/**
 * The appearance of the ticket panel.
 */
public class TSHybridAppearance extends WebAppAppearance {
}
