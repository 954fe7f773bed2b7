/*
 * Keeps an ordered list of GPCJavaScriptBridge objects and sends each incoming caller to the first
 * bridge whose register map holds the caller's handler name. The bridge-version query is answered
 * here without consulting the bridges. Any outcome except an empty handler name reaches the
 * callback, either from the bridge handler or as a failure reply built here. The other methods
 * report the registered bridges' names and versions in four formats.
 */
package com.garbelix.operations.web.core.impl;

import android.text.TextUtils;

import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.web.core.api.GPCJavaScriptBridge;
import com.garbelix.operations.web.core.api.GPCJavaScriptCore;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandler;
import com.garbelix.operations.web.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;
import com.garbelix.operations.web.core.bean.GPCJavaScriptResponser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GPCJavaScriptCoreImpl implements GPCJavaScriptCore {
    private static final String TAG = "GPCJavaScriptCoreImpl";

    /**
     * Checked before any registered bridge, so a bridge registering this same name is never
     * reached.
     */
    private static final String KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION = "BridgeCore.GetJSBridgeVersion";

    /**
     * Searched in registration order by call, so an earlier bridge wins a name clash.
     */
    private List<GPCJavaScriptBridge> bridges = new ArrayList<>();

    @Override
    public void call(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
        LogUtils.d(TAG, "call: " + caller.toString());
        try {
            if (KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION.equals(caller.getHandler())) {
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                Map<String, String> bridgeVersion = getJavaScriptBridgeVersion();
                // 转为JSONObject
                responser.putDataParameter(new JSONObject(bridgeVersion));
                responser.setSuccessParameter();
                callback.onResponse(responser);
                return;
            }
            for (GPCJavaScriptBridge bridge : bridges) { // 遍历所有的bridge
                HashMap<String, GPCJavaScriptHandler> handlers = bridge.getRegister(); // 获取所有的handler
                // Because this check sits inside the loop, an empty handler with at least one
                // bridge logs and returns without invoking the callback. With no bridges it falls
                // through to the 100404 reply.
                if (TextUtils.isEmpty(caller.getHandler())) { // 如果handler为空
                    LogUtils.e(TAG, "call: handler is null");
                    return;
                }
                GPCJavaScriptHandler handler = handlers.get(caller.getHandler()); // 获取对应的handler
                if (handler != null) { // 如果找到了
                    LogUtils.d(TAG, "find handler: " + caller.getHandler() + " in bridge: " + bridge.getBridgeName() + " and call it");
                    // The handler becomes responsible for answering through callback; returning
                    // stops the search.
                    handler.handle(caller, callback);
                    return;
                }
            }
            // 如果都没找到
            GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
            // 100404: could not find this handler
            responser.setFailedParameter("100404", "Unregistered handler: " + caller.getHandler());
            callback.onResponse(responser);
        } catch (Exception e) {
            LogUtils.e(TAG, "call: ", e);
            GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
            // Exceptions here, including those thrown from a bridge handler's handle, are reported
            // as 100405 to the caller's responseHandler.
            responser.setFailedParameter("100405", e.getMessage());
            callback.onResponse(responser);
        }
    }

    @Override
    public Map<String, String> getJavaScriptBridgeVersion() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (GPCJavaScriptBridge bridge : bridges) {
            map.put(bridge.getBridgeName(), bridge.getBridgeVersion());
        }
        return map;
    }

    @Override
    public Map<String, String> getJavaScriptBridgeVersionInHeader() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        StringBuilder map = new StringBuilder();
        for (GPCJavaScriptBridge bridge : bridges) {
            map.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion()).append(";");
        }
        Map<String, String> result = new HashMap<>();
        result.put("x_gpc_jsbridge", map.toString());
        return result;
    }

    @Override
    public String getJavaScriptBridgeVersionInQueries() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        StringBuilder map = new StringBuilder();
        for (GPCJavaScriptBridge bridge : bridges) {
            map.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion()).append(";");
        }
        String result = "x_gpc_jsbridge=" + map;
        LogUtils.d(TAG, "getJavaScriptBridgeVersionInQueries: " + result);
        return result;
    }

    @Override
    public String getJavaScriptBridgeVersionInUserAgent() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        StringBuilder map = new StringBuilder();
        Iterator<GPCJavaScriptBridge> iterator = bridges.iterator();
        while (iterator.hasNext()) {
            GPCJavaScriptBridge bridge = iterator.next();
            map.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion());
            if (iterator.hasNext()) {
                map.append(";");
            }
        }
        return map.toString();
    }

    @Override
    public void registerJavaScriptBridge(GPCJavaScriptBridge bridge) {
        LogUtils.d(TAG, "registerJavaScriptBridge: " + bridge.getBridgeName());
        // Duplicates are not checked, so a bridge added twice appears twice;
        // removeJavaScriptBridge drops only the first equal entry.
        bridges.add(bridge);
    }

    @Override
    public void removeAllJavaScriptBridge() {
        LogUtils.d(TAG, "removeAllJavaScriptBridge");
        bridges.clear();
    }

    @Override
    public void removeJavaScriptBridge(GPCJavaScriptBridge bridge) {
        LogUtils.d(TAG, "removeJavaScriptBridge: " + bridge.getBridgeName());
        bridges.remove(bridge);
    }
}
