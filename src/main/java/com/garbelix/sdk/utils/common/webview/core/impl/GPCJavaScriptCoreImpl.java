/*
 * Routes calls coming from JavaScript to native handlers held by registered bridges, and reports
 * bridge versions. call answers the built-in version query itself; otherwise it searches the
 * bridges in registration order and hands the call to the first matching handler. It replies with
 * an error object when nothing matches or an exception escapes. The same bridge list feeds the
 * version methods, which format each bridge's name and version as a map, an HTTP header, a query
 * string or a user-agent fragment. Lookups read the list at call time, so bridges must be
 * registered before their calls arrive.
 */
package com.garbelix.sdk.utils.common.webview.core.impl;

import android.text.TextUtils;

import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptBridge;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptCore;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandler;
import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandlerCallback;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptCaller;
import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptResponser;
import com.garbelix.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 统一向外提供的JS与原生的交互类：
 *
 * 一般来讲，直接使用的是这个类
 * @ClassName GPCJavaScriptCoreImpl
 */
public class GPCJavaScriptCoreImpl implements GPCJavaScriptCore {
    private static final String KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION = "BridgeCore.GetJSBridgeVersion";

    private static final String TAG = "GPCJavaScriptCoreImpl";

    /**
     * Order matters: it decides which bridge wins when two register the same handler name, and the
     * order of entries in the header, query and user-agent strings. Duplicates are not rejected.
     */
    private List<GPCJavaScriptBridge> bridges = new ArrayList<>();

    /**
     * 构造函数
     */
    public GPCJavaScriptCoreImpl() {

    }

