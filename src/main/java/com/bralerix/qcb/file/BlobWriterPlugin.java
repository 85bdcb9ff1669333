/*
 * Receives file chunks posted to a loopback HTTP server by the app's own web page and assembles
 * them into one file in a fixed sub-folder of the public Downloads directory. Each upload id gets
 * a temp file name, a single-thread executor that runs its chunk writes and final rename in queue
 * order, and entries in concurrent maps keyed by id. The HTTP handler starts a task only for an
 * unknown id at offset 0, queues each chunk write at its byte offset, and on the last chunk queues
 * a merge that renames the temp file, scans it and fires a "downloadComplete" event. Plugin
 * methods cancel one task or reset all of them by deleting partial files and shutting executors
 * down.
 */
package com.bralerix.qcb.file;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "BlobWriterPlugin")
public class BlobWriterPlugin extends Plugin {

    private static final String TAG = "BlobWriterPlugin";
    /**
     * Fixed loopback port; the server is bound to it in startServer and getServerInfo reports it
     * to the page.
     */
    private static final int FIXED_PORT = 42418;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes; it only matters when cleanExpiredTempFiles
     * runs with force false.
     */
    private static final long TEMP_FILE_MAX_AGE = 30 * 60 * 1000;
    /**
     * Marks partially written files, so the start-up sweep can find them by name alone.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Stays null until startServer succeeds, and stopServer sets it back to null.
     */
    private BlobWriterHttpServer server;
    /**
     * Keyed by task id and cleared together with the other per-task maps.
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();
    /**
     * One single-thread executor per id, so writes and the merge for that id run one at a time in
     * the order they were queued. Its monitor also guards admission and cancel checks in the HTTP
     * handler.
     */
    private final ConcurrentHashMap<String, ExecutorService> executorMap = new ConcurrentHashMap<>();
    /**
     * Read by getCurrentChunkIndex, which returns 0 when an id has no entry.
     */
    private final ConcurrentHashMap<String, Integer> chunkCountMap = new ConcurrentHashMap<>();

    /**
     * Per-id flag; compareAndSet in handleChunkMerge lets the merge body run at most once while
     * the entry exists.
     */
    private final ConcurrentHashMap<String, AtomicBoolean> mergingMap = new ConcurrentHashMap<>();

    /**
     * id to temp file name. The HTTP handler treats an id as active only while it has an entry
     * here.
     */
    private final ConcurrentHashMap<String, String> tempFileNameMap = new ConcurrentHashMap<>();

    @Override
    public void load() {
        // The server starts before the sweep. If it fails to start, the failure is only logged and
        // server stays null.
        startServer();
        // On load, remove every leftover temp file
        cleanExpiredTempFiles(true);
        super.load();
    }

    /**
     * With force set, every file ending in the temp suffix is deleted. Otherwise only files older
     * than TEMP_FILE_MAX_AGE go: a file last modified 31 minutes ago (1,860,000 ms) is deleted,
     * and one modified 29 minutes ago is kept.
     */
    private void cleanExpiredTempFiles(boolean force) {
        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");
        if (!downloadDir.exists()) return;
        File[] tempFiles = downloadDir.listFiles((dir, name) -> name.endsWith(TEMP_SUFFIX));
        // listFiles returns null on an I/O error, so the sweep just stops.
        if (tempFiles == null) return;
        long now = System.currentTimeMillis();
        for (File file : tempFiles) {
            if (force || (now - file.lastModified() > TEMP_FILE_MAX_AGE)) {
                if (file.delete()) {
                    Log.d(TAG, "\u6e05\u7406\u8fc7\u671f\u4e34\u65f6\u6587\u4ef6: " + file.getName());
                }
            }
        }
    }

    /**
     * Uses shutdown rather than shutdownNow, so writes already queued still run after the server
     * stops.
     */
    public void cleanup() {
        stopServer();
        shutdownAllExecutors();
    }

    private void startServer() {
        if (server == null) {
            try {
                server = new BlobWriterHttpServer(FIXED_PORT, this);
                // Socket read timeout of 300 seconds
                server.start(300000, false);
                Log.d(TAG, "BlobWriter NanoHTTPD server started on port: " + FIXED_PORT);
            } catch (IOException e) {
                // On failure, for example when the port is taken, server stays null and
                // getServerInfo reports running as false.
                Log.e(TAG, "Failed to start NanoHTTPD server: " + e.getMessage(), e);
            }
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            Log.d(TAG, "BlobWriter NanoHTTPD server stopped");
            server = null;
        }
    }

