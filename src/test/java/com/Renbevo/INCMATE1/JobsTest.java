/*
 * Runs end-to-end checks of search, the formats dialog, playback and downloading from MainActivity
 * under Robolectric, against a local HTTP server process that is started once for the whole class.
 * startStandIn launches stubs/StubServer.java on a free port, reads its address from the first
 * line it prints, and points the youtube.api.host and savedeo.host system properties at it.
 * stopStandIn kills the process. Each test starts a fresh activity through start, whose online
 * flag sets the network state, then drives views and uses waitFor to wait for results posted to
 * the main looper. withPage briefly moves savedeo.host to a second in-process server that serves a
 * hand-written page.
 */
package com.Renbevo.INCMATE1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Renbevo.INCMATE1.utils.GetYoutubeVideoInfo;
import com.Renbevo.INCMATE1.utils.ParseSaveDeo;
import com.Renbevo.INCMATE1.utils.SaveDeoParser;
import com.Renbevo.INCMATE1.utils.VideoDetail;
import com.Renbevo.INCMATE1.utils.YoutubeVideo;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Search, formats, play and download from MainActivity against the stand-in in stubs/, and the
 * rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The server's child process, shared by every test in the class and destroyed after all of
     * them.
     */
    private static Process stub;
    /**
     * Base URL of that server; the expected stream URLs below are built from it.
     */
    private static String address;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs the single-file source with the java launcher of the same JDK; port 0 lets the
        // server take a free port, and redirectErrorStream merges its error output into the stream
        // read below.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0").redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which StubServer does only after
        // server.start(), so later requests find it listening.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        address = line.substring(line.indexOf("http"));
        // Set before any activity starts; both properties name the same server, which answers the
        // search, videos, download and thumb paths.
        System.setProperty("youtube.api.host", address);
        System.setProperty("savedeo.host", address);
    }

    @AfterClass
    public static void stopStandIn() {
        // Kills the child process so it does not outlive the test run.
        stub.destroy();
    }

    /** Idles the main looper, where AsyncTask and ImageLoader results land, until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about ten seconds), and runs the work queued on the
        // main looper each round, because that work does not run on its own in this test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if done still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app with WIFI and MOBILE networks that are both connected, or both not. */
    private static MainActivity start(boolean online) {
        // The activity is already resumed here, so the search page exists before the networks are
        // set.
        MainActivity activity = StartTest.start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types get the same state, so a check of either network gives the same answer.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Arguments: detailed state, network type, subtype 0, available true, then the coarse
            // state matching online.
            NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // Robolectric leaves the type name null; Search reads it.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
        // Search hides the keyboard through the focused view, as on a phone once the field is touched.
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.queryEditText));
        return activity;
    }

    /**
     * Types the query, taps the search icon, and waits until the list's adapter is replaced.
     * Comparing against the previous adapter lets a second search on the same list be told apart
     * from the first.
     */
    private static ListView search(MainActivity activity, String query) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter before = list.getAdapter();
        ((EditText) activity.findViewById(R.id.queryEditText)).setText(query);
        activity.findViewById(R.id.searchImageView).performClick();
        waitFor(() -> list.getAdapter() != before);
        return list;
    }

    @Test
    public void keyboardAndIconSearchFillTheList() throws Exception {
        MainActivity activity = start(true);
        EditText query = (EditText) activity.findViewById(R.id.queryEditText);
        query.setText("clip");
        // Sends the keyboard's search action, the first of the two ways this test starts a search;
        // the icon tap through search is the second.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The list starts with no adapter, so any adapter means the first search has finished.
        waitFor(() -> list.getAdapter() != null);
        // Two hits are expected for the word clip.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("My Clip", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
        // The duration is shown in colon form, the same form that
        // durationsLoseThePeriodAndUnitLetters checks.
        assertEquals("4:13", ((TextView) row.findViewById(R.id.itemDur)).getText().toString());
        ImageView thumb = (ImageView) row.findViewById(R.id.item_image);
        // The thumbnail is loaded by ImageLoader away from the main thread, so the row is first
        // drawn without it.
        waitFor(() -> thumb.getDrawable() != null);

        // Upper case in the query still matches, because the server lowercases both sides. The
        // count of 1 shows the second search replaces the list instead of adding to it.
        assertEquals(1, search(activity, "OCEAN waves").getCount());
        assertEquals("Ocean Waves at Night", ((YoutubeVideo) list.getItemAtPosition(0)).getTitle());
    }

    @Test
    public void emptyQueryAndNoNetworkWarnWithoutSearching() {
        MainActivity activity = start(true);
        // No view has focus until one is touched.
        shadowOf(activity).setCurrentFocus(null);
        // With the query empty, the icon tap is expected to warn by toast and not search.
        activity.findViewById(R.id.searchImageView).performClick();
        assertEquals(activity.getString(R.string.emptyUrlEdittextWarning), ShadowToast.getTextOfLatestToast());

        // A fresh activity with both networks down and a non-empty query.
        activity = start(false);
        ((EditText) activity.findViewById(R.id.queryEditText)).setText("clip");
        activity.findViewById(R.id.searchImageView).performClick();
        assertEquals(activity.getString(R.string.internetConnectivityWarning), ShadowToast.getTextOfLatestToast());
        // No alert dialog appears, so no lookup was started while offline.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchEndingAfterARotationIsDropped() throws Exception {
        // Background AsyncTask work is held in this paused executor until runAll, so the search
        // can be made to finish after the activity has been recreated.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = start(true);
        ((EditText) activity.findViewById(R.id.queryEditText)).setText("clip");
        activity.findViewById(R.id.searchImageView).performClick();
        // Recreating the activity, as a rotation would, destroys the activity that started the
        // task.
        activity.recreate();
        // The old page's task ends after the turn and must not reach for its gone activity.
        background.runAll();
        // Delivers the task's result on the main looper; the test has no asserts and passes if
        // nothing here throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for ParseSaveDeo's progress dialog to give way to the formats dialog. */
    private static AlertDialog formatsDialog() throws InterruptedException {
        // The newest dialog stays the progress dialog while the lookup runs, so any other newest
        // dialog means the formats are ready.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the first hit of the query and waits for the formats dialog. */
    private static AlertDialog formats(MainActivity activity, String query) throws InterruptedException {
        ListView list = search(activity, query);
        // Clicking the row fires the row's own click listener, which is the path that starts the
        // lookup.
        list.getAdapter().getView(0, null, list).performClick();
        return formatsDialog();
    }

    @Test
    public void rowTapShowsFormatsWithM4aFirst() throws Exception {
        MainActivity activity = start(true);
        AlertDialog dialog = formats(activity, "my clip");
        assertNotNull(((ImageView) dialog.findViewById(R.id.thumbImageView)).getDrawable());
        // The save directory is shown in ../sdcard form, ending in the INCMATE folder.
        assertEquals("Save Directory: ../sdcard/Download/INCMATE", ((TextView) dialog.findViewById(R.id.saveDirTextView)).getText().toString());
        List<String> buttons = new ArrayList<>();
        LinearLayout llButtons = (LinearLayout) dialog.findViewById(R.id.llButtons);
        // llButtons also holds children that are not buttons, so only Button children are
        // collected.
        for (int i = 0; i < llButtons.getChildCount(); i++) {
            if (llButtons.getChildAt(i) instanceof Button) {
                buttons.add(((Button) llButtons.getChildAt(i)).getText().toString());
            }
        }
        // The m4a format comes first, and its label keeps its leading space exactly.
        assertEquals(List.of(" 128k - m4a", "720p - mp4", "360p - webm"), buttons);
        assertEquals(activity.getString(R.string.returnToSearch), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void thumbnailTapPlaysTheFirstFormat() throws Exception {
        MainActivity activity = start(true);
        // Tapping the thumbnail in the dialog is expected to start a viewer.
        formats(activity, "my clip").findViewById(R.id.thumbImageView).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        // The server builds stream URLs as base, /stream/, video id, then name.ext, so 720p mp4 of
        // qX7rT2mK9aB gives this path.
        assertEquals(address + "/stream/qX7rT2mK9aB/720p.mp4", intent.getDataString());
    }

    @Test
    public void formatButtonQueuesTheDownload() throws Exception {
        MainActivity activity = start(true);
        LinearLayout llButtons = (LinearLayout) formats(activity, "my clip").findViewById(R.id.llButtons);
        // Index 3 counts every child of llButtons, buttons or not; here it lands on the 720p
        // button.
        llButtons.getChildAt(3).performClick();
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(0);
        // The title "My Clip" becomes "My_Clip", then _720p.mp4 is added from the format and the
        // extension.
        assertEquals("My_Clip_720p.mp4", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/INCMATE/My_Clip_720p.mp4"));
        assertEquals(activity.getString(R.string.downloadStarted), ShadowToast.getTextOfLatestToast());

        // A completion broadcast is expected to bring the completed toast.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.downloadCompleted), ShadowToast.getTextOfLatestToast());
        // A second dialog's task that queued nothing hears the click too.
        new ParseSaveDeo(activity, address + "/thumb/x.png");
        // A notification click is expected to cancel the queued download, leaving no requests.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.downloadCancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(downloadManager).getRequestCount());

        // A slash in the title stays out of the path.
        ((LinearLayout) formats(activity, "haircut").findViewById(R.id.llButtons)).getChildAt(1).performClick();
        // Fetched as 1, the second request queued in this test. The expected name shows the slash
        // in the title turned into an underscore, like the spaces.
        assertTrue(shadowOf(shadowOf(downloadManager).getRequest(1)).getDestination().getPath().endsWith("/Download/INCMATE/Before_After_Haircut_720p.mp4"));
    }

    /** Resolves the page of url with ParseSaveDeo, as a row tap does, and waits for its dialog. */
    private static AlertDialog resolve(MainActivity activity, String thumb, String url) throws InterruptedException {
        // Constructed and executed on the main thread with the watch-page URL, as a row tap does.
        new ParseSaveDeo(activity, thumb).execute(url);
        return formatsDialog();
    }

    @Test
    public void formatsDialogSurvivesAMissingThumbnailOrTable() throws Throwable {
        MainActivity activity = start(true);
        // /none.png matches no server path and fails to load, yet the dialog still shows an image.
        AlertDialog dialog = resolve(activity, address + "/none.png", "http://www.youtube.com/watch?v=qX7rT2mK9aB");
        assertNotNull(((ImageView) dialog.findViewById(R.id.thumbImageView)).getDrawable());
        // Expects the same seven buttons and other children in the row, despite the broken
        // thumbnail.
        assertEquals(7, ((LinearLayout) dialog.findViewById(R.id.llButtons)).getChildCount());

        // The table's only row has no link, so no format is parsed and the thumbnail tap must
        // start nothing.
        withPage("<div id=main><h1>Clip</h1><div class=about><img src=t.png></div><table><tbody>"
                + "<tr><td>480p</td><td>gone</td></tr></tbody></table></div>", () -> {
            resolve(activity, address + "/thumb/x.png", "http://www.youtube.com/watch?v=ab").findViewById(R.id.thumbImageView).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
        });
        // A page without the expected markup still leaves the formats dialog showing.
        withPage("<p>No such video</p>", () -> assertTrue(resolve(activity, address + "/thumb/x.png", "http://www.youtube.com/watch?v=ab").isShowing()));
    }

    @Test
    public void durationsLoseThePeriodAndUnitLetters() throws Exception {
        // Calls the search directly, using a started activity as context, without going through
        // the views.
        List<YoutubeVideo> videos = new GetYoutubeVideoInfo("cat", StartTest.start()).getYoutubeVideos();
        // Parts are joined by colons without zero padding, and a duration with a single part gives
        // just its number.
        assertEquals("1:2:3", videos.get(0).getTime());
        assertEquals("45", videos.get(1).getTime());
    }

    @Test
    public void saveDeoUrlEncodesTheSchemeSeparator() {
        SaveDeoParser parser = new SaveDeoParser();
        // Only :// is percent-encoded; the rest of the URL, including ? and =, stays as written.
        assertEquals(address + "/download?url=http%3A%2F%2Fwww.youtube.com/watch?v=ab", parser.getUrl("http://www.youtube.com/watch?v=ab"));
        assertEquals(address + "/download?url=https%3A%2F%2Fwww.youtube.com/watch?v=ab", parser.getUrl("https://www.youtube.com/watch?v=ab"));
    }

    /** Serves page as the savedeo page of every video while body runs. */
    private static void withPage(String page, ThrowingRunnable body) throws Throwable {
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        // A second server on a free port, so each test can serve its own page without touching the
        // shared process.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body, whatever query the parser sends.
        server.createContext("/", exchange -> {
            // The declared length is the UTF-8 byte count, which can differ from the character
            // count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Moves only savedeo lookups; the API host still names the shared server.
        System.setProperty("savedeo.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            body.run();
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
            System.setProperty("savedeo.host", address);
        }
    }

    @Test
    public void formatRowWithoutLinkIsSkipped() throws Throwable {
        // Three rows, and the middle one has no link.
        withPage("<div id=main><h1>Clip</h1><div class=about><img src=t.png></div><table><tbody>"
                + "<tr><td>720p</td><td><a href=a.mp4 data-event='download|mp4|720p'>get</a></td></tr>"
                + "<tr><td>480p</td><td>gone</td></tr>"
                + "<tr><td>360p</td><td><a href=b.webm data-event='download|webm|360p'>get</a></td></tr>"
                + "</tbody></table></div>", () -> {
            SaveDeoParser parser = new SaveDeoParser();
            // parse fetches and reads the savedeo page for this watch URL.
            List<VideoDetail> details = parser.parse("http://www.youtube.com/watch?v=ab");
            // The row without a link is dropped, not kept as an empty entry.
            assertEquals(2, details.size());
            // The href is kept as written: relative and not resolved.
            assertEquals("a.mp4", details.get(0).getUrl());
            assertEquals("360p", details.get(1).getFormat());
            // The extension and format come from the second and third fields of the data-event
            // value.
            assertEquals("webm", details.get(1).getExt());
            // getTitle gives the h1 of the page that was parsed last.
            assertEquals("Clip", parser.getTitle());
        });
    }
}
