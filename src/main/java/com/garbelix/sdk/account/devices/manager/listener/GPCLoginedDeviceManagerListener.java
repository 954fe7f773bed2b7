package com.garbelix.sdk.account.devices.manager.listener;

/**
 * Told of what the player does in the logged-in devices panel.
 */
public interface GPCLoginedDeviceManagerListener {
}
