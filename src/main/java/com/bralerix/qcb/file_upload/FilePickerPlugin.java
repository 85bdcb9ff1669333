/*
 * Lets the web layer pick media through CustomMediaPickerActivity and then pull the chosen files
 * into JavaScript piece by piece. openCustomFilePicker checks the type and starts the activity,
 * and onMediaResult turns its serialized list into {uri, name} objects. The caller plans reads
 * with getFileSize or with the fileSize field of each chunk reply. It then calls readFileChunk
 * with an index and a size and gets Base64 text for the bytes at offset index × size. The methods
 * share no state, and each read or size call reopens the URI through the ContentResolver.
 */
package com.bralerix.qcb.file_upload;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

@CapacitorPlugin(name = "FilePickerPlugin")
public class FilePickerPlugin extends Plugin {

    // 1. 打开选择器
    @PluginMethod
    public void openCustomFilePicker(PluginCall call) {
        String mediaType = call.getString("type");
        // Only these four exact, case-sensitive values pass, so null, "Image" or "photo" are
        // rejected before any activity starts.
        if (mediaType == null || (!mediaType.equals("image") && !mediaType.equals("video") && !mediaType.equals("audio") && !mediaType.equals("document"))) {
            call.reject("Invalid media type");
            return;
        }

        Intent intent = new Intent(getContext(), CustomMediaPickerActivity.class);
        intent.putExtra("mediaType", mediaType);

        // The string must equal the name of the @ActivityCallback method below, because Capacitor
        // finds the callback by that name and hands it this same call.
        startActivityForResult(call, intent, "onMediaResult");
    }

    @ActivityCallback
    private void onMediaResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;
        // Any result code other than RESULT_OK is reported as a cancellation.
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                // The list arrives as a Serializable extra under "selectedMedias", so the cast is
                // unchecked, and SelectedFile must stay Serializable for the extra to carry it.
                @SuppressWarnings("unchecked")
                ArrayList<CustomMediaPickerActivity.SelectedFile> files = (ArrayList<CustomMediaPickerActivity.SelectedFile>) data.getSerializableExtra("selectedMedias");
                
                if (files != null) {
                    JSArray filesArray = new JSArray();
                    // The array keeps the list's order, and an empty list still resolves, with
                    // files as an empty array.
                    for (CustomMediaPickerActivity.SelectedFile file : files) {
                        JSObject fileObj = new JSObject();
                        fileObj.put("uri", file.getUri());
                        fileObj.put("name", file.getName());
                        filesArray.put(fileObj);
                    }
                    JSObject ret = new JSObject();
                    ret.put("files", filesArray);
                    call.resolve(ret);
                } else {
                    call.reject("文件列表为空");
                }
            } else {
                call.reject("未收到返回数据");
            }
        } else {
            call.reject("用户取消选择");
        }
    }

    // 2. 读取文件块
    @PluginMethod
    public void readFileChunk(PluginCall call) {
        String uriStr = call.getString("uri");
        Integer chunkIndex = call.getInt("chunkIndex");
        Integer chunkSize = call.getInt("chunkSize");

        if (uriStr == null || chunkIndex == null || chunkSize == null) {
            call.reject("Missing params");
            return;
        }

        // The cast to long comes before the multiply, so index 3000 with size 1,000,000 gives
        // 3,000,000,000 without int overflow; index 2 with size 524288 gives offset 1048576.
        long offset = (long) chunkIndex * chunkSize;

        // 使用 Bridge 的线程池执行，避免阻塞主线程
        bridge.execute(() -> {
            try {
                ContentResolver contentResolver = getContext().getContentResolver();
                Uri uri = Uri.parse(uriStr);

                // Both resources close when the block exits, including on the early returns below,
                // and a null stream is allowed here and simply skipped at close.
                try (
                    ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
                    FileInputStream inputStream = pfd != null ? new FileInputStream(pfd.getFileDescriptor()) : null
                ) {
                    if (inputStream == null) {
                        call.reject("Unable to open FileDescriptor");
                        return;
                    }

                    FileChannel fileChannel = inputStream.getChannel();
                    long fileSize = fileChannel.size();

                    // Reading at or past the end is not an error: it resolves with empty data and
                    // bytesRead 0, which the caller can use to stop. With fileSize 1000 and size
                    // 500, index 2 gives offset 1000 and lands here.
                    if (offset >= fileSize) {
                        JSObject ret = new JSObject();
                        ret.put("data", "");
                        ret.put("bytesRead", 0);
                        ret.put("fileSize", fileSize);
                        call.resolve(ret);
                        return;
                    }

                    // Each call gets a fresh buffer of exactly chunkSize bytes, and a negative
                    // size makes allocate throw, which the outer catch turns into a rejection.
                    ByteBuffer buffer = ByteBuffer.allocate(chunkSize);
                    int bytesRead;

                    // 从指定偏移处读取
                    bytesRead = fileChannel.read(buffer, offset);

                    // The positional read leaves the channel position alone and may fill less than
                    // the buffer, so bytesRead, not chunkSize, sets how many bytes are encoded. A
                    // chunkSize of 0 reads 0 bytes and ends in the Read EOF rejection.
                    if (bytesRead > 0) {
                        // flip sets the limit to the bytes written and the position to 0, so get
                        // copies from the start.
                        buffer.flip();
                        byte[] actualData = new byte[bytesRead];
                        buffer.get(actualData, 0, bytesRead);
                        
                        // Base64 编码
                        String base64String = Base64.encodeToString(actualData, Base64.NO_WRAP);

                        // 读取进度日志
                        Log.d("FilePicker", String.format("[原生读取]  文件总大小: %d, 进度: %.2f%%",
                                fileSize, (offset + bytesRead) * 100.0 / fileSize));

                        JSObject ret = new JSObject();
                        ret.put("data", base64String);
                        ret.put("bytesRead", bytesRead);
                        ret.put("fileSize", fileSize);
                        
                        buffer.clear();
                        call.resolve(ret);
                    } else {
                        call.reject("Read EOF");
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a bad URI or a SecurityException from the resolver, ends
                // as a rejection that names the chunk index, rather than escaping the executor.
                Log.e("FilePicker", "Read Error at index " + chunkIndex + ": " + e.getMessage());
                call.reject("Read error: " + e.getMessage());
            }
        });
    }

    // 3. 获取文件大小
    @PluginMethod
    public void getFileSize(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) {
            call.reject("Uri is null");
            return;
        }
        try {
            ContentResolver resolver = getContext().getContentResolver();
            Uri uri = Uri.parse(uriStr);
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r")) {
                if (pfd != null) {
                    // Unlike readFileChunk, this runs directly in the plugin call and not on the
                    // bridge executor.
                    long size = pfd.getStatSize();
                    JSObject ret = new JSObject();
                    ret.put("size", size);
                    call.resolve(ret);
                } else {
                    call.reject("Could not open file descriptor");
                }
            }
        } catch (Exception e) {
            Log.e("FilePicker", "Size Error: " + e.getMessage());
            call.reject("Size error: " + e.getMessage());
        }
    }
}
