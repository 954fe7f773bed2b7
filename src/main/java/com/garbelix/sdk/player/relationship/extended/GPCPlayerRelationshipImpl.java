/*
 * Records a player's actions on a relationship panel by passing each one to a relationship service
 * and relaying the service's result to the caller's callback. Each of the three record methods
 * wraps the caller's callback in a CallbackInvoker and hands the service an anonymous callback
 * that forwards to that invoker. They differ only in the action string: the caller's own value, or
 * a fixed value for closing or opening the panel.
 */
package com.garbelix.sdk.player.relationship.extended;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.player.relationship.GPCPlayerRelationship;
import com.garbelix.sdk.player.relationship.GPCPlayerRelationshipRecordPanelActionCallback;
import com.garbelix.sdk.player.relationship.internal.service.IPlayerRelationshipService;
import com.garbelix.sdk.player.relationship.internal.service.PlayerRelationshipService;
import com.garbelix.util.LogUtils;

/**
 * The default implementation of GPCPlayerRelationship.
 */
public class GPCPlayerRelationshipImpl implements GPCPlayerRelationship {
	
	/**
	 * Holds the caller's callback and delivers each result to it. Any exception the callback
	 * throws is logged here instead of propagating back into the service. A null callback is
	 * stored as given, so dispatchResult then hits a NullPointerException inside the try and only
	 * the log entry remains.
	 */
	public static class CallbackInvoker {
		
		public static final String TAG = "GPCPlayerRelationshipImpl";
		
		public final GPCPlayerRelationshipRecordPanelActionCallback callback;
		
		public CallbackInvoker(final GPCPlayerRelationshipRecordPanelActionCallback callback) {
			this.callback = callback;
		}
		
		public void dispatchResult(final GPCException exception) {
			try {
				this.callback.onResult(exception);
			} catch (Exception e) {
				LogUtils.e(TAG, "callback.onResult", e);
			}
		}
	}
	
	/**
	 * Public and non-final, so the service can be replaced after construction. Every record method
	 * reads this field at call time, so a replacement affects all later calls.
	 */
	public IPlayerRelationshipService relationshipService = new PlayerRelationshipService();

	@Override
	public void recordPanelAction(final String playerUniqueId, final String panelAction,
								  final GPCPlayerRelationshipRecordPanelActionCallback callback) {
		final CallbackInvoker invoker = new CallbackInvoker(callback);
		this.relationshipService.reportPlayerRelationshipPanelAction(playerUniqueId, panelAction,
				new GPCPlayerRelationshipRecordPanelActionCallback() {
			@Override
			public void onResult(final GPCException exception) {
				invoker.dispatchResult(exception);
			}
		});
	}
	
	@Override
	public void recordPanelClosed(final String playerUniqueId,
								  final GPCPlayerRelationshipRecordPanelActionCallback callback) {
		final CallbackInvoker invoker = new CallbackInvoker(callback);
		// Fixed action value for a close event. recordPanelOpen uses the same service call with
		// its own fixed value.
		this.relationshipService.reportPlayerRelationshipPanelAction(playerUniqueId, "close",
				new GPCPlayerRelationshipRecordPanelActionCallback() {
			@Override
			public void onResult(final GPCException exception) {
				invoker.dispatchResult(exception);
			}
		});
	}
	
	@Override
	public void recordPanelOpen(final String playerUniqueId,
								final GPCPlayerRelationshipRecordPanelActionCallback callback) {
		final CallbackInvoker invoker = new CallbackInvoker(callback);
		this.relationshipService.reportPlayerRelationshipPanelAction(playerUniqueId, "popup",
				new GPCPlayerRelationshipRecordPanelActionCallback() {
			@Override
			public void onResult(final GPCException exception) {
				invoker.dispatchResult(exception);
			}
		});
	}
}
