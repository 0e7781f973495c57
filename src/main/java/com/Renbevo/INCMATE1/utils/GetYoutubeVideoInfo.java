/*
 * Runs a YouTube Data API search for a query and turns each hit into a YoutubeVideo with a title,
 * a medium thumbnail URL, a watch URL and a duration. The constructor does all network work
 * synchronously: one search request, then one videos request per result to read its duration, so
 * it must run off the UI thread, as Search does through an AsyncTask. A failed search request or
 * an unparsable search response throws out of the constructor, while a failure on a single item
 * only drops that item. getYoutubeVideos returns the list the constructor built.
 */
package com.Renbevo.INCMATE1.utils;

import android.app.Activity;

import com.Renbevo.INCMATE1.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetYoutubeVideoInfo {
	/**
	 * ":apiKey" is replaced with the R.string.Apk value, and the encoded query is appended after
	 * "q=". Returns at most 50 results. Both paths go after the host that the system property
	 * youtube.api.host names, read each time a URL is built.
	 */
	private static String search = "/youtube/v3/search?key=:apiKey&part=id,snippet&maxResults=50&q=";
    /**
     * Per-video request for contentDetails, which carries the duration; the video id goes after
     * id=.
     */
    private static String searchTime = "/youtube/v3/videos?part=contentDetails&key=:apiKey&id=";
    private static String host = "https://www.googleapis.com";
    private List<YoutubeVideo> youtubeVideos ;
	
	public GetYoutubeVideoInfo(String query, Activity activity) throws IOException, JSONException {
        youtubeVideos = new ArrayList<YoutubeVideo>();

        String apiKey = activity.getResources().getString(R.string.Apk);
        // Trimmed, then URL-encoded as UTF-8, so " cat videos " is sent as cat+videos.
        query = query.trim();
        query = URLEncoder.encode(query, "UTF-8");
        String sUrl = System.getProperty("youtube.api.host", host) + search.replace(":apiKey",apiKey) + query;
        URL url = null;
        JSONArray items = null;
        try {
            url = new URL(sUrl);
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder jsonStringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                jsonStringBuilder.append(line + "\n");
            }
            reader.close();
            String jsonString = jsonStringBuilder.toString();
            JSONObject json = new JSONObject(jsonString);
            // A response without an items array throws JSONException out of the constructor; an
            // IOException is logged and rethrown, so neither case returns a partial list.
            items = json.getJSONArray("items");
        } catch (IOException e) {
             e.printStackTrace();
             throw e;
        }
				
		// Each item is handled in its own try, so an item whose id has no videoId, a missing
		// medium thumbnail or a failed duration request skips only that item.
		for(int i=0; i<items.length(); i++){
            try {

                String id = items.getJSONObject(i).getJSONObject("id").getString("videoId");

                String title = items.getJSONObject(i).getJSONObject("snippet").getString("title");

                String thumb = items.getJSONObject(i)
                        .getJSONObject("snippet")
                        .getJSONObject("thumbnails")
                        .getJSONObject("medium")
                        .getString("url");

                // Watch-page URL, which the row click later hands to ParseSaveDeo.
                String vUrl = "http://www.youtube.com/watch?v=" + id;

                // One more blocking request per result, so a full page of 50 results costs up to
                // 51 requests in all.
                String yt = System.getProperty("youtube.api.host", host) + searchTime.replace(":apiKey",apiKey) + id;
                url = new URL(yt);
                URLConnection url_con = url.openConnection();
                InputStream ist = url_con.getInputStream();
                BufferedReader readert = new BufferedReader(new InputStreamReader(ist, "UTF-8"), 8);
                StringBuilder timeStringBuilder = new StringBuilder();
                String linet;
                while ((linet = readert.readLine()) != null) {
                    timeStringBuilder.append(linet + "\n");
                }
                readert.close();
                JSONObject jsonTime = new JSONObject(timeStringBuilder.toString());
                // Only the first returned item is read, since the request names a single id; an
                // empty array throws, and the video is skipped.
                String time = jsonTime.getJSONArray("items")
                        .getJSONObject(0)
                        .getJSONObject("contentDetails")
                        .getString("duration");
                // Turns the ISO 8601 duration into clock-like text: PT4M13S gives 4:13 and
                // PT1H2M3S gives 1:2:3. Fields are not zero-padded.
                time = time.replace("PT", "").replace("H", ":").replace("M", ":").replace("S", "");

                YoutubeVideo youtubeVideo = new YoutubeVideo();
                youtubeVideo.setThumb(thumb);
                youtubeVideo.setTime(time);
                youtubeVideo.setTitle(title);
                youtubeVideo.setUrl(vUrl);

                youtubeVideos.add(youtubeVideo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}
	
	public List<YoutubeVideo> getYoutubeVideos()
	{
		return youtubeVideos;
	}
}
