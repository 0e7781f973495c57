package com.Renbevo.INCMATE1.utils;

/**
 * One search hit: its title, its duration in colon form, its thumbnail URL and its watch page URL.
 */
public class YoutubeVideo {
    private String title;
    private String time;
    private String thumb;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
