/*
 * Plain data holder for one photo, with title, description, cover URL, tag and count. Only setPath
 * derives a value; every other setter stores its argument unchanged.
 */
package com.selnolia.library.PhotoAlbum.model;

public class AlbumPhoto {
    private String fileName;
    private String path;
    private String title;
    private String description;
    private String coverUrl;
    private String tag;
    private int count;

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // fileName is cut at the last slash and keeps that slash, e.g. /a/b.jpg gives /b.jpg. It
        // stays null until setPath is called, and a path with no slash makes substring(-1) throw.
        this.fileName = path.substring(path.lastIndexOf("/"));
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