    /**
     * Hands back a fresh executor once the old one is shut down, so a task that starts again after
     * being finalized or canceled still gets a working thread.
     */
    private ExecutorService getExecutorForId(String id) {
        // Check and replace under one lock so a shut-down executor is never handed out
        synchronized (executorMap) {
            ExecutorService executor = executorMap.get(id);
            if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                executor = Executors.newSingleThreadExecutor();
                executorMap.put(id, executor);
            }
            return executor;
        }
    }

    /**
     * Uses shutdown, so writes already queued for the id still complete after its map entries are
     * gone.
     */
    private void cleanupTaskResources(String id) {
        mergingMap.remove(id);
        chunkCountMap.remove(id);
        lockMap.remove(id);
        tempFileNameMap.remove(id);
        synchronized (executorMap) {
            ExecutorService oldExecutor = executorMap.remove(id);
            if (oldExecutor != null) {
                oldExecutor.shutdown();
            }
        }
    }

    /**
     * Clears the executor, chunk-count and merging maps but keeps tempFileNameMap. An id that
     * still has a temp name therefore passes admission, and getExecutorForId gives it a new
     * executor.
     */
    private void shutdownAllExecutors() {
        for (ExecutorService executor : executorMap.values()) {
            executor.shutdown();
        }
        executorMap.clear();
        chunkCountMap.clear();
        mergingMap.clear();
    }

    public int getCurrentChunkIndex(String id) {
        Integer count = chunkCountMap.get(id);
        return count != null ? count : 0;
    }

    /**
     * Opening in "rw" mode creates the file if needed, and each chunk is written at its own
     * offset. Chunks can arrive in any order: with totalSize 8,388,608 the first write sets that
     * length, and a chunk at offset 4,194,304 fills the bytes from there. With totalSize 0 the
     * file simply grows as chunks land past its end.
     */
    void writeBufferToDisk(String id, String tempName, byte[] chunkData, int index, long offset, long totalSize)
            throws IOException {
        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "qicunbao");
        // This IOException reaches the queued write task, which then cancels the whole task.
        if (!downloadDir.exists() && !downloadDir.mkdirs())
            throw new IOException("Cannot create dir");

        File tempFile = new File(downloadDir, tempName);
        try (RandomAccessFile raf = new RandomAccessFile(tempFile, "rw")) {
            // Pre-allocate the full size once, when the file is still empty
            if (totalSize > 0 && raf.length() == 0) {
                raf.setLength(totalSize);
                Log.d(TAG, "Pre-allocated size: " + totalSize + " for " + tempName);
            }
            raf.seek(offset);
            raf.write(chunkData);
            // sync forces the bytes to storage before the executor moves on, so the later rename
            // never sees unflushed chunks.
            raf.getFD().sync();
        }
    }

    /**
     * Runs on the id's own executor thread at the end of a merge. shutdown does not interrupt the
     * current task, so the merge finishes normally. tempFileNameMap is cleared by the caller.
     */
    private void finalizeTaskResources(String id) {
        mergingMap.remove(id);
        chunkCountMap.remove(id);
        lockMap.remove(id);

        synchronized (executorMap) {
            ExecutorService executor = executorMap.remove(id);
            if (executor != null) {
                // Let queued work finish, then the thread ends
                executor.shutdown();
            }
        }
        Log.d(TAG, "ID: " + id + " \u4efb\u52a1\u8d44\u6e90\u5df2\u5f7b\u5e95\u56de\u6536");
    }

    /**
     * computeIfAbsent returns the name already stored for the id, so each task keeps one temp
     * file. Characters \ / : * ? " < > | become underscores: "a/b.zip" at time t gives
     * "a_b.zip_t.tmp".
     */
    private String getOrCreateTempName(String id, String fileName) {
        return tempFileNameMap.computeIfAbsent(id, k -> {
            String safeName = fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
            String tempName = safeName + "_" + System.currentTimeMillis() + TEMP_SUFFIX;
            Log.d(TAG, "\u4e3a ID " + id + " \u751f\u6210\u65b0\u4e34\u65f6\u6587\u4ef6: " + tempName);
            return tempName;
        });
    }

    /**
     * Queued on the id's executor after every chunk write queued before it, so the rename happens
     * only after those writes are on disk.
     */
    void handleChunkMerge(String id, String originalFileName, String tempName) {
        getExecutorForId(id).execute(() -> {
            // Only the first caller for this id performs the merge
            AtomicBoolean status = mergingMap.computeIfAbsent(id, k -> new AtomicBoolean(false));
            if (status.compareAndSet(false, true)) {
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");
                    File tempFile = new File(dir, tempName);
                    if (!tempFile.exists()) {
                        Log.e(TAG, "Merge failed: Temp file not found: " + tempName);
                    } else {
                        // Keep only the last path element so the file stays inside dir
                        File finalFile = getUniqueFile(dir, new File(originalFileName).getName());
                        // A failed rename is only logged. The finally block still ends the task,
                        // and the temp file stays until a cleanup or the next start-up sweep.
                        if (tempFile.renameTo(finalFile)) {
                            Log.i(TAG, "File finalized: " + finalFile.getAbsolutePath());
                            finalFile.setLastModified(System.currentTimeMillis());
                            handleMergeSuccess(id, finalFile.getName(), finalFile);
                        } else {
                            Log.e(TAG, "Rename failed for " + tempName);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Fatal error in merge: " + e.getMessage());
                } finally {
                    // With the temp name gone, later requests for this id are refused unless they
                    // start a new task at offset 0.
                    tempFileNameMap.remove(id);
                    finalizeTaskResources(id);
                }
            }
        });
    }

    /**
     * Runs on the executor thread. scanFile returns at once, and its callback only logs the
     * scanned path and uri.
     */
    private void handleMergeSuccess(String id, String name, File file) {
        // Make the new file visible to the media store
        try {
            MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null,
                    (path, uri) -> Log.d(TAG, "MediaScanner: Scanned " + path + " -> uri: " + uri));
        } catch (Exception e) {
            Log.e(TAG, "MediaScanner error: " + e.getMessage());
        }

        JSObject result = new JSObject();
        result.put("filePath", file.getAbsolutePath());
        result.put("fileName", name);
        result.put("id", id);
        result.put("absolutePath", "file://" + file.getAbsolutePath());

        try {
            // content:// URI for opening the file
            Uri fileUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
            );
            result.put("uri", fileUri.toString());
            notifyListeners("downloadComplete", result);
            Log.d(TAG, "Successfully notified H5 of completion.");
        } catch (Exception e) {
            Log.e(TAG, "FileProvider URI generation failed: " + e.getMessage());
            // Notify anyway, without the uri
            notifyListeners("downloadComplete", result);
        }
    }

    /**
     * Children are deleted first because a non-empty directory cannot be deleted. Every delete
     * result is ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Called by the HTTP handler while it already holds the executorMap monitor. Java monitors are
     * reentrant, so the nested synchronized block does not block.
     */
    private void resetTaskContext(String id) {
        Log.d(TAG, "\u6b63\u5728\u6df1\u5ea6\u91cd\u7f6e\u4efb\u52a1\u4e0a\u4e0b\u6587\uff08\u81ea\u6108\u6a21\u5f0f\uff09: " + id);

        tempFileNameMap.remove(id);
        mergingMap.remove(id);
        chunkCountMap.remove(id);
        lockMap.remove(id);

        synchronized (executorMap) {
            ExecutorService oldExecutor = executorMap.remove(id);
            if (oldExecutor != null) {
                // Drop any queued work from the previous run
                oldExecutor.shutdownNow();
            }
        }
    }

    @PluginMethod
    public void getServerInfo(PluginCall call) {
        JSObject result = new JSObject();
        // wasStarted is true once start has completed.
        boolean isRunning = server != null && server.wasStarted();
        result.put("port", FIXED_PORT);
        result.put("running", isRunning);
        call.resolve(result);
    }

    @PluginMethod
    public void cleanupChunksForId(PluginCall call) {
        String id = call.getString("id");
        if (id != null) {
            cleanupChunks(id);
        } else {
            // No id: reset everything, including all sub-directories of the cache dir
            shutdownAllExecutors();
            File[] dirs = getContext().getCacheDir().listFiles(File::isDirectory);
            if (dirs != null) {
                for (File dir : dirs) {
                    deleteRecursive(dir);
                }
            }
        }
        call.resolve();
    }

    /**
     * Splits at the last dot. If "report.pdf" and "report(1).pdf" both exist, the result is
     * "report(2).pdf". A name without a dot gets the counter at the end ("data(1)"), and ".hidden"
     * becomes "(1).hidden".
     */
    private File getUniqueFile(File dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) return file;

        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex != -1) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }

        // Append (1), (2), ... until the name is free
        int i = 1;
        while (file.exists()) {
            String newName = baseName + "(" + i + ")" + extension;
            file = new File(dir, newName);
            i++;
        }

        return file;
    }

    /**
     * The temp name is removed first, so a request that is still reading its body fails the
     * handler's second check. The executor is then stopped with shutdownNow, and the partial file
     * is deleted afterwards.
     */
    private void cleanupChunks(String id) {
        Log.d(TAG, "\u6b63\u5728\u5f7b\u5e95\u6e05\u7406\u4efb\u52a1\u8d44\u6e90: " + id);

        // Removing the temp name marks the task as inactive for the HTTP handler
        String tempName = tempFileNameMap.remove(id);

        synchronized (executorMap) {
            ExecutorService executor = executorMap.remove(id);
            if (executor != null) {
                executor.shutdownNow();
            }
        }

        mergingMap.remove(id);

        File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "qicunbao");

        if (tempName != null) {
            File partialFile = new File(downloadDir, tempName);
            if (partialFile.exists()) partialFile.delete();
        }

        // Also deletes a file named after the id plus the temp suffix, if one exists.
        File legacyTempFile = new File(downloadDir, id + TEMP_SUFFIX);
        if (legacyTempFile.exists()) legacyTempFile.delete();

        Log.d(TAG, "\u4efb\u52a1 " + id + " \u8d44\u6e90\u5df2\u6e05\u7a7a\uff0c\u53ef\u968f\u65f6\u91cd\u65b0\u542f\u52a8");
    }

    /**
     * A missing id does nothing, but the call is still resolved.
     */
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String id = call.getString("id");
        if (id != null) {
            Log.d(TAG, "\u7528\u6237\u4e3b\u52a8\u53d6\u6d88\u5916\u7f51\u4e0b\u8f7d: " + id);
            cleanupChunks(id);
        }
        call.resolve();
    }

    private static class BlobWriterHttpServer extends NanoHTTPD {
        private final BlobWriterPlugin plugin;

        BlobWriterHttpServer(int port, BlobWriterPlugin plugin) {
            super("127.0.0.1", port);
            this.plugin = plugin;
        }

        @Override
        public Response serve(IHTTPSession session) {
            Method method = session.getMethod();
            String uri = session.getUri();

            // Only the app's own page may use the server: its Origin must be one the bridge serves.
            String origin = session.getHeaders().get("origin");
            // A request with no Origin header is rejected as well, and that includes preflight
            // OPTIONS requests.
            if (origin == null || !plugin.getBridge().getAllowedOriginRules().contains(origin)) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json", "{\"status\":\"error\"}");
            }

            if (Method.OPTIONS.equals(method)) {
                // Preflight gets an empty 200 response carrying the CORS headers.
                Response res = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
                addCorsHeaders(res);
                return res;
            }

            if (Method.POST.equals(method) && "/write".equals(uri)) {
                // The upload's id, file name, last flag, index, offset and total size come from
                // the request parameters. The raw body carries the chunk bytes.
                Map<String, String> params = session.getParms();
                String id = params.get("id");
                String originalFileName = params.get("fileName");
                // parseBoolean is true only for "true", ignoring case, so a missing flag counts as
                // false.
                boolean isLast = Boolean.parseBoolean(params.get("last"));
                String chunkIndexStr = params.get("index");

                String offsetStr = params.get("offset");
                // A missing or unparsable offset becomes 0, which for an unknown id starts a new
                // task.
                long offset = 0;
                if (offsetStr != null) {
                    try { offset = Long.parseLong(offsetStr); } catch (Exception ignored) {}
                }
                String totalSizeStr = params.get("totalSize");
                long totalSize = 0;
                if (totalSizeStr != null) {
                    try { totalSize = Long.parseLong(totalSizeStr); } catch (Exception ignored) {}
                }
                String tempName;

                // Admission: an unknown id is only accepted as a new task (offset 0)
                synchronized (plugin.executorMap) {
                    tempName = plugin.tempFileNameMap.get(id);
                    if (tempName == null) {
                        // A nonzero offset for an id with no temp name is a late chunk from a
                        // finished or canceled task. It gets status "canceled" with HTTP 200.
                        if (offset != 0) {
                            Log.w(TAG, "\u51c6\u5165\u62d2\u7edd\uff1a\u62e6\u622a\u5df2\u53d6\u6d88\u4efb\u52a1\u7684\u6b8b\u7559\u8bf7\u6c42 ID: " + id + ", offset: " + offset);
                            JSObject result = new JSObject();
                            result.put("status", "canceled");
                            result.put("message", "Task not active");
                            Response errorRes = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
                            addCorsHeaders(errorRes);
                            return errorRes;
                        }
                        // Clears anything left over from an earlier run of the same id before a
                        // new temp name, stamped with the current time, is made.
                        plugin.resetTaskContext(id);
                        tempName = plugin.getOrCreateTempName(id, originalFileName);
                        Log.d(TAG, "\u51c6\u5165\u901a\u8fc7\uff1a\u5f00\u542f\u65b0\u4e0b\u8f7d\u4efb\u52a1 ID: " + id + ", \u4e34\u65f6\u6587\u4ef6: " + tempName);
                    }
                }

                Map<String, String> headers = session.getHeaders();
                String lengthStr = headers.get("content-length");
                // Without a content-length, chunkData stays null and nothing is written, but a
                // last flag still triggers the merge.
                long contentLength = (lengthStr != null) ? Long.parseLong(lengthStr) : 0;
                byte[] chunkData = null;
                try {
                    // Read the whole body before queuing the write
                    if (contentLength > 0) {
                        chunkData = new byte[(int) contentLength];
                        InputStream inputStream = session.getInputStream();
                        int totalRead = 0;
                        while (totalRead < contentLength) {
                            // Reads until the declared length has arrived, and stops early if the
                            // stream ends.
                            int read = inputStream.read(chunkData, totalRead, (int) (contentLength - totalRead));
                            if (read == -1) break;
                            totalRead += read;
                        }
                    }

                    synchronized (plugin.executorMap) {
                        // The task may have been canceled while the body was being read
                        if (!plugin.tempFileNameMap.containsKey(id)) {
                            Log.w(TAG, "\u5199\u5165\u7ec8\u6b62\uff1a\u4efb\u52a1\u5728\u6570\u636e\u4f20\u8f93\u671f\u95f4\u88ab\u53d6\u6d88 ID: " + id);
                            // The message "canceled" is what the catch block checks to answer with
                            // status "canceled".
                            throw new IOException("canceled");
                        }

                        if (chunkData != null) {
                            // A non-numeric index throws NumberFormatException, which the catch
                            // turns into status "error".
                            int index = (chunkIndexStr != null) ? Integer.parseInt(chunkIndexStr) : -1;
                            final String finalTempName = tempName;

                            final byte[] finalChunkData = chunkData;
                            final long finalOffset = offset;
                            final long finalTotalSize = totalSize;

                            // The write is queued, not awaited, so a "success" reply means the
                            // chunk was accepted rather than written.
                            plugin.getExecutorForId(id).execute(() -> {
                                try {
                                    plugin.writeBufferToDisk(id, finalTempName, finalChunkData,
                                            index, finalOffset, finalTotalSize);
                                } catch (IOException e) {
                                    Log.e(TAG, "ID: " + id + " \u78c1\u76d8\u5199\u5165\u5f02\u5e38: " + e.getMessage());
                                    // The chunk is lost: the task ends as a cancel does, so no merge reports
                                    // the part-filled file and later chunks answer canceled.
                                    plugin.cleanupChunks(id);
                                }
                            });
                        }

                        // The merge is queued after this request's own write on the same executor,
                        // so the final chunk lands before the rename.
                        if (isLast) {
                            Log.d(TAG, "\u6536\u5230\u7ed3\u675f\u4fe1\u53f7 ID: " + id);
                            plugin.handleChunkMerge(id, originalFileName, tempName);
                        }
                    }

                    JSObject result = new JSObject();
                    result.put("status", "success");
                    Response res = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
                    addCorsHeaders(res);
                    return res;

                } catch (Exception e) {
                    Log.e(TAG, "\u8bf7\u6c42\u5904\u7406\u5931\u8d25: " + e.getMessage());
                    JSObject result = new JSObject();
                    // Every failure is answered with HTTP 200, and the page tells cancel from
                    // error only by the JSON status field.
                    boolean isCanceled = "canceled".equals(e.getMessage()) || (e.getMessage() != null && e.getMessage().contains("canceled"));
                    result.put("status", isCanceled ? "canceled" : "error");
                    Response errorRes = newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
                    addCorsHeaders(errorRes);
                    return errorRes;
                }
            }
            // Any other method or path gets 404 without CORS headers.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"status\":\"error\"}");
        }

        /**
         * Max-Age 86400 seconds lets the browser reuse a preflight result for one day.
         */
        private void addCorsHeaders(Response res) {
            res.addHeader("Access-Control-Allow-Origin", "*");
            res.addHeader("Access-Control-Allow-Methods", "POST, GET, OPTIONS");
            res.addHeader("Access-Control-Allow-Headers", "Content-Type, Content-Length, X-Requested-With");
            res.addHeader("Access-Control-Max-Age", "86400");
        }
    }
}
