/*
 * Fills one grid cell per picture file of a single folder and toggles the cell's selection on tap.
 * Selections are kept as full paths (folderPath, a slash, then fileName) in a static list shared
 * by every instance. They therefore survive switching folders, and PhotoAlbumActivity's send
 * button reads them.
 */
package com.selnolia.library.PhotoAlbum.imageloader;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.belmefen.framework.library.util.ResourceHelper;
import com.selnolia.library.PhotoAlbum.utils.BaseListAdapter;
import com.selnolia.library.PhotoAlbum.utils.ViewHolder;

import java.util.LinkedList;
import java.util.List;

public class PhotoGridAdapter extends BaseListAdapter<String> {

    private String folderPath;

    public PhotoGridAdapter(Context context, List<String> list, int layoutId, String folderPath) {
        super(context, list, layoutId);
        this.folderPath = folderPath;
    }

    /**
     * A LinkedList keeps tap order. The contains check before each add keeps each path in the list
     * at most once.
     */
    public static List<String> selectedPaths = new LinkedList<>();

    @Override
    public void convert(ViewHolder holder, final String fileName) {
        // Each cell is first reset to the placeholder image, the unselected mark and no color
        // filter. The check at the end then re-marks it if its path is selected, so a reused cell
        // does not keep a stale state.
        holder.setImageResource(ResourceHelper.getId(context, "id_item_image"), ResourceHelper.getDrawableId(context, "photo_pictures_no"));
        holder.setImageResource(ResourceHelper.getId(context, "id_item_select"), ResourceHelper.getDrawableId(context, "photo_picture_unselected"));
        holder.loadImage(ResourceHelper.getId(context, "id_item_image"), folderPath + "/" + fileName);

        final ImageView imageView = (ImageView) holder.findView(ResourceHelper.getId(context, "id_item_image"));
        final ImageView selectView = (ImageView) holder.findView(ResourceHelper.getId(context, "id_item_select"));
        imageView.setColorFilter(null);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a selected path removes it and clears the tint. Otherwise the path is
                // added and the cell is tinted.
                if (selectedPaths.contains(folderPath + "/" + fileName)) {
                    selectedPaths.remove(folderPath + "/" + fileName);
                    selectView.setImageResource(ResourceHelper.getDrawableId(context, "photo_picture_unselected"));
                    imageView.setColorFilter(null);
                } else {
                    selectedPaths.add(folderPath + "/" + fileName);
                    selectView.setImageResource(ResourceHelper.getDrawableId(context, "photo_pictures_selected"));
                    imageView.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });

        if (selectedPaths.contains(folderPath + "/" + fileName)) {
            selectView.setImageResource(ResourceHelper.getDrawableId(context, "photo_pictures_selected"));
            imageView.setColorFilter(Color.parseColor("#77000000"));
        }
    }
}
