package com.bralerix.qcb.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "FilePreviewPlugin")
public class FilePreviewPlugin extends Plugin {

    private static final String TAG = "FilePreviewPlugin";

    @PluginMethod
    public void previewFile(PluginCall call) {
        String uriStr = call.getString("uri");
        String mimeType = call.getString("mimeType");  // JS 可能传了，也可能传 null
        // isUpload defaults to false, so callers that omit it get their URI passed on unchanged.
        boolean isUpload = call.getBoolean("isUpload", false);

        Log.d(TAG, "[previewFile-START] uri = " + uriStr + ", isUpload = " + isUpload + ", mimeType = " + mimeType);

        if (uriStr == null || uriStr.isEmpty()) {
            call.reject("Missing 'uri' parameter");
            return;
        }

        try {
            Context context = getContext();
            Uri uri = Uri.parse(uriStr);

            // 前置校验：content URI 对应的文件是否还存在
            if ("content".equals(uri.getScheme())) {
                // Only content URIs are probed; file and other schemes go on without a check. A
                // null stream or any exception while opening shows a toast and rejects the call.
                try (InputStream checkStream = context.getContentResolver().openInputStream(uri)) {
                    if (checkStream == null) {
                        Toast.makeText(context, "文件不存在或已失效，无法预览", Toast.LENGTH_LONG).show();
                        call.reject("文件不存在或已失效，无法预览");
                        return;
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "文件不存在或已失效，无法预览", Toast.LENGTH_LONG).show();
                    call.reject("文件不存在或已失效，无法预览");
                    return;
                }
            }

            Uri targetUri;
            if (isUpload) {
                // Copy errors throw and reach the outer catch, which rejects the call with the
                // exception message.
                targetUri = ensurePreviewableUri(context, uri);
                Log.d(TAG, "[previewFile] 拷贝上传文件并生成 FileProvider URI: " + targetUri);
            } else {
                targetUri = uri;
                Log.d(TAG, "[previewFile] 下载文件直接使用原 URI: " + targetUri);
            }

            // MIME 类型兜底处理
            String finalMimeType = mimeType;

            if (finalMimeType == null || finalMimeType.isEmpty()) {
                // 1. 尝试从 URI 获取
                finalMimeType = context.getContentResolver().getType(uri);
                Log.d(TAG, "[previewFile] 从 URI 获取的 MIME 类型: " + finalMimeType);

                if (finalMimeType == null || finalMimeType.isEmpty()) {
                    // 2. 根据扩展名推断
                    String path = uri.getPath();
                    if (path != null && path.contains(".")) {
                        // Takes the text after the last dot of the path, lowercased, so
                        // "/files/Report.PDF" yields "pdf" and then "application/pdf".
                        String ext = path.substring(path.lastIndexOf('.') + 1);
                        finalMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                        Log.d(TAG, "[previewFile] 根据扩展名推断 MIME 类型: " + finalMimeType);
                    }
                }

                if (finalMimeType == null || finalMimeType.isEmpty()) {
                    // 3. 最终兜底
                    finalMimeType = "*/*";
                    Log.w(TAG, "[previewFile] MIME 类型未知，使用 */* 兜底");
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 当 isUpload 为 false (下载文件) 时，使用原 URI
            // 当 isUpload 为 true (上传文件) 时，使用新的 FileProvider URI
            intent.setDataAndType(targetUri, finalMimeType);
            // NEW_TASK lets the activity start from a context that is not an Activity. The read
            // grant lets the receiving app open the content or FileProvider URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // A null result means no installed app handles this URI and type. That case is
            // reported by toast and rejection instead of reaching startActivity.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                call.resolve();
            } else {
                Toast.makeText(context, "未找到可打开该文件的应用", Toast.LENGTH_LONG).show();
                call.reject("未找到可打开该文件的应用");
            }
        } catch (Exception e) {
            // 捕获并记录任何未预料的异常
            Log.e(TAG, "[previewFile-EXCEPTION] ❌ 预览失败: " + e.getMessage(), e);
            call.reject("预览失败: " + e.getMessage());
        }
    }

    /**
     * Copies the source into the cache as "preview_" plus the current milliseconds and an
     * extension taken from the source MIME type; for example, "image/png" gives "png", with "bin"
     * as the fallback. It then returns a FileProvider URI for the copy, and getUriForFile throws
     * unless the provider's paths cover the cache directory.
     */
    private Uri ensurePreviewableUri(Context context, Uri sourceUri) throws IOException {
        // 获取原始 MIME 类型
        String mimeType = context.getContentResolver().getType(sourceUri);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null || extension.isEmpty()) {
            extension = "bin"; // 兜底扩展名
        }

        // 使用时间戳 + 由 MIME 推断的扩展名
        String fileName = "preview_" + System.currentTimeMillis() + "." + extension;
        File outFile = new File(context.getCacheDir(), fileName);

        try (InputStream is = context.getContentResolver().openInputStream(sourceUri);
             OutputStream os = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int read;
            // Copies in 4 KB chunks until the stream reports its end.
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
        }

        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                outFile
        );
    }
}
