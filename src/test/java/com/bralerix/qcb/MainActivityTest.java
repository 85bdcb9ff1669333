/*
 * Checks what MainActivity sets up at start and how it hands on permission results. After setup,
 * every registered plugin is reachable through the bridge, the blob server answers on port 42418,
 * and the interceptor sits in front of Capacitor's own WebView client. A camera permission result
 * passed to the activity's onRequestPermissionsResult answers the NativeCamera call that is still
 * waiting.
 */
package com.bralerix.qcb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.bralerix.qcb.intercept.WebViewInterceptor;
import com.bralerix.qcb.intercept.WebViewInterceptorPlugin;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startRegistersThePluginsStartsTheBlobServerAndWrapsTheWebViewClient() throws Exception {
        // The names are the plugin ids the bridge looks plugins up by; each must match one of the
        // classes MainActivity registers before super.onCreate.
        for (String name : new String[]{"NativeCamera", "BlobWriterPlugin", "FilePlugin", "FilePreviewPlugin",
                "FilePickerPlugin", "WebViewInterceptorPlugin", "MyUdpPlugin"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        // No call has reached the blob server yet, so a running server on 42418 right after setup
        // shows that it comes up with the activity.
        JSONObject info = data(call("BlobWriterPlugin", "getServerInfo", "{}"));
        assertEquals(42418, info.getInt("port"));
        assertEquals(true, info.getBoolean("running"));

        // The WebView's client must be the interceptor itself, with Capacitor's client kept inside
        // it, so that every request reaches the interceptor before Capacitor's handling.
        WebViewInterceptor interceptor = WebViewInterceptorPlugin.getWebViewInterceptor();
        assertSame(interceptor, shadowOf(activity.getBridge().getWebView()).getWebViewClient());
        assertSame(activity.getBridge().getWebViewClient(), interceptor.getOriginalWebViewClient());
    }

    @Test
    public void cameraPermissionResultReachesNativeCamera() throws Exception {
        // With a rationale due, the plugin reaches the system request without any click from the
        // test, so the test can wait on the request alone.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        String id = send("NativeCamera", "requestPermission", "{}");
        while (shadowOf(activity).getLastRequestedPermission() == null) Thread.sleep(10);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The result goes through the activity's override rather than the plugin, which checks
        // that MainActivity forwards it to NativeCamera.
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, data(answer(id)).getBoolean("granted"));
    }
}
