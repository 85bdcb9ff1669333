/*
 * Exposes a Capacitor method that searches for devices over UDP on a port (default 41234) with a
 * fixed 5000 ms timeout, delegating the network work to MyUdpPluginImpl. With a non-empty clientId
 * it runs one targeted search; otherwise it searches for all devices and hands the result to
 * handleSearchResults, which may repeat the search once. Successful searches resolve the call with
 * a "devices" array, and exceptions reject it.
 */
package com.bralerix.qcb.udp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The web layer refers to the plugin by this registered name.
 */
@CapacitorPlugin(name = "MyUdpPlugin")
public class MyUdpPlugin extends Plugin {

    /**
     * One instance serves every call, and its search methods return results directly, so each
     * search occupies the calling thread until it ends.
     */
    private final MyUdpPluginImpl implementation = new MyUdpPluginImpl();
    
    // 重试配置
    private final int maxRetryCount = 1; // 最大重试次数（重试1次，总共2次搜索）

    @PluginMethod
    public void sendUdpBroadcast(PluginCall call) {
        Context context = getContext();
        int port = call.getInt("port", 41234);
        String clientId = call.getString("clientId");
        
        // 使用默认5秒超时
        long timeoutMs = 5000;
        
        Log.d("MyUdpPlugin", "🚀 开始 UDP 广播搜索，端口: " + port + "，超时: " + timeoutMs + "ms，clientId: " + (clientId != null ? clientId : "null"));

        try {
            // An empty clientId is treated like a missing one and selects the search-all path.
            if (clientId != null && !clientId.isEmpty()) {
                // 精准搜索模式：如果提供了 clientId，搜索到立即返回
                JSONObject device = implementation.searchDeviceByClientId(context, port, timeoutMs, clientId);
                               
                // 将单个设备包装在数组中
                JSONArray foundDevices = new JSONArray();
                // A null device leaves the array empty, so JavaScript still receives a "devices"
                // array.
                if (device != null) {
                    foundDevices.put(device);   
                }
                JSObject ret = new JSObject();
                ret.put("devices", foundDevices);
                Log.d("MyUdpPlugin", "✅ 精准搜索模式：返回结果，设备数: " + foundDevices.length());
                call.resolve(ret);
                // The targeted mode resolves after a single attempt and never retries.
                return;
            } else {
                // 搜索所有设备模式：如果没有提供 clientId，返回所有搜索到的设备
                Log.d("MyUdpPlugin", "🔍 搜索所有设备模式");
                JSONArray devices = implementation.searchAllDevices(context, port, timeoutMs);
                // Zero marks the first attempt for the retry counter.
                handleSearchResults(call, devices, port, timeoutMs, clientId, 0);
                return;
            }
        } catch (Exception e) {
            // Exceptions from either search path end up here.
            call.reject("UDP 搜索失败: " + e.getMessage());
        }
    }

    /**
     * 处理搜索结果，如果未找到设备则重试一次
     */
    private void handleSearchResults(PluginCall call, JSONArray devices, int port, long timeoutMs, String clientId, int retryCount) {
        Log.d("MyUdpPlugin", "📊 处理搜索结果，设备数: " + devices.length() + "，重试次数: " + retryCount + "/" + maxRetryCount);
        
        // For example, an empty first search with retryCount 0 schedules a retry, and an empty
        // retry arrives with retryCount 1, which is not below 1, so the empty array is resolved.
        if (devices.length() > 0) {
            // 找到设备，直接返回
            Log.d("MyUdpPlugin", "✅ 搜索到设备，返回结果");
            JSObject ret = new JSObject();
            ret.put("devices", devices);
            call.resolve(ret);
            return;
        }

        // 未找到设备，检查是否需要重试
        Log.d("MyUdpPlugin", "⚠️ 未搜索到设备，检查是否需要重试");
        if (retryCount < maxRetryCount) {
            Log.d("MyUdpPlugin", "🔄 准备重试，当前重试次数: " + retryCount);
            // 延迟1秒后重试
            final int finalRetryCount = retryCount + 1;
            // The retry is posted after 1000 ms to the looper of the thread this runs on,
            // Capacitor's plugin thread: on the main thread Android forbids the network. The call
            // stays pending until this lambda resolves or rejects it.
            new Handler(Looper.myLooper()).postDelayed(() -> {
                try {
                    // The context is fetched again at the time the delayed search runs.
                    JSONArray retryDevices = implementation.searchAllDevices(getContext(), port, timeoutMs);
                    handleSearchResults(call, retryDevices, port, timeoutMs, clientId, finalRetryCount);
                } catch (Exception e) {
                    call.reject("UDP 搜索失败: " + e.getMessage());
                }
            }, 1000); // 1秒后重试
        } else {
            // 最终结果：返回空数组（不返回null）
            Log.d("MyUdpPlugin", "❌ 重试次数用完");
            JSObject ret = new JSObject();
            // The array from the last attempt is passed through, so the result is an empty array
            // rather than null.
            ret.put("devices", devices); // 这时devices应该是空数组
            call.resolve(ret);
            Log.d("MyUdpPlugin", "✅ 已返回空结果");
        }
    }
}
