package com.bralerix.qcb.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralerix.qcb.AppTest;
import com.bralerix.qcb.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BlobWriterPluginTest extends AppTest {
    private final OkHttpClient http = new OkHttpClient();


    /** Sends a request to the blob server as the web page does, from the app's origin. */
    private Response request(String method, String path, String body) throws Exception {
        return request(method, path, body, "https://localhost");
    }

    /**
     * The Origin header is set on every request; a null body makes a request with no body, as the
     * OPTIONS and GET checks need.
     */
    private Response request(String method, String path, String body, String origin) throws Exception {
        return http.newCall(new Request.Builder().url("http://127.0.0.1:42418" + path).header("Origin", origin)
                .method(method, body == null ? null : RequestBody.create(body.getBytes())).build()).execute();
    }

    private String write(String query, String chunk) throws Exception {
        try (Response response = request("POST", "/write?" + query, chunk)) {
            // Every /write answer carries a JSON status: success when the chunk was taken,
            // canceled when the task is unknown or has ended.
            return new JSONObject(response.body().string()).getString("status");
        }
    }

    private File awaitTempFile() throws Exception {
        for (int i = 0; i < 2000; i++) {
            // listFiles gives null until the downloads folder exists, so the loop keeps waiting
            // until exactly one .tmp file is there, for about 20 s at most.
            File[] temps = downloads.listFiles((dir, name) -> name.endsWith(".tmp"));
            if (temps != null && temps.length == 1) return temps[0];
            Thread.sleep(10);
        }
        throw new AssertionError("no temp file");
    }

    @Test
    public void chunksAreWrittenAtTheirOffsetsAndTheLastOneCompletesTheFile() throws Exception {
        String complete = listen("BlobWriterPlugin", "downloadComplete");
        // Three 5-byte chunks at offsets 0, 5 and 10 fill the 15 bytes of totalSize; only the
        // chunk sent with last=true completes the file.
        assertEquals("success", write("id=b1&fileName=notes.txt&index=0&offset=0&totalSize=15&last=false", "hello"));
        assertEquals("success", write("id=b1&fileName=notes.txt&index=1&offset=5&totalSize=15&last=false", " big "));
        assertEquals("success", write("id=b1&fileName=notes.txt&index=2&offset=10&totalSize=15&last=true", "world"));

        // downloadComplete may come after the last /write answer, so the listener's events are
        // polled.
        for (int i = 0; i < 2000 && events(complete).isEmpty(); i++) Thread.sleep(10);
        JSONObject done = events(complete).get(0).getJSONObject("data");
        File file = new File(downloads, "notes.txt");
        assertEquals("hello big world", new String(Files.readAllBytes(file.toPath())));
        assertEquals("b1", done.getString("id"));
        assertEquals("content://com.bralerix.qcb.fileprovider/downloads/notes.txt", done.getString("uri"));
        // Only the finished file is left; no .tmp file stays beside it.
        assertEquals(List.of("notes.txt"), List.of(downloads.list()));
    }

    @Test
    public void serverAnswersCorsOtherPathsAndChunksOfUnknownTasks() throws Exception {
        try (Response options = request("OPTIONS", "/write", null)) {
            assertEquals(200, options.code());
            assertEquals("*", options.header("Access-Control-Allow-Origin"));
            assertEquals("POST, GET, OPTIONS", options.header("Access-Control-Allow-Methods"));
        }
        try (Response other = request("GET", "/other", null)) {
            assertEquals(404, other.code());
        }
        // A chunk for an id that never started answers canceled, not an HTTP error.
        assertEquals("canceled", write("id=nobody&fileName=a.txt&index=1&offset=5&totalSize=10&last=false", "world"));
        // Another page on the device may not write. (A refused chunk's body is left unread, so its
        // connection is not used again.)
        http.connectionPool().evictAll();
        try (Response foreign = request("POST", "/write?id=w&fileName=a.txt&index=0&offset=0&totalSize=5&last=true",
                "hello", "https://example.com")) {
            assertEquals(403, foreign.code());
        }
        // Neither the unknown task nor the foreign request leaves anything in downloads.
        assertFalse(downloads.exists() && downloads.list().length > 0);
    }

    @Test
    public void aChunkThatCannotBeWrittenEndsTheTask() throws Exception {
        assertEquals("success", write("id=f1&fileName=a.bin&index=0&offset=0&totalSize=15&last=false", "hello"));
        File temp = awaitTempFile();
        // The next chunk cannot be written: a folder stands where the temp file was.
        assertTrue(temp.delete() && temp.mkdir());
        assertEquals("success", write("id=f1&fileName=a.bin&index=1&offset=5&totalSize=15&last=false", " big "));
        // Waits for the failed task to remove the folder standing in the temp file's place, after
        // which the task takes no more chunks.
        for (int i = 0; i < 500 && temp.exists(); i++) Thread.sleep(10);
        assertEquals("canceled", write("id=f1&fileName=a.bin&index=2&offset=10&totalSize=15&last=true", "world"));
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void serverIsLetGoOnDestroySoTheNextStartServesAgain() throws Exception {
        // Destroying runs MainActivity.onDestroy and so the plugin's cleanup; a new activity built
        // afterwards must report the same port running again.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        JSONObject info = data(call("BlobWriterPlugin", "getServerInfo", "{}"));
        assertEquals(42418, info.getInt("port"));
        assertTrue(info.getBoolean("running"));
    }

    @Test
    public void cancelAndCleanupRemoveTemporaryData() throws Exception {
        assertEquals("success", write("id=c1&fileName=a.bin&index=0&offset=0&totalSize=10&last=false", "hello"));
        File temp = awaitTempFile();
        // cancelDownload's answer comes only after the call has run, and the temp file is already
        // gone at that point, so the check needs no wait.
        data(call("BlobWriterPlugin", "cancelDownload", "{\"id\":\"c1\"}"));
        assertFalse(temp.exists());
        assertEquals("canceled", write("id=c1&fileName=a.bin&index=1&offset=5&totalSize=10&last=true", "world"));

        // cleanupChunksForId is called with no id, yet the whole chunks folder under the cache is
        // removed while other cache files stay.
        File chunks = new File(activity.getCacheDir(), "chunks/c2");
        assertTrue(chunks.mkdirs() && new File(chunks, "0").createNewFile());
        File kept = new File(activity.getCacheDir(), "kept.txt");
        assertTrue(kept.createNewFile());
        data(call("BlobWriterPlugin", "cleanupChunksForId", "{}"));
        assertFalse(new File(activity.getCacheDir(), "chunks").exists());
        assertTrue(kept.exists());
    }
}
