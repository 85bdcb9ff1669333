/*
 * Tests FilePickerPlugin and CustomMediaPickerActivity against a media content provider set up
 * before each test; save copies bytes into a fresh folder and adds them to a collection.
 * openCustomFilePicker starts the picker for a result and answers with the tapped files in the
 * order they were tapped. The picker shows images and video in a three-column grid and audio and
 * documents in a list. It filters documents by tabs and asks for access before loading anything.
 * readFileChunk and getFileSize read content URIs directly.
 */
package com.bralerix.qcb.file_upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.qcb.AppTest;
import com.bralerix.qcb.R;
import com.bralerix.qcb.stubs.MediaProviderStandIn;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

public class FilePickerTest extends AppTest {
    private MediaProviderStandIn media;

    @Before
    public void startMediaProvider() {
        // Registered under the media authority, so the content URIs that save returns resolve
        // through this provider.
        media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
    }

    @After
    public void stopMediaProvider() {
        media.shutdown();
    }

    private Uri save(String collection, String name, String mimeType, byte[] bytes) throws Exception {
        // A new folder for each file keeps files with equal names apart; the provider returns the
        // content URI the tests then use.
        File file = new File(storage.newFolder(), name);
        Files.write(file.toPath(), bytes);
        return media.add(collection, file, mimeType);
    }

    private CustomMediaPickerActivity openPicker(String mediaType) {
        // mediaType chooses what the picker lists, as in the intent the plugin builds.
        Intent intent = new Intent(activity, CustomMediaPickerActivity.class).putExtra("mediaType", mediaType);
        return Robolectric.buildActivity(CustomMediaPickerActivity.class, intent).setup().get();
    }

    /** Waits until the picker shows this many rows, laid out on a phone-sized screen. */
    private RecyclerView rows(Activity picker, int count) throws Exception {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Rows arrive some time after the picker starts, so the loop tries 500 times with 10 ms
        // between tries, idling the main looper each time, until the adapter has the expected
        // count.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list.getAdapter().getItemCount());
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its view holders,
        // so findViewHolderForAdapterPosition finds the rows on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(Activity picker, int count, int position) throws Exception {
        return rows(picker, count).findViewHolderForAdapterPosition(position).itemView;
    }

    private String label(Activity picker, int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }

    private ShadowActivity.IntentForResult awaitPickerRequest() throws Exception {
        for (int i = 0; i < 500; i++) {
            // The picker request appears some time after send returns, so it is polled for.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) return request;
            Thread.sleep(10);
        }
        throw new AssertionError("picker not started");
    }

