/*
 * Downloads files from URLs requested by the JavaScript layer into a "qicunbao" folder under the
 * public Downloads directory, and reports back through events and the call result. downloadFile
 * streams each response on OkHttp's callback thread into a ".tmp" file, renames it to a free final
 * name, triggers a media scan and resolves with paths and a FileProvider URI. Progress events are
 * throttled to one per second. activeCalls links each caller-chosen id to its in-flight OkHttp
 * call so cancelDownload can abort it. Leftover ".tmp" files are all removed when the plugin
 * loads, and before each download those older than 30 minutes are removed.
 */
package com.bralerix.qcb.file;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "FilePlugin")
public class FilePlugin extends Plugin {
    /**
     * One client is shared by all downloads. The read timeout bounds each wait for data on the
     * socket, not the whole transfer, so a slow but steady download can run longer than five
     * minutes.
     */
    private OkHttpClient client = new OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)    // 连接超时
        .readTimeout(5, TimeUnit.MINUTES)        // 读取超时
        .writeTimeout(5, TimeUnit.MINUTES)       // 写入超时
        .retryOnConnectionFailure(true)         // 自动重试失败的连接
        .build();
    // 用于管理多个并发任务
    private final ConcurrentHashMap<String, ExecutorService> executorMap = new ConcurrentHashMap<>();
    /**
     * Maps a download id to its in-flight call so cancelDownload can reach it. Every terminal path
     * of downloadFile removes its own entry.
     */
    private final ConcurrentHashMap<String, Call> activeCalls = new ConcurrentHashMap<>();

    /**
     * Removes every ".tmp" file in the download folder, whatever its age, before the base class
     * load runs, since this instance has not started a download yet.
     */
    @Override
    public void load() {
        // 插件加载时立即清理所有临时文件
        cleanUpAllTempFiles();
        super.load();
    }

    private void cleanUpAllTempFiles() {
        // Only files directly in the folder whose names end in ".tmp" match, so finished downloads
        // are left alone. listFiles can return null on an I/O error, and the null check treats
        // that as nothing to clean.
        File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");
        if (downloadsDir.exists() && downloadsDir.isDirectory()) {
            File[] files = downloadsDir.listFiles((dir, name) -> name.endsWith(".tmp"));
            if (files != null && files.length > 0) {
                Log.d("FilePlugin", "Found " + files.length + " temporary files to clean up");
                for (File file : files) {
                    boolean deleted = file.delete();
                    Log.d("FilePlugin", "Deleted temp file: " + file.getAbsolutePath() + " result: " + deleted);
                }
            }
        }
    }

    /**
     * Runs the same scan as cleanUpAllTempFiles but filters by age, and runs before each download.
     * A temp file still being written keeps getting a fresh modification time, so it does not look
     * stale.
     */
    private void cleanUpTempFilesInternal() {
        File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");
        if (downloadsDir.exists() && downloadsDir.isDirectory()) {
            File[] files = downloadsDir.listFiles((dir, name) -> name.endsWith(".tmp"));
            if (files != null && files.length > 0) {
                long currentTime = System.currentTimeMillis();
                Log.d("FilePlugin", "Found " + files.length + " temporary files to check");
                for (File file : files) {
                    // 删除超过30分钟的临时文件
                    long age = currentTime - file.lastModified();
                    // 30 * 60 * 1000 = 1,800,000 ms. A file last modified 45 minutes ago has an
                    // age of 2,700,000 ms, so it is deleted and logged as 45 minutes.
                    if (age > 30 * 60 * 1000) {
                        boolean deleted = file.delete();
                        Log.d("FilePlugin", "Deleted temp file (age=" + (age/1000/60) + " minutes): " + file.getAbsolutePath() + " result: " + deleted);
                    }
                }
            }
        }
    }

    /**
     * Always resolves, even for an unknown or missing id, so the caller cannot tell whether
     * anything was canceled. The canceled OkHttp call ends in onFailure or in a read error inside
     * onResponse, and those paths delete the temp file and reject the original downloadFile call.
     */
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String id = call.getString("id");
        if (id != null && activeCalls.containsKey(id)) {
            Call okCall = activeCalls.get(id);
            if (okCall != null) {
                okCall.cancel(); // 强制掐断底层网络管道
            }
            // Because the entry is removed here, the later remove(id, okHttpCall) in the callback
            // finds nothing to remove.
            activeCalls.remove(id);
            Log.d("FilePlugin", "用户主动取消下载: " + id);
            call.resolve();
        } else {
            call.resolve();
        }
    }

    /**
     * Returns as soon as the request is queued; the PluginCall is settled later from the callback
     * on OkHttp's thread.
     */
    @PluginMethod
    public void downloadFile(final PluginCall call) {
        // 每次下载前清理一下过期的临时文件
        cleanUpTempFilesInternal();

        final String url = call.getString("url");
        final String id = call.getString("id");
        final String fileName = call.getString("fileName", "downloaded_file");

        // fileName is optional and defaults to "downloaded_file". A missing url or id is rejected
        // before any file or network work for this request.
        if (url == null || url.isEmpty() || id == null) {
            call.reject("Missing 'url' or 'id' parameter");
            return;
        }

        File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");
        if (!downloadsDir.exists()) downloadsDir.mkdirs();
        
        // This first name only validates fileName and seeds the temp-file name. The final name is
        // picked again after the download, because another file may have taken this one meanwhile.
        final File finalFile = getUniqueFile(downloadsDir, fileName);
        try {
            // Rejects names that escape the folder. For example, "../evil.apk" canonicalizes to
            // the Downloads directory itself, which lacks the "qicunbao" folder prefix.
            if (!isInsideDir(downloadsDir, finalFile)) {
                call.reject("Invalid 'fileName' parameter");
                return;
            }
        } catch (IOException e) {
            call.reject("Invalid 'fileName' parameter");
            return;
        }
        // The current milliseconds keep two downloads with the same name apart in practice, and
        // the ".tmp" suffix is what both cleanup scans match.
        final File tempFile = new File(downloadsDir, finalFile.getName() + "_" + System.currentTimeMillis() + ".tmp");

        Request request = new Request.Builder().url(url).build();
        final Call okHttpCall = client.newCall(request);
        // A second download with the same id replaces the mapping without canceling the first, so
        // cancelDownload then reaches only the newer call.
        activeCalls.put(id, okHttpCall); 

        okHttpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call okCall, IOException e) {
                // The two-argument remove drops the entry only if it still maps to this call, so a
                // newer download that reused the id stays cancelable.
                activeCalls.remove(id, okHttpCall);
                cleanUp(tempFile);

                // 下载被取消时按取消处理
                if (e.getMessage() != null && (e.getMessage().contains("Canceled") || e.getMessage().contains("socket closed"))) {
                    Log.i("FilePlugin", "下载已取消，清理临时文件: " + id);
                    call.reject("Canceled");
                } else {
                    call.reject("Download failed: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call okCall, Response response) throws IOException {
                // Any status outside 200–299 rejects with its code, for example "Server error:
                // 404". The response is closed first so its connection is released.
                if (!response.isSuccessful()) {
                    activeCalls.remove(id, okHttpCall);
                    response.close();
                    cleanUp(tempFile);
                    call.reject("Server error: " + response.code());
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    activeCalls.remove(id, okHttpCall);
                    cleanUp(tempFile);
                    call.reject("Empty body");
                    return;
                }

                try {
                    // 流式读写到临时文件
                    try (InputStream is = body.byteStream();
                         FileOutputStream fos = new FileOutputStream(tempFile)) {

                        // contentLength is -1 when the server sends no length, and the progress
                        // formula below maps that case to 0.
                        long total = body.contentLength();
                        byte[] buffer = new byte[128 * 1024]; // 128KB 缓冲区
                        int bytesRead;
                        long downloaded = 0;
                        // Starting at 0 means the first chunk always emits a progress event.
                        long lastUpdateTime = 0; // 节流控制，记录上次发进度的时间

                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            downloaded += bytesRead;
                            
                            // 每秒最多发送 1 次进度；总大小未知时进度为 0
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastUpdateTime >= 1000) {
                                // Rounds to two decimals. For 1,234,567 of 10,000,000 bytes,
                                // 0.1234567 × 10000 = 1234.567, which rounds to 1235 and gives
                                // 12.35. Because of throttling, the last event can show less than
                                // 100; completion comes through downloadComplete instead.
                                double percent = total <= 0 ? 0.0 : Math.round((downloaded / (double)total) * 10000.0) / 100.0;
                                sendProgress(id, fileName, percent, downloaded, total);
                                lastUpdateTime = currentTime;
                            }
                        }

                        // 强制物理落库
                        fos.flush();
                        // sync forces the written bytes to storage before the rename, so the
                        // reported file already holds its data on disk.
                        fos.getFD().sync();

                        // 先关闭输出流，再重命名
                        fos.close();
                        // The stream is already closed above, and the later try-with-resources
                        // close has no further effect. The name is picked afresh against the
                        // folder as it is now, so if "report.pdf" appeared during the download,
                        // the target becomes "report(1).pdf".
                        File target = getUniqueFile(downloadsDir, fileName);
                        if (!isInsideDir(downloadsDir, target)) {
                            throw new IOException("Invalid file name");
                        }

                        // Temp and target sit in one folder, so this is a rename within a
                        // directory. A false result is turned into an IOException, so the catch
                        // deletes the temp file and rejects the call.
                        if (tempFile.renameTo(target)) {
                            scanMediaFile(target); // 刷新媒体库

                            // 通知 JS 层
                            JSObject ret = new JSObject();
                            ret.put("filePath", target.getAbsolutePath());
                            ret.put("fileName", target.getName());
                            ret.put("id", id);
                            ret.put("absolutePath", "file://" + target.getAbsolutePath());
                            ret.put("uri", FileProvider.getUriForFile(
                                    getContext(),
                                    getContext().getPackageName() + ".fileprovider",
                                    target
                            ).toString());

                            // The same object goes to downloadComplete listeners and to the call
                            // result.
                            notifyListeners("downloadComplete", ret);
                            call.resolve(ret);
                        } else {
                            throw new IOException("Rename failed");
                        }

                    }
                } catch (Exception e) {
                    cleanUp(tempFile);
                    // Tells a canceled call apart from other failures, such as a read error or a
                    // failed rename, by asking OkHttp rather than reading the message.
                    if (okHttpCall.isCanceled()) {
                        call.reject("Canceled");
                    } else {
                        call.reject("Error: " + e.getMessage());
                    }
                } finally {
                    // Runs on every exit from the streaming path, including success, so the id is
                    // always released, unless a newer download with the same id holds it by now.
                    activeCalls.remove(id, okHttpCall);
                    // Runs on every streaming exit, success included, so the body is always
                    // released.
                    body.close();
                }
            }
        });
    }

    /**
     * Asks the media scanner to index the finished file so apps browsing the media store can see
     * it. The null MIME array and null callback let the scanner infer the type and report nothing
     * back; errors are only logged.
     */
    private void scanMediaFile(File file) {
        try {
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, null);

        } catch (Exception e) {
            Log.e("FilePlugin", "Scanner error", e);
        }
    }

    /**
     * Sends the caller's requested fileName, not the possibly renamed final name. total is -1 when
     * the length is unknown.
     */
    private void sendProgress(String id, String fileName, double progress, long downloaded, long total) {
        JSObject data = new JSObject();
        data.put("progress", progress);
        data.put("fileName", fileName);
        data.put("downloaded", downloaded);
        data.put("total", total);
        data.put("id", id);
        Log.e("sam doe", "progress = " + progress);
        notifyListeners("downloadProgress", data);
    }

    /**
     * Deletes a file, or a directory tree depth-first, because File.delete fails on a directory
     * that still has children. A null or missing path is ignored.
     */
    private void cleanUp(File f) {
        if (f != null && f.exists()) {
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        cleanUp(child);
                    }
                }
            }
            boolean result = f.delete();
            Log.i("FilePlugin", "清理路径: " + f.getAbsolutePath() + " 结果: " + result);
        }
    }

    private ExecutorService getExecutorForId(String id) {
        // computeIfAbsent creates the executor atomically on first use, so callers sharing one id
        // share a single thread that runs their tasks in order.
        return executorMap.computeIfAbsent(id, k -> Executors.newSingleThreadExecutor());
    }

    private boolean isInsideDir(File dir, File file) throws IOException {
        // Appending the separator stops a sibling such as "qicunbao2" from passing the prefix
        // test, and the folder itself also fails. Canonical paths resolve ".." and symlinks before
        // the comparison.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // 确保文件不重名
    private File getUniqueFile(File dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) return file;
        // Tries the plain name first, then inserts a counter before the last dot. With "a.txt" and
        // "a(1).txt" taken, it returns "a(2).txt"; a name without a dot gets the counter at the
        // end, as in "data(1)".
        int dot = name.lastIndexOf(".");
        String ext = (dot != -1) ? name.substring(dot) : "";
        String baseName = (dot != -1) ? name.substring(0, dot) : name;
        int i = 1;
        while (file.exists()) {
            file = new File(dir, baseName + "(" + i + ")" + ext);
            i++;
        }
        return file;
    }

    public void shutdownAllExecutors() {
        // 遍历所有 Executor 并 shutdown
        for (ExecutorService executor : executorMap.values()) {
            // shutdown lets already submitted tasks finish but refuses new ones. Clearing the map
            // afterwards means a later getExecutorForId builds a fresh executor instead of
            // returning a stopped one.
            executor.shutdown();
        }
        executorMap.clear();
    }

    // 关闭所有执行器
    public void cleanup() {
        // Only stops the executors; downloads in flight run on OkHttp's threads and are not
        // canceled here.
        shutdownAllExecutors();
    }
}
