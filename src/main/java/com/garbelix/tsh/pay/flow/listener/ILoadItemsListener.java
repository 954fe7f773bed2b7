/*
 * Callback receiving a load's outcome as a GPCException and the game items that were loaded.
 */
package com.garbelix.tsh.pay.flow.listener;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.List;

public interface ILoadItemsListener {

    void onPaymentItemsLoadFinished(GPCException e, List<GPCGameItem> items);
}
