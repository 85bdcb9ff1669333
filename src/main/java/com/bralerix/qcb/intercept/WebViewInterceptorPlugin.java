/*
 * Exposes the interceptor's forwarding IP to JavaScript through setCurrentIp and getCurrentIp. The
 * interceptor lives in a static field shared by all plugin instances. load creates one only if
 * none exists, and setWebViewInterceptor can replace it. load does not call setup, so requests are
 * rerouted only when the stored instance is the one installed on the WebView.
 */
package com.bralerix.qcb.intercept;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebViewInterceptorPlugin")
public class WebViewInterceptorPlugin extends Plugin {
    private static final String TAG = "WebViewInterceptorPlugin";
    
    // 使用单例模式，确保实例可以被外部访问
    private static WebViewInterceptor webViewInterceptor;
    
    @Override
    public void load() {
        Log.d(TAG, "========== WebViewInterceptorPlugin.load() START ==========");
        super.load();
        
        // 初始化单例
        if (webViewInterceptor == null) {
            webViewInterceptor = new WebViewInterceptor();
            Log.d(TAG, "WebViewInterceptor instance created");
        }
        
        Log.d(TAG, "========== WebViewInterceptorPlugin.load() END ==========");
    }
    
    // 静态方法，供外部获取实例
    public static WebViewInterceptor getWebViewInterceptor() {
        return webViewInterceptor;
    }
    
    // 静态方法，供外部设置实例
    public static void setWebViewInterceptor(WebViewInterceptor interceptor) {
        webViewInterceptor = interceptor;
        Log.d(TAG, "WebViewInterceptor instance set");
    }
    
    @PluginMethod
    public void setCurrentIp(PluginCall call) {
        String ip = call.getString("ip");
        // An empty string is accepted and turns forwarding off, since handleAttachRequest skips
        // empty IPs; only null is rejected.
        if (ip != null) {
            if (webViewInterceptor != null) {
                webViewInterceptor.setCurrentIp(ip);
                Log.d(TAG, "设置当前IP: " + (ip.isEmpty() ? "(空)" : ip));
                JSObject response = new JSObject();
                response.put("success", true);
                response.put("ip", ip);
                call.resolve(response);
            } else {
                Log.e(TAG, "WebViewInterceptor未初始化");
                call.reject("WebViewInterceptor未初始化");
            }
        } else {
            call.reject("IP地址不能为null");
        }
    }
    
    @PluginMethod
    public void getCurrentIp(PluginCall call) {
        if (webViewInterceptor != null) {
            String currentIp = webViewInterceptor.getCurrentIp();
            JSObject response = new JSObject();
            // This is the empty string until an IP is set.
            response.put("ip", currentIp);
            call.resolve(response);
        } else {
            Log.e(TAG, "WebViewInterceptor未初始化");
            call.reject("WebViewInterceptor未初始化");
        }
    }
}
