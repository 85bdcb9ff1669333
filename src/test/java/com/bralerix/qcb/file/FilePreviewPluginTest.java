package com.bralerix.qcb.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.bralerix.qcb.AppTest;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class FilePreviewPluginTest extends AppTest {
    private File pdf;

    @Before
    public void saveAPdf() throws Exception {
        assertTrue(downloads.mkdirs());
        pdf = new File(downloads, "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes());
        // Robolectric's MimeTypeMap knows no extensions at first, so without this mapping the pdf
        // extension would give no type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }


    private void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    private String providerUri(File file) {
        return FileProvider.getUriForFile(activity, "com.bralerix.qcb.fileprovider", file).toString();
    }

    private Intent preview(String options) throws Exception {
        data(call("FilePreviewPlugin", "previewFile", options));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        return viewer;
    }

    @Test
    public void previewFileStartsAViewerWithTheMimeType() throws Exception {
        installViewer();
        String uri = providerUri(pdf);
        Intent viewer = preview("{\"uri\":\"" + uri + "\",\"mimeType\":\"text/x-given\"}");
        assertEquals(uri, viewer.getDataString());
        assertEquals("text/x-given", viewer.getType());
        assertEquals("application/pdf", preview("{\"uri\":\"" + uri + "\"}").getType());
        // The extension is matched whatever its case, and a file URI need not exist for the type
        // to be found from its name.
        assertEquals("application/pdf", preview("{\"uri\":\"file:///sdcard/a/REPORT.PDF\"}").getType());
        assertEquals("*/*", preview("{\"uri\":\"file:///sdcard/a/notes\"}").getType());
    }

    @Test
    public void uploadPreviewCopiesIntoTheCacheAndGrantsTheViewerRead() throws Exception {
        installViewer();
        Intent viewer = preview("{\"uri\":\"" + providerUri(pdf) + "\",\"isUpload\":true}");
        Uri copy = viewer.getData();
        // The copy is named preview_ with the original extension kept, and is served through the
        // provider's cache root.
        assertTrue(copy.toString().startsWith("content://com.bralerix.qcb.fileprovider/cache/preview_"));
        assertTrue(copy.toString().endsWith(".pdf"));
        // The read grant is what lets the viewer open the cache copy through the provider.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(copy)) {
            assertEquals("%PDF-1.4 report", new String(in.readAllBytes()));
        }
    }

    @Test
    public void previewFileRejectsNoUriAVanishedFileAndNoViewer() throws Exception {
        assertEquals("Missing 'uri' parameter", error(call("FilePreviewPlugin", "previewFile", "{}")));
        String uri = providerUri(pdf);
        // With no viewer installed yet, the call fails even though the file exists.
        assertEquals("未找到可打开该文件的应用", error(call("FilePreviewPlugin", "previewFile", "{\"uri\":\"" + uri + "\"}")));
        assertTrue(pdf.delete());
        installViewer();
        // Once the file is deleted, its URI fails with a different message, even with a viewer
        // present.
        assertEquals("文件不存在或已失效，无法预览",
                error(call("FilePreviewPlugin", "previewFile", "{\"uri\":\"" + uri + "\"}")));
    }
}
