/*
 * Builds a savedeo download-page URL from a video URL, fetches that page with Jsoup, and scrapes
 * it into a list of VideoDetail entries plus a page title and thumbnail. parse calls getUrl first,
 * then reads the table rows; title and thumb are stored in fields that getTitle and getThumb
 * expose only after parse returns.
 */
package com.Renbevo.INCMATE1.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SaveDeoParser {


    /**
     * Replaced with a new list at the start of each parse call.
     */
    private List<VideoDetail> videoDetails;
    private String title;
    private String thumb;

    public SaveDeoParser() {
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    private void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public List<VideoDetail> parse(String dUrl) throws IOException {
        videoDetails = new ArrayList<>();
        String url = getUrl(dUrl);
        Connection.Response res = Jsoup.connect(url)
                .method(Connection.Method.GET)
                .execute();
        Document doc = res.parse();
        // A missing "about" element, tbody, h1 or "main" id makes parse throw instead of returning
        // a partial result.
        setThumb(doc.getElementsByAttributeValue("class", "about")
                .get(0).attr("src"));
        Elements rows = doc.getElementsByTag("tbody").get(0)
                .getElementsByTag("tr");
        System.out.println(rows.size());
        // A row without a second cell or link, or whose data-event has fewer than three pipe
        // fields, throws; it is printed and skipped, and the remaining rows are still collected.
        for (Element row : rows) {
            try {
                Element link = row.getElementsByTag("td").get(1)
                        .getElementsByTag("a").get(0);
                VideoDetail videoDetail = new VideoDetail();
                videoDetail.setUrl(link.attr("href"));
                // "data-event" holds pipe-separated values: [1] extension, [2] format
                videoDetail.setExt(link.attr("data-event").split("\\|")[1]);
                videoDetail.setFormat(link.attr("data-event").split("\\|")[2]);
                videoDetails.add(videoDetail);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        // ownText takes only the h1's direct text, leaving out text inside child elements.
        setTitle(doc.getElementById("main").getElementsByTag("h1")
                .get(0).ownText());
        // Overwrites the earlier thumb with the src of the first img under the "about" element
        // that has one, or an empty string if there is none.
        setThumb(doc.getElementsByAttributeValue("class", "about")
                .get(0).getElementsByTag("img").attr("src"));
        System.out.println(doc.getElementById("main").getElementsByTag("h1")
                .get(0).ownText());
        return videoDetails;
    }


    public String getUrl(String url) {

        // The host can be overridden with the savedeo.host system property.
        String s = System.getProperty("savedeo.host", "http://savedeo.com") + "/download?url=";
        String fUrl;
        // Encode the "://" after the scheme so the video URL can be passed as a query value
        if (url.contains("https"))
            fUrl = url.split(":")[0] + "%3A%2F%2F" + url.split(":", 2)[1].substring(2);
        else
            fUrl = url.split(":")[0] + "%3A%2F%2F" + url.split(":", 2)[1].substring(2);
        fUrl = s + fUrl;
        System.out.println(fUrl);
        return fUrl;
    }


}
