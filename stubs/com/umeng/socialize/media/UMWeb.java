// Stand-in for the Umeng social SDK's shared web link (com.umeng.socialize.media.UMWeb): keeps what it is given.
package com.umeng.socialize.media;

public class UMWeb {
    private String url, title, description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
