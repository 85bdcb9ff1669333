/*
 * Reports and requests the Android CAMERA permission for JavaScript, answering every call with an
 * object holding one key, "granted". A request is kept in savedCall and then goes one of three
 * ways: resolved at once if already granted, sent to the system prompt, or preceded by an
 * explanation dialog. The system's answer arrives in handleRequestPermissionsResult, which either
 * resolves the call or opens a dialog leading to the app's settings page. handleOnResume checks
 * the permission again whenever the activity comes back, and handleOnDestroy answers any call
 * still waiting with false.
 */
package com.bralerix.qcb.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.bralerix.qcb.R;

/**
 * 原生相机插件
 *
 * 只负责权限检查和请求，不创建任何预览界面。
 *
 * 使用方式：在 JavaScript 中调用 requestPermission() 请求权限
 */
@CapacitorPlugin(name = "NativeCamera")
public class NativeCamera extends Plugin {

    /**
     * Every requestPermissions call here passes this code, and handleRequestPermissionsResult
     * ignores results that carry any other code, so all of them must use this same value.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1002;

    /**
     * Holds at most one pending call. Each requestPermission replaces it, answering the one it
     * replaces as not granted, and every exit path resolves it and sets it back to null.
     */
    private PluginCall savedCall;
    /** The explanation or settings dialog last shown, so that resume and cleanup can see it. */
    private AlertDialog permissionDialog;
    /**
     * Set when the user leaves for the settings page. handleOnResume reads it to send a new
     * request instead of reopening the settings dialog, and clears it after either a grant or that
     * new request.
     */
    private boolean returnedFromSettings = false;
    /**
     * Set once the user taps the acknowledge button, after which the explanation dialog is
     * skipped. Nothing shown here resets it, so it holds for the plugin's lifetime.
     */
    private boolean userAcknowledged = false;

    /**
     * 检查相机权限状态
     */
    @PluginMethod
    public void checkPermission(PluginCall call) {
        // Only a read of the current state: it never prompts and never touches savedCall, so it
        // can run while a request is pending.
        boolean hasPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        JSObject ret = new JSObject();
        ret.put("granted", hasPermission);
        call.resolve(ret);
    }