    @Test
    public void openCustomFilePickerResolvesTheTappedFilesInTheirOrder() throws Exception {
        save("images", "a.jpg", "image/jpeg", new byte[]{1});
        Uri b = save("images", "b.png", "image/png", new byte[]{2});
        Uri c = save("images", "c.png", "image/png", new byte[]{3});
        // Granting READ_MEDIA_IMAGES first lets the picker list images without asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        String id = send("FilePickerPlugin", "openCustomFilePicker", "{\"type\":\"image\"}");
        ShadowActivity.IntentForResult request = awaitPickerRequest();
        assertEquals(CustomMediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // The picker is built from the plugin's own intent, so its result can be handed back
        // through receiveResult as the system would.
        CustomMediaPickerActivity picker = Robolectric.buildActivity(CustomMediaPickerActivity.class, request.intent)
                .setup().get();
        // Row 1 is b and row 0 is c, so b is tapped first and comes first in the answer even
        // though it is older.
        row(picker, 3, 1).performClick(); // newest first: c, b, a
        row(picker, 3, 0).performClick();
        assertEquals("上传（2）", label(picker, R.id.btn_confirm));
        picker.findViewById(R.id.btn_confirm).performClick();
        assertTrue(picker.isFinishing());
        // Feeds the picker's result code and intent back to the main activity, which answers the
        // waiting call.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        JSONArray files = data(answer(id)).getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals(b.toString(), files.getJSONObject(0).getString("uri"));
        assertEquals("b.png", files.getJSONObject(0).getString("name"));
        assertEquals(c.toString(), files.getJSONObject(1).getString("uri"));
    }

    @Test
    public void openCustomFilePickerRejectsAnInvalidTypeAndACancel() throws Exception {
        // pdf is not a media type the plugin takes, so the call fails at once; audio is taken, and
        // the picker is started.
        assertEquals("Invalid media type", error(call("FilePickerPlugin", "openCustomFilePicker", "{\"type\":\"pdf\"}")));
        String id = send("FilePickerPlugin", "openCustomFilePicker", "{\"type\":\"audio\"}");
        // A cancel with no data fails the call.
        shadowOf(activity).receiveResult(awaitPickerRequest().intent, Activity.RESULT_CANCELED, null);
        assertEquals("用户取消选择", error(answer(id)));
    }

    @Test
    public void pickerListsTheRowsOfItsTypeInAGridOrAList() throws Exception {
        save("images", "photo.jpg", "image/jpeg", new byte[]{1});
        save("video", "clip.mp4", "video/mp4", new byte[]{2});
        save("audio", "song.mp3", "audio/mpeg", new byte[]{3});
        save("file", "report.pdf", "application/pdf", new byte[]{4});
        save("file", "picture.png", "image/png", new byte[]{5});
        // Registers the storage root as an external storage directory, where the document picker
        // looks for files.
        ShadowEnvironment.addExternalDir(storage.getRoot().getAbsolutePath());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);

        // Each picker lists only its own collection: picture.png, saved under file with an image
        // type, shows neither among the images nor among the documents, so every picker has one
        // row.
        for (String type : new String[]{"image", "video"}) {
            RecyclerView.LayoutManager grid = rows(openPicker(type), 1).getLayoutManager();
            // Images and video are shown in a grid with three columns.
            assertEquals(3, ((GridLayoutManager) grid).getSpanCount());
        }
        CustomMediaPickerActivity audio = openPicker("audio");
        assertFalse(rows(audio, 1).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("song.mp3", ((TextView) row(audio, 1, 0).findViewById(R.id.audioTitle)).getText().toString());
        CustomMediaPickerActivity document = openPicker("document");
        assertFalse(rows(document, 1).getLayoutManager() instanceof GridLayoutManager);
        assertEquals("report.pdf", ((TextView) row(document, 1, 0).findViewById(R.id.docName)).getText().toString());
    }

    @Test
    public void documentTabsFilterAndSelectAllCoversTheRowsShown() throws Exception {
        // All five files are saved as text/plain, yet each one lands under its own tab, so the
        // tabs go by file name rather than by the saved type; f.rtf falls under the last tab.
        for (String name : new String[]{"a.pdf", "b.doc", "c.xlsx", "d.pptx", "e.txt"}) {
            save("file", name, "text/plain", new byte[]{1});
        }
        save("file", "f.rtf", "application/rtf", new byte[]{2});
        ShadowEnvironment.addExternalDir(storage.getRoot().getAbsolutePath());
        CustomMediaPickerActivity picker = openPicker("document");
        rows(picker, 6);
        TabLayout tabs = picker.findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());

        // Tab 0 shows every row; tabs 1 to 6 each show one row, whose name sits at the tab's index
        // here.
        String[] expected = {"", "a.pdf", "b.doc", "c.xlsx", "d.pptx", "e.txt", "f.rtf"};
        for (int tab = 1; tab < expected.length; tab++) {
            tabs.getTabAt(tab).select();
            assertEquals(expected[tab], ((TextView) row(picker, 1, 0).findViewById(R.id.docName)).getText().toString());
        }
        tabs.getTabAt(0).select();
        // Back on tab 0, all six rows must be shown again before select-all is tried.
        rows(picker, 6);
        Button selectAll = picker.findViewById(R.id.btn_select_all);
        // Select-all works as a toggle: the first click selects all six and changes the button's
        // label, the second clears them and disables confirm.
        selectAll.performClick();
        assertEquals("取消全选", selectAll.getText().toString());
        assertEquals("上传（6）", label(picker, R.id.btn_confirm));
        selectAll.performClick();
        assertEquals("全选", selectAll.getText().toString());
        assertEquals("上传", label(picker, R.id.btn_confirm));
        assertFalse(picker.findViewById(R.id.btn_confirm).isEnabled());
    }