    /**
     * 分发JS的调用
     *
     * @param caller             GPCJavaScriptCaller
     * @param handlerCalledInJS  GPCJavaScriptHandlerCallback 返回结果的回调
     */
    @Override
    public void call(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback handlerCalledInJS) {
        LogUtils.d(TAG, "call: " + caller.toString());
        try {
            // The version query is answered here before any bridge is searched, so a bridge that
            // registers the same name never receives it.
            if (KEY_HANDLER_BRIDGE_CORE_GET_JS_BRIDGE_VERSION.equals(caller.getHandler())) {

                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);

                Map<String, String> versionInfo = getJavaScriptBridgeVersion();
                responser.putDataParameter(new JSONObject(versionInfo));
                responser.setSuccessParameter();
                handlerCalledInJS.onResponse(responser);

            } else {
                // 遍历所有注册的JavaScriptBridge，找到对应方法的call
                for (GPCJavaScriptBridge bridge : bridges) {
                    HashMap<String, GPCJavaScriptHandler> javaScriptBridge = bridge.getRegister();
                    // With an empty handler name the method logs and returns on the first bridge
                    // without sending any reply. With no bridges registered the loop is skipped,
                    // and the unregistered-handler error below is sent instead.
                    if (!TextUtils.isEmpty(caller.getHandler())) {
                        GPCJavaScriptHandler javaScriptHandler = javaScriptBridge.get(caller.getHandler());
                        if (javaScriptHandler != null) {
                            // 找到方法，直接调用
                            LogUtils.d(TAG, "find handler: " + caller.getHandler()
                                    + " in bridge: " + bridge.getBridgeName()
                                    + " and call it");
                            // The handler owns the reply from here and calls the callback itself;
                            // returning stops the search, so later bridges are not consulted.
                            javaScriptHandler.handle(caller, handlerCalledInJS);
                            return;
                        }
                    } else {
                        LogUtils.e(TAG, "call: handler is null");
                        return;
                    }
                }
                // 到这里说明没有找到方法，需要将异常信息返回JS层
                GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
                // Code 100404 with the handler name in the message; the reply goes to the caller's
                // response handler.
                responser.setFailedParameter("100404",
                        "Unregistered handler: " + caller.getHandler());
                handlerCalledInJS.onResponse(responser);
            }
        } catch (Exception e) {
            // 抓获意外的异常也将异常信息返回JS层
            LogUtils.e(TAG, "call: ", e);
            // Any exception thrown synchronously inside call, including one from a bridge handler,
            // is reported as code 100405 carrying the exception message.
            GPCJavaScriptResponser responser = new GPCJavaScriptResponser(caller);
            responser.setFailedParameter("100405",
                    e.getMessage());
            handlerCalledInJS.onResponse(responser);
        }
    }

    /**
     * 获取JS版本详细Map
     *
     */
    @Override
    public Map<String, String> getJavaScriptBridgeVersion() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        // A HashMap keeps no bridge order, and two bridges with the same name leave only the later
        // one's version.
        Map<String, String> ret = new HashMap<>();
        for (GPCJavaScriptBridge bridge : bridges) {
            ret.put(bridge.getBridgeName(), bridge.getBridgeVersion());
        }
        return ret;
    }

    /**
     * 获取JS版本字符串给Http Header
     */
    @Override
    public Map<String, String> getJavaScriptBridgeVersionInHeader() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        StringBuilder temp = new StringBuilder();
        for (GPCJavaScriptBridge bridge : bridges) {
            // Each entry ends with a semicolon, so bridges A at 1.0 and B at 2.0 give A/1.0;B/2.0;
            // under the key x_gpc_jsbridge.
            temp.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion()).append(";");
        }
        Map<String, String> ret = new HashMap<>();
        ret.put("x_gpc_jsbridge", temp.toString());
        return ret;
    }

    /**
     * 获取JS版本字符串给Http Queries
     */
    @Override
    public String getJavaScriptBridgeVersionInQueries() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        StringBuilder temp = new StringBuilder();
        for (GPCJavaScriptBridge bridge : bridges) {
            temp.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion()).append(";");
        }
        // Same text as the header form with the key prefixed, for example
        // x_gpc_jsbridge=A/1.0;B/2.0; and the value is not URL-encoded here.
        String ret = "x_gpc_jsbridge=" + temp.toString();
        LogUtils.d(TAG, "getJavaScriptBridgeVersionInQueries: " + ret);
        return ret;
    }

    /**
     * 获取JS版本字符串给UserAgent
     */
    @Override
    public String getJavaScriptBridgeVersionInUserAgent() {
        if (bridges == null || bridges.isEmpty()) {
            return null;
        }
        // Unlike the header and query forms, A at 1.0 and B at 2.0 give A/1.0;B/2.0 with no
        // trailing semicolon.
        StringBuilder temp = new StringBuilder();
        for (Iterator<GPCJavaScriptBridge> iterator = bridges.iterator(); iterator.hasNext(); ) {
            GPCJavaScriptBridge bridge = iterator.next();
            temp.append(bridge.getBridgeName()).append("/").append(bridge.getBridgeVersion());
            // 最后一个之后不加分隔符
            if (iterator.hasNext()) {
                temp.append(";");
            }
        }
        return temp.toString();
    }

    /**
     * 注册一个 GPCJavaScriptBridge
     *
     * @param javaScriptBridge  GPCJavaScriptBridge
     *
     */
    @Override
    public void registerJavaScriptBridge(GPCJavaScriptBridge javaScriptBridge) {
        LogUtils.d(TAG, "registerJavaScriptBridge: " + javaScriptBridge.getBridgeName());
        // The same bridge can be added twice; it is then searched twice and listed twice in the
        // version strings.
        bridges.add(javaScriptBridge);
    }

    /**
     * 移除所有JavaScriptBridge
     *
     */
    @Override
    public void removeAllJavaScriptBridge() {
        LogUtils.d(TAG, "removeAllJavaScriptBridge");
        bridges.clear();
    }

    /**
     * 移除一个JavaScriptBridge
     *
     * @param javaScriptBridge GPCJavaScriptBridge
     *
     */
    @Override
    public void removeJavaScriptBridge(GPCJavaScriptBridge javaScriptBridge) {
        LogUtils.d(TAG, "removeJavaScriptBridge: " + javaScriptBridge.getBridgeName());
        // List removal matches by equals and drops only the first occurrence.
        bridges.remove(javaScriptBridge);
    }
}
