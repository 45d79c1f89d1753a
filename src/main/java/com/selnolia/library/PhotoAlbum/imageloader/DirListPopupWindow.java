/*
 * Shows the folders given to the constructor as a list in a popup and reports the tapped one to a
 * listener set afterwards. initViews binds each row with its name, count plus 张, a placeholder and
 * then the folder's first image. initEvents maps a tapped position back to items.
 */
package com.selnolia.library.PhotoAlbum.imageloader;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selnolia.library.PhotoAlbum.model.AlbumFolder;
import com.selnolia.library.PhotoAlbum.utils.BaseListAdapter;
import com.selnolia.library.PhotoAlbum.utils.BasePopupWindow;
import com.selnolia.library.PhotoAlbum.utils.ViewHolder;
import com.selnolia.video.R;

import java.util.List;

/**
 * Popup listing the image folders (first image, name, count); a tap reports the folder.
 */
public class DirListPopupWindow extends BasePopupWindow<AlbumFolder> {
    // No field initialisers: initViews/initEvents run inside the super constructor, before them.
    private ListView listView;
    /**
     * Read only when a row is tapped, so setting it after construction works; while it is null,
     * taps do nothing.
     */
    private OnDirSelectedListener onDirSelectedListener;

    public interface OnDirSelectedListener {
        void onDirSelected(AlbumFolder folder);
    }

    public DirListPopupWindow(int width, int height, List<AlbumFolder> dirs, View contentView) {
        super(contentView, width, height, true, dirs);
    }

    public void setOnDirSelectedListener(OnDirSelectedListener listener) {
        this.onDirSelectedListener = listener;
    }

    @Override
    public void initViews() {
        listView = (ListView) findView(R.id.id_list_dir);
        listView.setAdapter(new BaseListAdapter<AlbumFolder>(context, items, R.layout.photo_album_list_dir_item) {
            @Override
            public void convert(ViewHolder vh, AlbumFolder item) {
                vh.setText(R.id.id_dir_item_name, item.getFolderName());
                vh.setText(R.id.id_dir_item_count, item.getCount() + "张");
                // The placeholder goes on first, so a reused row does not show the previous
                // folder's image while the new one loads.
                vh.setImageResource(R.id.id_dir_item_image, R.drawable.photo_pictures_no);
                vh.loadImage(R.id.id_dir_item_image, item.getFirstImagePath());
            }
        });
    }

    @Override
    protected void setParams(Object... params) {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onDirSelectedListener != null) {
                    // The list has no header, so the position indexes items directly.
                    onDirSelectedListener.onDirSelected(items.get(position));
                }
            }
        });
    }
}
