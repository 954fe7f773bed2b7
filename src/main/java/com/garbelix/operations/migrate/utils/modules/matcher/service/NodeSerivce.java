/*
 * Derives a host label from a base service name by CDN address type, for example "api" becomes
 * "api", "standby-api" or "api-snd".
 */
package com.garbelix.operations.migrate.utils.modules.matcher.service;

import com.garbelix.operations.migrate.SDKConstant;

public class NodeSerivce implements IURLService {

	protected SDKConstant.CDNType cdnType;
	protected String originalServiceName;

	public NodeSerivce(SDKConstant.CDNType cdnType, String originalServiceName) {
		this.cdnType = cdnType;
		this.originalServiceName = originalServiceName;
	}

	@Override
	public String service() {
		// Switching on a null cdnType throws NullPointerException. Any enum value not listed keeps
		// the name unchanged.
		switch (cdnType) {
			case STATIC_ADDRESS:
				return originalServiceName;
			case DYNAMIC_ADDRESS:
				return "standby-" + originalServiceName;
			case SND_ADDRESS:
				return originalServiceName + "-snd";
			default:
				return originalServiceName;
		}
	}
}