    /**
     * 请求相机权限
     */
    @PluginMethod
    public void requestPermission(PluginCall call) {
        // A second request while one is pending answers the first with false, so its promise does
        // not hang once savedCall is overwritten.
        if (savedCall != null) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            savedCall.resolve(ret);
        }
        savedCall = call;
        checkPermissionAndRequest();
    }

    private void checkPermissionAndRequest() {
        Context context = getContext();
        // With no context or no pending call it returns without resolving anything.
        if (context == null || savedCall == null) return;

        // 检查是否已授予权限
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            savedCall.resolve(ret);
            savedCall = null;
            return;
        }

        // 检查是否是第一次请求权限
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(), Manifest.permission.CAMERA);

        // 如果可以显示权限说明，直接请求
        if (shouldShowRationale) {
            // A true rationale means the user denied once without blocking further prompts, so the
            // system dialog will still appear and no extra explanation is shown.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }

        // 如果已经确认过，直接请求
        if (userAcknowledged) {
            // The rationale is false here, either because the permission was never asked for or
            // because it is blocked. After the explanation was seen once, the request goes
            // straight to the system, and a blocked permission then reaches showSettingsDialog
            // through the result handler.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            return;
        }

        // 第一次请求权限，显示说明弹窗
        showFirstTimePermissionDialog();
    }

    private void showFirstTimePermissionDialog() {
        if (getActivity() == null || savedCall == null) return;

        AppCompatActivity activity = getActivity();

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        permissionDialog = dialog;
        // Back and outside taps cannot close it, so only the two buttons end it, and each one
        // decides the pending call.
        dialog.setCancelable(false);
        // Shown before the content view is set so the custom layout replaces the one the dialog
        // builds when first shown, rather than being replaced by it.
        dialog.show();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_permission, null);
        dialog.getWindow().setContentView(view);

        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_message);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        TextView btnOk = view.findViewById(R.id.btn_ok);

        title.setText("权限说明");
        message.setText("应用需要使用相机权限来扫描设备二维码，以便快捷添加设备。");
        btnCancel.setText("取消");
        btnOk.setText("我已知晓");

        // Declining the explanation ends the request with false without ever asking the system.
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (savedCall != null) {
                JSObject ret = new JSObject();
                ret.put("granted", false);
                savedCall.resolve(ret);
                savedCall = null;
            }
        });

        // The call is left pending here. Its answer comes from handleRequestPermissionsResult once
        // the system prompt closes.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            userAcknowledged = true;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        });
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or arriving after the call was already answered, are
        // dropped.
        if (requestCode != REQUEST_CAMERA_PERMISSION || savedCall == null) {
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        JSObject ret = new JSObject();
        ret.put("granted", granted);

        if (granted) {
            savedCall.resolve(ret);
            savedCall = null;
        } else {
            // 检查是否永久拒绝
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.CAMERA)) {
                // 永久拒绝，显示设置跳转弹窗
                showSettingsDialog();
            } else {
                // The rationale is still allowed, so the user can be asked again later and this
                // denial is simply reported.
                savedCall.resolve(ret);
                savedCall = null;
            }
        }
    }

    /**
     * Runs on every resume, including after the system prompt closes and after coming back from
     * the settings page.
     */
    @Override
    protected void handleOnResume() {
        super.handleOnResume();

        // A dialog still open waits on the user and nothing is stacked on it, unless the permission
        // was granted meanwhile: then it goes and the call is answered below.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        if (savedCall != null) {
            boolean granted = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    getActivity(), Manifest.permission.CAMERA);

            if (granted) {
                JSObject ret = new JSObject();
                ret.put("granted", true);
                savedCall.resolve(ret);
                savedCall = null;
                returnedFromSettings = false;
            } else {
                // No rationale and no trip to settings points to a blocked permission. The 300 ms
                // post runs only if the call is still pending, so a call the result handler
                // answered in the meantime gets no extra dialog.
                if (!shouldShowRationale && !returnedFromSettings) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (savedCall != null) {
                                showSettingsDialog();
                            }
                        }
                    }, 300);
                } else {
                    // For example, the user returns from settings without enabling the camera:
                    // returnedFromSettings is true, so the request is sent again after 300 ms. A
                    // blocked permission is denied at once, and the result handler opens the
                    // settings dialog again.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && savedCall != null) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSION);
                                returnedFromSettings = false;
                            }
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Used when the system will no longer show its own prompt, so the only way to grant is through
     * the app's settings page.
     */
    private void showSettingsDialog() {
        if (getActivity() == null || savedCall == null) return;

        AppCompatActivity activity = getActivity();

        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        permissionDialog = dialog;
        dialog.setCancelable(false);
        dialog.show();

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = LayoutInflater.from(activity).inflate(
                R.layout.dialog_permission, null);
        dialog.getWindow().setContentView(view);

        TextView title = view.findViewById(R.id.tv_title);
        TextView message = view.findViewById(R.id.tv_message);
        TextView btnCancel = view.findViewById(R.id.btn_cancel);
        TextView btnOk = view.findViewById(R.id.btn_ok);

        title.setText("权限提示");
        message.setText("请在系统设置中开启相机权限，以便使用扫码功能。");
        btnCancel.setText("取消");
        btnOk.setText("去设置");

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (savedCall != null) {
                JSObject ret = new JSObject();
                ret.put("granted", false);
                savedCall.resolve(ret);
                savedCall = null;
            }
        });

        // Leaving for settings keeps the call pending. handleOnResume answers it, or requests
        // again, when the user comes back.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            // The flag makes the next resume request again instead of reopening this dialog.
            permissionDialog = dialog;
            returnedFromSettings = true;

            // The "package:" URI with this app's package name opens the details page for this app
            // itself.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            getActivity().startActivity(intent);
        });
    }

    /**
     * Leaves no dialog showing and no promise unanswered. A pending call is resolved as not
     * granted.
     */
    private void cleanup() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (savedCall != null) {
            JSObject ret = new JSObject();
            ret.put("granted", false);
            savedCall.resolve(ret);
            savedCall = null;
        }
    }

    /**
     * The base class runs first, then any waiting call is answered before the plugin goes away.
     */
    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        cleanup();
    }
}