    @Test
    public void aTabChosenWhileRowsLoadSelectsOnlyTheRowsItShows() throws Exception {
        // Sixty files: the 50 PDFs are saved last, so they are the newest and fill the first batch
        // on their own.
        for (int i = 0; i < 10; i++) save("file", "t" + i + ".txt", "text/plain", new byte[]{1});
        for (int i = 0; i < 50; i++) save("file", "p" + i + ".pdf", "application/pdf", new byte[]{1});
        ShadowEnvironment.addExternalDir(storage.getRoot().getAbsolutePath());
        CustomMediaPickerActivity picker = openPicker("document");
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // Rows come in batches of 50, newest first: the PDFs, then the text files.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() < 50; i++) {
            Thread.sleep(10);
            // Running one main-looper task per step lets the first batch arrive before the later
            // rows.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((TabLayout) picker.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is chosen while only the PDFs are loaded; reflection reads mediaFiles to wait
        // until all 60 rows have arrived.
        Field loaded = CustomMediaPickerActivity.class.getDeclaredField("mediaFiles");
        loaded.setAccessible(true);
        for (int i = 0; i < 500 && ((List<?>) loaded.get(picker)).size() < 60; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Select-all counts only the 50 rows the chosen tab shows, not the ten text files loaded
        // after the tab was chosen.
        picker.findViewById(R.id.btn_select_all).performClick();
        assertEquals("上传（50）", label(picker, R.id.btn_confirm));
    }

    @Test
    public void pickerAsksForAccessFirstAndLoadsOnceGranted() throws Exception {
        save("file", "a.pdf", "application/pdf", new byte[]{1});
        ShadowEnvironment.addExternalDir(storage.getRoot().getAbsolutePath());
        // All-files access left to its permission, not yet granted.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                activity.getApplicationInfo().uid, activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Without all-files access, opening documents starts the settings screen for a result
        // instead of loading.
        CustomMediaPickerActivity documents = openPicker("document");
        // Nothing is listed yet, so a tab and select-all have nothing to act on.
        ((TabLayout) documents.findViewById(R.id.tabLayout)).getTabAt(1).select();
        documents.findViewById(R.id.btn_select_all).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(documents).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals("package:com.bralerix.qcb", settings.intent.getDataString());
        // The grant is made before the result comes back, and RESULT_CANCELED from settings is
        // enough: the picker checks access again and loads the one PDF.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        shadowOf(documents).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        rows(documents, 1);

        save("images", "a.jpg", "image/jpeg", new byte[]{1});
        CustomMediaPickerActivity images = openPicker("image");
        // The image picker asks for READ_MEDIA_IMAGES alone and has no adapter until the result
        // grants it.
        ShadowActivity.PermissionsRequest asked = shadowOf(images).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
        assertNull(((RecyclerView) images.findViewById(R.id.recyclerView)).getAdapter());
        images.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        rows(images, 1);
    }

    @Test
    public void readFileChunkReadsTheFileInBase64Chunks() throws Exception {
        // 5000 bytes read in 2000-byte chunks: chunks 0 and 1 are full, chunk 2 holds the last
        // 1000, and chunk 3 starts past the end.
        byte[] bytes = new byte[5000];
        new Random(12).nextBytes(bytes);
        String uri = save("file", "data.bin", "application/octet-stream", bytes).toString();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int chunk = 0; chunk < 3; chunk++) {
            JSONObject read = data(call("FilePickerPlugin", "readFileChunk",
                    "{\"uri\":\"" + uri + "\",\"chunkIndex\":" + chunk + ",\"chunkSize\":2000}"));
            // Every chunk reports the whole file's size, and bytesRead matches the decoded length.
            assertEquals(5000, read.getLong("fileSize"));
            byte[] part = Base64.decode(read.getString("data"), Base64.NO_WRAP);
            assertEquals(part.length, read.getInt("bytesRead"));
            joined.write(part);
        }
        assertArrayEquals(bytes, joined.toByteArray());
        JSONObject end = data(call("FilePickerPlugin", "readFileChunk",
                "{\"uri\":\"" + uri + "\",\"chunkIndex\":3,\"chunkSize\":2000}"));
        // Reading past the end answers empty data with 0 bytes read, not an error.
        assertEquals("", end.getString("data"));
        assertEquals(0, end.getInt("bytesRead"));
        // Without chunkSize the call fails.
        assertEquals("Missing params", error(call("FilePickerPlugin", "readFileChunk",
                "{\"uri\":\"" + uri + "\",\"chunkIndex\":0}")));
    }

    @Test
    public void getFileSizeAnswersTheByteCount() throws Exception {
        String uri = save("audio", "song.mp3", "audio/mpeg", new byte[1234]).toString();
        // The size answered is the byte count of the saved content; a call with no uri fails.
        assertEquals(1234, data(call("FilePickerPlugin", "getFileSize", "{\"uri\":\"" + uri + "\"}")).getLong("size"));
        assertEquals("Uri is null", error(call("FilePickerPlugin", "getFileSize", "{}")));
    }
}
