/*
 * Tests FilePlugin's downloadFile and cancelDownload against a local MockWebServer that is started
 * before each test and shut down after it. A download saves the response body into the downloads
 * folder under the given name. It answers with file paths and a FileProvider URI and sends
 * downloadProgress and downloadComplete to listeners. A name that is already taken gets a (1)
 * suffix, and bad options, HTTP errors and a cancel each fail the call with their own message.
 */
package com.bralerix.qcb.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bralerix.qcb.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class FilePluginTest extends AppTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }


    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Builds the options for downloadFile, always pointing at the server's /f path; the server
     * serves its queued responses in order, one for each request.
     */
    private String download(String id, String fileName) {
        return "{\"url\":\"" + server.url("/f") + "\",\"id\":\"" + id + "\",\"fileName\":\"" + fileName + "\"}";
    }

    @Test
    public void downloadFileSavesTheServersBytesAndAnswersWithAProviderUri() throws Exception {
        // Seeded random bytes make the comparison exact and the same on every run.
        byte[] body = new byte[200_000];
        new Random(4).nextBytes(body);
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        server.enqueue(new MockResponse().setBody("again"));
        String progress = listen("FilePlugin", "downloadProgress");
        String complete = listen("FilePlugin", "downloadComplete");

        JSONObject result = data(call("FilePlugin", "downloadFile", download("d1", "a.pdf")));
        File saved = new File(downloads, "a.pdf");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getAbsolutePath(), result.getString("filePath"));
        assertEquals("file://" + saved.getAbsolutePath(), result.getString("absolutePath"));
        assertEquals("a.pdf", result.getString("fileName"));
        assertEquals("d1", result.getString("id"));
        assertEquals("content://com.bralerix.qcb.fileprovider/downloads/a.pdf", result.getString("uri"));
        assertEquals("d1", events(progress).get(0).getJSONObject("data").getString("id"));
        // The complete event carries the same object that the call answered with.
        assertEquals(result.toString(), events(complete).get(0).getJSONObject("data").toString());

        // The same name a second time is saved as a(1).pdf, and it holds the second queued body.
        result = data(call("FilePlugin", "downloadFile", download("d2", "a.pdf")));
        assertEquals("a(1).pdf", result.getString("fileName"));
        assertEquals("again", new String(Files.readAllBytes(new File(downloads, "a(1).pdf").toPath())));
    }

    @Test
    public void downloadFileRejectsMissingParametersEscapingNamesAndHttpErrors() throws Exception {
        assertEquals("Missing 'url' or 'id' parameter", error(call("FilePlugin", "downloadFile", "{\"id\":\"x\"}")));
        assertEquals("Missing 'url' or 'id' parameter",
                error(call("FilePlugin", "downloadFile", "{\"url\":\"" + server.url("/f") + "\"}")));
        // A name containing ../ is refused with its own message.
        assertEquals("Invalid 'fileName' parameter", error(call("FilePlugin", "downloadFile", download("x", "../x"))));
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("Server error: 404", error(call("FilePlugin", "downloadFile", download("x", "b.txt"))));
        // None of the failed calls leaves a file in downloads.
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void cancelDownloadRejectsTheRunningDownloadAndRemovesItsTempFile() throws Exception {
        // A million bytes sent at 16 KiB per 100 ms take about six seconds, so the download is
        // still running when the cancel arrives.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1_000_000]))
                .throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
        String id = send("FilePlugin", "downloadFile", download("slow", "big.bin"));
        while (downloads.list() == null || downloads.list().length == 0) Thread.sleep(10);

        // cancelDownload itself succeeds, while the download call fails with Canceled and leaves
        // no file in downloads.
        data(call("FilePlugin", "cancelDownload", "{\"id\":\"slow\"}"));
        assertEquals("Canceled", error(answer(id)));
        assertEquals(List.of(), List.of(downloads.list()));
    }
}
