package com.bralerix.qcb;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.bralerix.qcb.camera.NativeCamera;
import com.bralerix.qcb.file.BlobWriterPlugin;
import com.bralerix.qcb.file.FilePlugin;
import com.bralerix.qcb.file.FilePreviewPlugin;
import com.bralerix.qcb.file_upload.FilePickerPlugin;
import com.bralerix.qcb.intercept.WebViewInterceptorPlugin;
import com.bralerix.qcb.udp.MyUdpPlugin;

/**
 * The launcher activity: Capacitor's bridge with this app's plugins, joined to what they need from
 * the activity.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is created in super.onCreate.
        registerPlugin(NativeCamera.class);
        registerPlugin(BlobWriterPlugin.class);
        registerPlugin(FilePlugin.class);
        registerPlugin(FilePreviewPlugin.class);
        registerPlugin(FilePickerPlugin.class);
        registerPlugin(WebViewInterceptorPlugin.class);
        registerPlugin(MyUdpPlugin.class);
        super.onCreate(savedInstanceState);
        // Wraps Capacitor's WebView client so that /attach/ requests are forwarded.
        WebViewInterceptorPlugin.getWebViewInterceptor().setup(bridge.getWebView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Capacitor hands legacy request codes only to @NativePlugin plugins, so NativeCamera gets
        // its camera request result from here.
        ((NativeCamera) bridge.getPlugin("NativeCamera").getInstance())
                .handleRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        // Lets the blob server's port go, so that the next start can bind it again.
        ((BlobWriterPlugin) bridge.getPlugin("BlobWriterPlugin").getInstance()).cleanup();
        ((FilePlugin) bridge.getPlugin("FilePlugin").getInstance()).cleanup();
        super.onDestroy();
    }
}
