package com.Renbevo.INCMATE1.utils;

/**
 * One downloadable format of a video: its stream URL, its file extension and its format name.
 */
public class VideoDetail {
    private String url;
    private String ext;
    private String format;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
