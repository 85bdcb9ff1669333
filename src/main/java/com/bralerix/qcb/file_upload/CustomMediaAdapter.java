/*
 * Shows picker rows in a RecyclerView and toggles their selection when tapped. Each row's
 * mediaType string picks one of three layouts: a thumbnail for image and video, a title row for
 * audio, and an icon-and-name row for everything else. Selection lives in two collections owned by
 * the host activity: selectedList, shared by reference, and the URI set read through
 * getSelectedUriSet. Every bind reads the set, and every click updates both collections and then
 * reports the new count to the listener. The context must be a CustomMediaPickerActivity, since
 * both the bind and the click cast it.
 */
package com.bralerix.qcb.file_upload;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bralerix.qcb.R;

import java.util.HashSet;
import java.util.List;

public class CustomMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; onCreateViewHolder handles exactly these four
     * values.
     */
    private static final int TYPE_IMAGE    = 0;
    private static final int TYPE_VIDEO    = 1;
    private static final int TYPE_AUDIO    = 2;
    private static final int TYPE_DOCUMENT = 3;

    /**
     * The list being displayed, replaced wholesale by updateData, so it may be the host's
     * mediaFiles itself or a filtered copy.
     */
    private List<CustomMediaPickerActivity.SelectedFile> fileList;
    /**
     * The host's selection list, shared by reference, so adds and removes here change what the
     * confirm button returns.
     */
    private List<CustomMediaPickerActivity.SelectedFile> selectedList;
    private Context context;
    private OnSelectionChangedListener listener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selectedCount);
    }

    public CustomMediaAdapter(List<CustomMediaPickerActivity.SelectedFile> fileList,
                              List<CustomMediaPickerActivity.SelectedFile> selectedList,
                              Context context,
                              OnSelectionChangedListener listener) {
        this.fileList = fileList;
        this.selectedList = selectedList;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Any mediaType other than the three named ones, including "document", gets the document
        // layout; since every row carries the picker's single mediaType, one list uses one view
        // type.
        CustomMediaPickerActivity.SelectedFile file = fileList.get(position);
        if (file.getMediaType().equals("image")) {
            return TYPE_IMAGE;
        } else if (file.getMediaType().equals("video")) {
            return TYPE_VIDEO;
        } else if (file.getMediaType().equals("audio")) {
            return TYPE_AUDIO;
        }  else {
            return TYPE_DOCUMENT;
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            // Image and video share a layout, and Glide is handed a video's content URI the same
            // way as an image's.
            case TYPE_IMAGE:
            case TYPE_VIDEO:
                View imgView = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
                return new ImageViewHolder(imgView);
            case TYPE_AUDIO:
                View audioView = LayoutInflater.from(context).inflate(R.layout.item_audio, parent, false);
                return new AudioViewHolder(audioView);
            case TYPE_DOCUMENT:
                View docView = LayoutInflater.from(context).inflate(R.layout.item_document, parent, false);
                return new DocumentViewHolder(docView);
        }
        // Only reached for a code that getItemViewType never returns.
        throw new IllegalStateException("Unsupported type");
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CustomMediaPickerActivity.SelectedFile file = fileList.get(position);
        boolean isSelected = containsUri(file.getUri()); // 使用 HashSet 判断是否已选中

        if (holder instanceof ImageViewHolder) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            // thumbnail(0.2f) has Glide show a version at a fifth of the size while the full-size
            // image loads.
            Glide.with(context)
                    .load(Uri.parse(file.getUri()))
                    .thumbnail(0.2f)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(viewHolder.imageView);
            // Both states are written on every bind because recycled holders keep the previous
            // row's visibility and alpha.
            viewHolder.checkmark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            viewHolder.imageView.setAlpha(isSelected ? 0.7f : 1);

        } else if (holder instanceof AudioViewHolder) {
            AudioViewHolder viewHolder = (AudioViewHolder) holder;
            viewHolder.audioTitle.setText(file.getName());
            viewHolder.checkmark.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        } else if (holder instanceof DocumentViewHolder) {
            DocumentViewHolder viewHolder = (DocumentViewHolder) holder;
            viewHolder.name.setText(file.getName());
            // The icon follows docType, which comes from the MIME type, while the host's tabs
            // filter by file-name extension, so the two can disagree for one file.
            viewHolder.icon.setImageResource(getDocIconByType(file.getDocType()));
            viewHolder.checkmark.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        // The click reads the live set at tap time rather than isSelected from the bind. Example:
        // tapping an unselected row adds it to both collections, the listener gets size 1, and the
        // rebind shows the checkmark.
        holder.itemView.setOnClickListener(v -> {
            // 点击切换选中状态
            HashSet<String> selectedUris = ((CustomMediaPickerActivity) context).getSelectedUriSet();

            if (selectedUris.contains(file.getUri())) {
                removeByUri(file.getUri());  // 从列表中移除
                selectedUris.remove(file.getUri());  // 从 HashSet 中移除
            } else {
                selectedList.add(file);  // 添加到选中列表
                selectedUris.add(file.getUri());  // 添加到 HashSet
            }

            // Rebinding this row redraws its checkmark from the updated set.
            notifyItemChanged(position);

            if (listener != null) {
                listener.onSelectionChanged(selectedList.size());  // 调用监听器
            }
        });
    }

    /**
     * Keys match the values produced by the host's getDocTypeString; "other" and any unknown key
     * fall through to the generic icon.
     */
    private int getDocIconByType(String docType) {
        switch (docType) {
            case "pdf": return R.drawable.ic_pdf;
            case "word": return R.drawable.ic_word;
            case "excel": return R.drawable.ic_excel;
            case "ppt": return R.drawable.ic_ppt;
            case "txt": return R.drawable.ic_txt;
            default: return R.drawable.ic_file;
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }


    // 判断当前 URI 是否已选中
    private boolean containsUri(String uri) {
        HashSet<String> selectedUris = ((CustomMediaPickerActivity) context).getSelectedUriSet();
        return selectedUris.contains(uri);  // 使用 HashSet 检查是否包含该 URI
    }

    // 从 selectedList 中移除指定 URI 的文件
    private void removeByUri(String uri) {
        // Removes only the first entry with this URI, and the break stops the loop from reading
        // indices shifted by the removal.
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i).getUri().equals(uri)) {
                selectedList.remove(i);
                break;
            }
        }
    }

    // ViewHolders
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused across binds.
         */
        ImageView imageView, checkmark;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            checkmark = itemView.findViewById(R.id.checkmark);
        }
    }

    static class AudioViewHolder extends RecyclerView.ViewHolder {
        ImageView audioIcon, checkmark;
        TextView audioTitle;
        public AudioViewHolder(View itemView) {
            super(itemView);
            audioIcon = itemView.findViewById(R.id.audioIcon);
            audioTitle = itemView.findViewById(R.id.audioTitle);
            checkmark = itemView.findViewById(R.id.checkmark);
        }
    }

    static class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, checkmark;
        TextView name;
        public DocumentViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.docIcon);
            name = itemView.findViewById(R.id.docName);
            checkmark = itemView.findViewById(R.id.checkmark);
        }
    }

    /**
     * Keeps the given list by reference, not a copy. The host passes a fresh filtered list, and
     * from then on rows appended to mediaFiles no longer change this adapter's count.
     * notifyDataSetChanged redraws every row.
     */
    public void updateData(List<CustomMediaPickerActivity.SelectedFile> newList) {
        this.fileList = newList;
        notifyDataSetChanged();
    }
}
