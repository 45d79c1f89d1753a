package com.selnolia.library.PhotoAlbum.model;

public class AlbumFolder {
    /**
     * 图片的文件夹路径
     */
    private String path;

    /**
     * 文件夹中第一张图片的路径
     */
    private String name;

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

        int lastIndexOf = this.path.lastIndexOf("/");
        this.folderName = this.path.substring(lastIndexOf);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
