/*
 * Sits in front of a WebView's existing WebViewClient and reroutes requests whose URL contains
 * /attach/ to a host set at runtime. setup records the WebView's current client, installs this
 * object in its place and publishes it through the static instance. Every other overridden
 * callback goes to the recorded client, or to the base WebViewClient when there is none. currentIp
 * is the only routing state, and while it is empty /attach/ requests are left to the WebView. When
 * it is set, handleAttachRequest fetches the same /attach/ path over plain HTTP from that host,
 * buffers the whole body and returns it uncached, or returns null on failure so the WebView loads
 * the original URL.
 */
package com.bralerix.qcb.intercept;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WebViewInterceptor extends WebViewClient {
    private static final String TAG = "WebViewInterceptor";
    private static final String ATTACH_PREFIX = "/attach/";
    
    /**
     * Holds the interceptor from the latest setup call, and stays null until setup runs.
     */
    private static WebViewInterceptor instance;
    /**
     * Receives the callbacks this class does not handle itself, and is null when the WebView had
     * no client.
     */
    private WebViewClient originalWebViewClient;
    private WebView webView;
    /**
     * Starts empty, which disables forwarding until setCurrentIp is given a non-empty host.
     */
    private String currentIp = "";
    
    public WebViewInterceptor() {
        Log.d(TAG, "WebViewInterceptor created");
    }
    
    // 设置WebView和原始客户端
    public void setup(WebView webView) {
        this.webView = webView;
        // This must be read before setWebViewClient replaces it, or the previous client would be
        // lost; getWebViewClient needs Android API 26 or later.
        this.originalWebViewClient = webView.getWebViewClient();
        Log.d(TAG, "Original WebViewClient: " + (originalWebViewClient != null ? originalWebViewClient.getClass().getName() : "null"));
        webView.setWebViewClient(this);
        // The static instance is published only after the WebView is wired to this client.
        instance = this;
    }
    
    public static WebViewInterceptor getInstance() {
        return instance;
    }
    
    public WebViewClient getOriginalWebViewClient() {
        return originalWebViewClient;
    }
    
    // 设置当前IP地址
    public void setCurrentIp(String ip) {
        this.currentIp = ip;
        Log.d(TAG, "设置当前IP: " + ip);
    }
    
    // 获取当前IP地址
    public String getCurrentIp() {
        return currentIp;
    }
    
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // WebView calls this off the UI thread, so the blocking fetch in handleAttachRequest holds
        // only this request, for up to its timeouts.
        String url = request.getUrl().toString();
        Log.d(TAG, "shouldInterceptRequest: " + url);
        
        // 拦截 /attach/ 请求
        if (url.contains(ATTACH_PREFIX)) {
            Log.d(TAG, "拦截到 /attach/ 请求: " + url);
            return handleAttachRequest(url);
        }
        
        // 对于其他URL，交给原始客户端处理
        if (originalWebViewClient != null) {
            return originalWebViewClient.shouldInterceptRequest(view, request);
        }
        
        return super.shouldInterceptRequest(view, request);
    }

    // The navigation, page and error callbacks go to the original client as well.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (originalWebViewClient != null) {
            return originalWebViewClient.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (originalWebViewClient != null) {
            return originalWebViewClient.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (originalWebViewClient != null) {
            originalWebViewClient.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (originalWebViewClient != null) {
            originalWebViewClient.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (originalWebViewClient != null) {
            originalWebViewClient.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (originalWebViewClient != null) {
            originalWebViewClient.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (originalWebViewClient != null) {
            return originalWebViewClient.onRenderProcessGone(view, detail);
        }
        return super.onRenderProcessGone(view, detail);
    }

    
    // 处理 /attach/ 请求
    private WebResourceResponse handleAttachRequest(String originalUrl) {
        Log.d(TAG, "处理 /attach/ 请求: " + originalUrl);
        
        // 检查当前IP是否已设置
        if (currentIp == null || currentIp.isEmpty()) {
            Log.d(TAG, "当前IP未设置，跳过拦截，让WebView自己处理");
            // 不进行任何处理，直接返回null，让WebView自己转发
            return null;
        }
        
        HttpURLConnection connection = null;
        try {
            // 提取从 /attach/ 开始的路径
            int attachIndex = originalUrl.indexOf(ATTACH_PREFIX);
            if (attachIndex == -1) {
                return null;
            }
            
            String attachPath = originalUrl.substring(attachIndex);
            
            // 构建转发URL：http://当前IP + /attach/路径
            String forwardUrl = "http://" + currentIp + attachPath;
            Log.d(TAG, "转换URL: " + originalUrl + " -> " + forwardUrl);
            
            // 创建连接
            connection = (HttpURLConnection) new URL(forwardUrl).openConnection();
            connection.setRequestMethod("GET");
            // Connecting and reading each wait up to 10,000 ms before throwing
            // SocketTimeoutException, which falls back to the WebView in the catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            
            // 获取响应
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "响应码: " + responseCode);
            
            // Only status 200 is proxied, and any other status, such as 404, leaves the WebView to
            // load the original URL.
            if (responseCode == 200) {
                // 获取响应头
                String contentType = connection.getContentType();
                // The response encoding is the Content-Type's charset (Content-Encoding names a
                // compression such as gzip), with UTF-8 used when none is given.
                int charsetAt = contentType == null ? -1 : contentType.toLowerCase().indexOf("charset=");
                // For "text/html; charset=UTF-8", charsetAt points at "charset=" and +8 skips
                // those eight characters, leaving "UTF-8". The lowercase copy is used only to find
                // the index, so the value keeps its case.
                String charset = charsetAt == -1 ? null : contentType.substring(charsetAt + 8).trim();
                if (charset == null) {
                    charset = "UTF-8";
                }
                
                // 读取响应内容
                InputStream inputStream = connection.getInputStream();
                // The whole body is buffered in memory in 4096-byte reads before the response is
                // built, so the WebView reads from a byte array and not from the connection.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                byte[] responseData = outputStream.toByteArray();
                
                // 关闭流
                inputStream.close();
                outputStream.close();
                
                // 创建响应头
                Map<String, String> headers = new HashMap<>();
                // These headers keep the WebView from caching forwarded attachments, so later
                // loads come through this path again.
                headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
                headers.put("Pragma", "no-cache");
                headers.put("Expires", "0");
                
                // 返回响应
                return new WebResourceResponse(
                    contentType,
                    charset,
                    200,
                    "OK",
                    headers,
                    new ByteArrayInputStream(responseData)
                );
            } else {
                Log.e(TAG, "请求失败，响应码: " + responseCode);
                connection.disconnect();
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "处理 /attach/ 请求时出错: " + e.getMessage());
            if (connection != null) connection.disconnect();
            // 如果是超时或无法连接，也返回null让WebView自己处理
            if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
                Log.d(TAG, "连接超时或无法连接，让 WebView 自己处理");
                return null;
            }
            return null;
        }
    }
}
