/*
 * Lets the user pick images, video, audio or documents from MediaStore and returns the picks to
 * the caller. onCreate reads the mediaType extra and sets up the list, the buttons and, for
 * documents, the type tabs. checkAndLoadMedias then obtains access and calls loadMedias, either
 * directly or from one of the two permission callbacks. loadMedias installs a fresh adapter and
 * queries MediaStore on a background thread, handing rows to processBatch in groups of 50 so they
 * are appended on the UI thread. The selection is held in selectedMedias and selectedUriSet, which
 * the adapter, select-all and tab filtering all change and must keep in step; confirm returns a
 * copy of the list as the "selectedMedias" extra with RESULT_OK.
 */
package com.bralerix.qcb.file_upload;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.bralerix.qcb.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CustomMediaPickerActivity extends AppCompatActivity {
    /**
     * One request code serves both the runtime permission request and the all-files settings
     * screen; which callback receives it tells them apart.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    private String mediaType;
    private Button btnConfirm;
    private Button btnSelectAll;
    private RecyclerView recyclerView;
    private CustomMediaAdapter adapter;

    /**
     * Shared with the adapter by reference, so taps on rows change this list directly.
     */
    private List<SelectedFile> selectedMedias = new ArrayList<>();
    /**
     * Drives the select-all button's toggle and is reset whenever a tab changes the displayed
     * list.
     */
    private boolean isAllSelected = false;
    /**
     * mediaFiles holds every loaded row. currentDisplayedFiles holds what the current tab shows,
     * and select-all only covers that list.
     */
    private List<SelectedFile> mediaFiles = new ArrayList<>();
    private List<SelectedFile> currentDisplayedFiles = new ArrayList<>();
    private TabLayout tabLayout;
    /**
     * Holds the URI strings of selectedMedias for quick lookup during binds and is exposed live
     * through getSelectedUriSet.
     */
    private HashSet<String> selectedUriSet = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_media);
        mediaType = getIntent().getStringExtra("mediaType");// 获取传递的 mediaType
        if (mediaType == null) {
            mediaType = "image"; // 如果未传递 mediaType，则默认为图片
        }

        // 设置标题和返回按钮
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择" + getTypeLabel(mediaType)); // 设置标题
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // 显示返回箭头

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // 显示返回箭头
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back); // 设置自定义返回图标
        }
        toolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        tabLayout = findViewById(R.id.tabLayout);
        recyclerView = findViewById(R.id.recyclerView);
        //判断是音频还是文档用列表。
        if (mediaType.equals("audio") || mediaType.equals("document")) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            // Images, video and any other mediaType use a three-column grid.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        }

        btnConfirm = findViewById(R.id.btn_confirm);
        btnConfirm.setEnabled(false);  // 初始禁用
        btnConfirm.setOnClickListener(v -> {
            Intent result = new Intent();
            // A copy, so the returned list does not follow later changes to selectedMedias.
            ArrayList<SelectedFile> resultList = new ArrayList<>(selectedMedias);
            // 对每个选中的 URI 获取永久权限
            for (SelectedFile sf : resultList) {
                try {
                    Uri uri = Uri.parse(sf.getUri());
                    // The call throws for URIs that carry no persistable grant; such URIs are
                    // still returned, only without a lasting permission.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    // 忽略不支持持久化权限的 URI
                }
            }
            // Both ArrayList and SelectedFile are Serializable, so the whole list goes through the
            // Serializable putExtra overload.
            result.putExtra("selectedMedias", resultList);
            setResult(RESULT_OK, result);
            finish();
        });

        btnSelectAll = findViewById(R.id.btn_select_all);
        btnSelectAll.setOnClickListener(v -> handleSelectAll());

        // Tabs exist before any rows load; filterDocumentType returns early until loadMedias has
        // created the adapter.
        if (mediaType.equals("document")) {
            tabLayout.setVisibility(View.VISIBLE);
            initDocumentTabs();
        }

        checkAndLoadMedias();
    }

    private void handleSelectAll() {
        // Nothing is listed before access is granted and loadMedias has run.
        if (adapter == null) return;
        // Select-all replaces the selection with exactly the rows currently shown, so rows hidden
        // by a tab are dropped. Example: with 120 documents loaded and the PDF tab showing 8, the
        // selection becomes those 8 and the confirm label shows 8. A second press empties both
        // collections.
        if (!isAllSelected) {
            // 全选
            selectedMedias.clear();
            selectedUriSet.clear();
            selectedMedias.addAll(currentDisplayedFiles);
            for (SelectedFile sf : currentDisplayedFiles) {
                selectedUriSet.add(sf.getUri());
            }
            isAllSelected = true;
            btnSelectAll.setText("取消全选");
        } else {
            // 取消全选
            selectedMedias.clear();
            selectedUriSet.clear();
            isAllSelected = false;
            btnSelectAll.setText("全选");
        }

        // Any row's checkmark may have changed, so the whole list is redrawn.
        adapter.notifyDataSetChanged();
        updateConfirmButtonState();
        btnConfirm.setText(selectedMedias.isEmpty() ? "上传" : "上传（" + selectedMedias.size() + "）");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached from the all-files settings screen started in checkAndLoadMedias; the grant is
        // read from Environment rather than from resultCode.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                // 权限已授予，加载文件
                loadMedias();
            } else {
                // 权限仍被拒绝
                Log.e("Permission", "MANAGE_EXTERNAL_STORAGE permission denied.");
            }
        }
    }

    private void initDocumentTabs() {
        // The labels double as filter keys: filterDocumentType compares against these exact
        // strings, so renaming a tab means changing the matching branch there too.
        String[] tabs = {"全部", "PDF", "Word", "Excel", "PPT", "TXT", "其他"};
        for (String tab : tabs) {
            tabLayout.addTab(tabLayout.newTab().setText(tab));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String selectedType = tab.getText().toString();
                filterDocumentType(selectedType);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Filters by the display name's extension, not by docType, and always starts from the full
     * mediaFiles list. "其他" takes every name without one of the eight listed extensions, for
     * example "a.rtf" or "b.zip". Switching tabs clears the selection and the select-all state.
     */
    private void filterDocumentType(String type) {
        // Nothing is listed before access is granted and loadMedias has run.
        if (adapter == null) return;
        List<SelectedFile> filteredList = new ArrayList<>();

        for (SelectedFile file : mediaFiles) {
            // Lowercasing makes the match case-insensitive, so "Report.PDF" lands under PDF.
            String name = file.getName().toLowerCase();

            if (type.equals("全部")) {
                filteredList.add(file);
            } else if (type.equals("PDF") && name.endsWith(".pdf")) {
                filteredList.add(file);
            } else if (type.equals("Word") && (name.endsWith(".doc") || name.endsWith(".docx"))) {
                filteredList.add(file);
            } else if (type.equals("Excel") && (name.endsWith(".xls") || name.endsWith(".xlsx"))) {
                filteredList.add(file);
            } else if (type.equals("PPT") && (name.endsWith(".ppt") || name.endsWith(".pptx"))) {
                filteredList.add(file);
            } else if (type.equals("TXT") && name.endsWith(".txt")) {
                filteredList.add(file);
            } else if (type.equals("其他")) {
                if (!(name.endsWith(".pdf") || name.endsWith(".doc") || name.endsWith(".docx") ||
                        name.endsWith(".xls") || name.endsWith(".xlsx") || name.endsWith(".ppt") ||
                        name.endsWith(".pptx") || name.endsWith(".txt"))) {
                    filteredList.add(file);
                }
            }
        }

        // 更新 currentDisplayedFiles
        currentDisplayedFiles.clear();
        currentDisplayedFiles.addAll(filteredList);

        // 更新适配器
        adapter.updateData(filteredList);

        // The selection is cleared rather than filtered, so picks from the previous tab never
        // survive a switch.
        isAllSelected = false;
        btnSelectAll.setText("全选");
        selectedMedias.clear();
        selectedUriSet.clear();  // 清空 HashSet
        updateConfirmButtonState();
        btnConfirm.setText("上传");
    }


    /**
     * Used only for the toolbar title; "document" and any unknown type get the generic label.
     */
    private String getTypeLabel(String mediaType) {
        switch (mediaType) {
            case "image":
                return "图片";
            case "video":
                return "视频";
            case "audio":
                return "音频";
            default:
                return "文件";
        }
    }

    private void updateConfirmButtonState() {
        // Confirm is usable only while at least one file is selected.
        btnConfirm.setEnabled(!selectedMedias.isEmpty());
    }

    /**
     * Called only on API 33+, and never for "document", because checkAndLoadMedias handles that
     * type first; image, video and audio each map to their own READ_MEDIA permission.
     */
    private String getMediaPermission(String mediaType) {
        switch (mediaType) {
            case "image":
                return Manifest.permission.READ_MEDIA_IMAGES;
            case "video":
                return Manifest.permission.READ_MEDIA_VIDEO;
            case "audio":
                return Manifest.permission.READ_MEDIA_AUDIO;
            default:
                return Manifest.permission.MANAGE_EXTERNAL_STORAGE;
        }
    }

    /**
     * Documents need broad access: on API 30+ the all-files access setting, answered in
     * onActivityResult, and below that READ_EXTERNAL_STORAGE, answered in
     * onRequestPermissionsResult. Other types use the per-type READ_MEDIA permission from API 33
     * and READ_EXTERNAL_STORAGE before that. Every path either calls loadMedias now or returns and
     * leaves loading to a callback.
     */
    private void checkAndLoadMedias() {
        if (mediaType.equals("document")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Log.e("alex kim", "111");
                if (!Environment.isExternalStorageManager()) {
                    Log.e("alex kim", "222");
                    // 跳转到系统设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    // The package: URI opens the setting page for this app rather than the list of
                    // all apps.
                    intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));

                    try {
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                    } catch (ActivityNotFoundException e) {
                        Log.e("alex kim", "333");
                        // 如果系统不支持直接跳转到权限页面，则跳转到一般的设置页面
                        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);
                        // Opened with startActivity, so no result comes back to onActivityResult
                        // and nothing is loaded from this path.
                        startActivity(settingsIntent);
                    }
                    return; // 当前没有足够的权限，等待授权结果
                }
                // 权限已授予，加载文件
                loadMedias();
                return;
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                return;
            }
            loadMedias();
            return;
        }

        // Android 13+（API 33+）使用更细的权限（READ_MEDIA_...）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permission = getMediaPermission(mediaType);
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST_CODE);
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                return;
            }
        }

        loadMedias();
    }

    /**
     * Each call rebuilds from scratch: mediaFiles is cleared and a new adapter replaces the old
     * one before the query starts.
     */
    private void loadMedias() {
        // 定义查询参数
        Uri uri;
        String[] projection;
        String selection = null;
        String[] selectionArgs = null;

        // 根据 mediaType 判断加载什么类型的文件
        switch (mediaType) {
            case "image":
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // Each projection starts with _ID and then DISPLAY_NAME, and the cursor loop reads
                // those two by position, so that order must hold in every branch.
                projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
                break;
            case "video":
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION};
                break;
            case "audio":
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DURATION};
                break;
            default:
                uri = MediaStore.Files.getContentUri("external");
                projection = new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.RELATIVE_PATH
                };
                List<String> mimeTypeList = new ArrayList<>();
                // 增加需要过滤的文件类型
                mimeTypeList.add("application/pdf");
                mimeTypeList.add("application/msword");
                mimeTypeList.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
                mimeTypeList.add("application/vnd.ms-excel");
                mimeTypeList.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                mimeTypeList.add("text/plain");
                mimeTypeList.add("application/vnd.ms-powerpoint");
                mimeTypeList.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
                // These two types are fetched but map to "other" in getDocTypeString, so they get
                // the generic icon.
                mimeTypeList.add("application/rtf");
                mimeTypeList.add("application/x-zip-compressed");

                String[] mimeTypes = mimeTypeList.toArray(new String[0]);
                // Ten placeholders for the ten MIME types above; adding or removing a type needs
                // the same change here so the argument count still matches.
                selection = MediaStore.Files.FileColumns.MIME_TYPE + " IN (?,?,?,?,?,?,?,?,?,?)";
                selectionArgs = mimeTypes;
                break;
        }

        // 初始化适配器
        mediaFiles.clear();
        // A fresh adapter is created over the cleared mediaFiles. Rows arrive later through
        // processBatch.
        adapter = new CustomMediaAdapter(mediaFiles, selectedMedias, this, selectedCount -> {
            // Relabels confirm with the count the adapter passes after each tap.
            btnConfirm.setText("上传（" + selectedCount + "）");
            updateConfirmButtonState();
        });
        recyclerView.setAdapter(adapter);

        // 在一个新的线程中执行查询操作，避免阻塞主线程
        String finalSelection = selection;
        String[] finalSelectionArgs = selectionArgs;
        new Thread(() -> {
            // Built only on this thread; mediaFiles itself is touched only inside processBatch on
            // the UI thread.
            List<SelectedFile> batchFiles = new ArrayList<>();
            // DATE_ADDED is a column name shared by the image, video, audio and files tables, so
            // one sort order, newest first, serves every branch.
            Cursor cursor = getContentResolver().query(
                    uri,
                    projection,
                    finalSelection,
                    finalSelectionArgs,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC"
            );

            // A null cursor leaves the list empty and sends no batch.
            if (cursor != null) {
                int idIndex = cursor.getColumnIndexOrThrow(projection[0]);
                int nameIndex = cursor.getColumnIndexOrThrow(projection[1]);
                int mimeIndex = -1;

                // Only the document query has the MIME column; elsewhere mimeIndex stays -1,
                // mimeType stays null and docType becomes "other".
                if (mediaType.equals("document")) {
                    mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                }

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);
                    String name = cursor.getString(nameIndex);
                    // The row URI is the table URI with the _ID appended, and its string form is
                    // what identifies the row in the selection set.
                    Uri contentUri = ContentUris.withAppendedId(uri, id);

                    // 验证文件存在
                    if (!fileExists(contentUri)) {
                        continue;
                    }

                    String mimeType = null;
                    if (mimeIndex != -1) {
                        mimeType = cursor.getString(mimeIndex);
                    }
                    String docType = getDocTypeString(mimeType);

                    SelectedFile selectedFile = new SelectedFile(contentUri.toString(), name, mediaType, docType);
                    batchFiles.add(selectedFile);

                    // 每收集 50 条文件，更新 UI 一次，防止卡顿
                    if (batchFiles.size() >= 50) {
                        // A copy is posted because batchFiles is cleared right after, before the
                        // UI thread runs the posted work.
                        processBatch(new ArrayList<>(batchFiles));
                        batchFiles.clear();
                    }
                }
                cursor.close();
            }

            // 如果还有剩余的文件，最后更新一次 UI
            if (!batchFiles.isEmpty()) {
                processBatch(new ArrayList<>(batchFiles));
            }
        }).start();
    }

    private void processBatch(List<SelectedFile> batchFiles) {

        runOnUiThread(() -> {
            // Taken before addAll, so it is the insert position: with 50 rows shown and a batch of
            // 20, positions 50 to 69 are inserted.
            int startIndex = mediaFiles.size();
            mediaFiles.addAll(batchFiles);
            // Only while the adapter shows mediaFiles itself do new rows appear, and join the
            // select-all scope. A tab chosen meanwhile shows its own filtered copy.
            if (adapter.getItemCount() == mediaFiles.size()) {
                currentDisplayedFiles.addAll(batchFiles); // 同步当前展示列表

                adapter.notifyItemRangeInserted(startIndex, batchFiles.size());
            }
        });
    }


    /**
     * True only when a descriptor opens and is closed again; a null descriptor or any exception
     * counts as missing.
     */
    private boolean fileExists(Uri uri) {
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd != null) {
                pfd.close();  // 关闭文件描述符
                return true;
            }
        } catch (Exception e) {
            // 检查文件时发生异常
        }
        return false;
    }

    // getDocTypeString 方法用于返回文档类型字符串
    private String getDocTypeString(String mimeType) {
        // Non-document rows pass null here and get "other"; the returned keys are the ones the
        // adapter's getDocIconByType maps to icons.
        if (mimeType == null) return "other";

        switch (mimeType) {
            case "application/pdf":
                return "pdf";
            case "application/msword":
            case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                return "word";
            case "application/vnd.ms-excel":
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                return "excel";
            case "application/vnd.ms-powerpoint":
            case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                return "ppt";
            case "text/plain":
                return "txt";
            default:
                return "other";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only the first result is checked; a
        // refusal just logs and leaves the list empty.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMedias();
        } else {
            Log.e("Permission", "Permission denied");
        }
    }

    /**
     * Carries each row as strings so the list can cross an Intent as Serializable. uri is the
     * content URI's string form, parsed back with Uri.parse where needed, and mediaType is the
     * picker's type for every row.
     */
    public static class SelectedFile implements Serializable {
        private String uri;
        private String name;
        private String mediaType;
        private String docType;

        public SelectedFile(String uri, String name, String mediaType, String docType) {
            this.uri = uri;
            this.name = name;
            this.mediaType = mediaType;
            this.docType = docType;
        }

        public String getUri() {
            return uri;
        }

        public String getName() {
            return name;
        }

        public String getMediaType() {
            return mediaType;
        }

        public String getDocType() {
            return docType;
        }

    }

    /**
     * Returns the live set, not a copy; the adapter reads and changes it directly, so it must stay
     * in step with selectedMedias.
     */
    public HashSet<String> getSelectedUriSet() {
        return selectedUriSet;
    }


}
