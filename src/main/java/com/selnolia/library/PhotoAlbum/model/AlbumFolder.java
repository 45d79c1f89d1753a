/*
 * Holds one scanned picture folder: its path, the first image path found, its picture count, and a
 * display name derived from the path.
 */
package com.selnolia.library.PhotoAlbum.model;

public class AlbumFolder {
    /**
     * 图片的文件夹路径
     */
    private String path;

    /**
     * 文件夹中第一张图片的路径
     */
    private String firstImagePath;

    /**
     * 文件夹名称
     */
    private String folderName;

    /**
     * 文件夹下图片的个数
     */
    private int count;


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;

        // folderName keeps the slash: /sdcard/DCIM gives /DCIM. A path with no slash makes
        // substring(-1) throw, and a null path throws before that.
        int lastIndexOf = this.path.lastIndexOf("/");
        this.folderName = this.path.substring(lastIndexOf);
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
