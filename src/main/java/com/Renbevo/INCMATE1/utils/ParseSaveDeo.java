/*
 * Takes one video watch URL, gets its downloadable formats through SaveDeoParser in the
 * background, and shows them in a dialog with a thumbnail preview and one button per format. The
 * constructor must run on the UI thread before execute. It inflates the dialog view, sets the
 * save-directory label and registers two download broadcast receivers on the activity.
 * doInBackground sets title and thumbBitmap, which onPostExecute then reads to draw the play
 * overlay and to name the files. Each format button passes its stream URL and file name to
 * download, which queues a DownloadManager request and stores its id for the notification-click
 * receiver.
 */
package com.Renbevo.INCMATE1.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Renbevo.INCMATE1.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class  ParseSaveDeo  extends AsyncTask<String, List<VideoDetail>, List<VideoDetail>> {
    private Activity activity;
    private ProgressDialog progressDialog;
    private LinearLayout linearLayoutForButtons;
    private DownloadManager downloadManager;
    /**
     * Boxed so that null can mean no download has been queued yet; each download call overwrites
     * it with the latest id.
     */
    private Long downloadId;
    private Bitmap thumbBitmap;
    /**
     * Thumbnail URL from the search row, loaded into thumbBitmap in the background.
     */
    private String thumbPlay;
    private String title;
    private ImageView thumbImageView;
    private View view;
    private String saveDir;
    public ParseSaveDeo(Activity activity, String thumbPlayUrl) {
        super();
        this.activity = activity;
        this.thumbPlay = thumbPlayUrl;

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated once per task; onPostExecute fills its thumbnail and button row and sets it as
        // the dialog content.
        view = inflater.inflate(R.layout.activity_download_page, null);
        thumbImageView = (ImageView) view.findViewById(R.id.thumbImageView);
        linearLayoutForButtons = (LinearLayout) view.findViewById(R.id.llButtons);
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // Registered on the activity as soon as the task is built, before any download is queued;
        // each receiver unregisters itself only after it has handled a broadcast.
        activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        activity.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));

        TextView saveDirTextView = (TextView) view.findViewById(R.id.saveDirTextView);
        saveDirTextView.setText("Save Directory: ../sdcard/" + Environment.DIRECTORY_DOWNLOADS + "/" + activity.getResources().getString(R.string.downloadDirectory));

        // The folder that the resource names, as "name/". DownloadManager takes only a standard
        // public directory as the type, so this folder inside Download begins the sub path.
        saveDir = activity.getResources().getString(R.string.downloadDirectory) + "/";
    }


    @Override
    protected List<VideoDetail> doInBackground(String... params) {
        // Stays null if parsing throws, and then onPostExecute shows only the connectivity
        // warning.
        List<VideoDetail> result = null;
        try {
            SaveDeoParser saveDeoParser = new SaveDeoParser();
            result = saveDeoParser.parse(params[0]);
            // Read only after parse has run; this title begins every file name built in
            // onPostExecute.
            title = saveDeoParser.getTitle();
            // The blocking load is fine here because doInBackground runs off the UI thread.
            thumbBitmap = ImageLoader.getInstance().loadImageSync(thumbPlay);
            // A thumbnail that fails to load gives a black 320x180 field under the play icon.
            if (thumbBitmap == null) {
                thumbBitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
                thumbBitmap.eraseColor(Color.BLACK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getResources().getString(R.string.processing));
        progressDialog.setMessage(activity.getResources().getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPostExecute(List<VideoDetail> result) {
        // Final copy so the thumbnail click listener can read the result list.
        final List<VideoDetail> tempResult = result;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        if (result != null) {
            alertDialog.setView(view);
            alertDialog.setNegativeButton(activity.getResources().getString(R.string.returnToSearch), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Scales the thumbnail to 350 px high and keeps the aspect ratio with integer
            // division: a 320x180 thumbnail becomes 622x350.
            thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, thumbBitmap.getWidth()*350 / thumbBitmap.getHeight(), 350, true);
            Bitmap playBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.play4);
            Bitmap bitmapOverlay = Bitmap.createBitmap(thumbBitmap.getWidth(), thumbBitmap.getHeight(), thumbBitmap.getConfig());
            // The play icon is stretched to the exact thumbnail size and drawn second at the same
            // origin, so it lies over the whole thumbnail.
            playBitmap = Bitmap.createScaledBitmap(playBitmap, thumbBitmap.getWidth(), thumbBitmap.getHeight(), true);
            Canvas canvas = new Canvas(bitmapOverlay);

            Matrix mat = new Matrix();
            canvas.drawBitmap(thumbBitmap, mat, null);
            canvas.drawBitmap(playBitmap, mat, null);
            
            thumbImageView.setImageBitmap(bitmapOverlay);

            thumbImageView.setOnClickListener(new ImageView.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Tapping the thumbnail opens the first format's URL in an external video
                    // player; with no format it does nothing.
                    if (tempResult.isEmpty()) {
                        return;
                    }
                    String v_url = tempResult.get(0).getUrl();
                    Uri vidUri = Uri.parse(v_url);
                    Intent vidIntent = new Intent(Intent.ACTION_VIEW);
                    vidIntent.setDataAndType(vidUri, "video/*");
                    activity.startActivity(vidIntent);

                }
            });

            for (int i = 0; i < result.size(); i++) {
                final Button button = new Button(activity);
                button.setBackgroundResource(R.drawable.bbuton_default_rounded);
                // The label is the format, a dash and the extension.
                button.setText(result.get(i).getFormat() + " - " + result.get(i).getExt());

                // Spaces are stripped from the stream URL. In the file name they become
                // underscores: "My Clip", "720p" and "mp4" give "My_Clip_720p.mp4". So do slashes,
                // which keeps the file in the folder.
                final String finalUrl = result.get(i).getUrl().replace(" ", "");
                final String fileName = (title + " " + result.get(i).getFormat() + "." + result.get(i).getExt()).replace(" ", "_").replace("/", "_");
                button.setOnClickListener(new Button.OnClickListener(){
                    @Override
                    public void onClick(View arg0) {
                        download(finalUrl, fileName);
                    }
                });

                ImageView dividerImageView = new ImageView(activity);
                dividerImageView.setImageResource(R.drawable.divide);
                // Every button is followed by a 4x4 divider image, so the added children alternate
                // between button and divider.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(4, 4);
                dividerImageView.setLayoutParams(layoutParams);

                // Audio-only m4a entries lose the word DASH from their label and are inserted at
                // child positions 1 and 2, ahead of the rows appended earlier, so each later m4a
                // entry lands above an earlier one.
                if (result.get(i).getExt().equalsIgnoreCase("m4a")) {
                    button.setText(button.getText().toString().replace("DASH", ""));
                    linearLayoutForButtons.addView(button, 1);
                    linearLayoutForButtons.addView(dividerImageView, 2);
                } else {
                    linearLayoutForButtons.addView(button);
                    linearLayoutForButtons.addView(dividerImageView);
                }
            }
        } else {
            alertDialog.setMessage(activity.getResources().getString(R.string.internetConnectivityWarning));
        }

        // The progress dialog closes before the result dialog opens.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);

        // The dialog is shown even when result is null; it then holds only the connectivity warning.
        alertDialog.show();
    }


    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // Responds to the first completion broadcast it receives, whichever download that is
            // for, and then unregisters, so it reports at most once.
            Toast.makeText(ctxt, activity.getResources().getString(R.string.downloadCompleted), Toast.LENGTH_SHORT).show();
            activity.unregisterReceiver(onComplete);
        }
    };

    BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            // Removes the download this instance queued most recently; an instance that queued
            // none leaves the click to the one that did.
            if (downloadId == null) {
                return;
            }
            // DownloadManager.remove cancels the download and deletes any partial file.
            downloadManager.remove(downloadId);
            Toast.makeText(ctxt, activity.getResources().getString(R.string.downloadCancelled), Toast.LENGTH_LONG).show();
            activity.unregisterReceiver(onNotificationClick);
        }
    };


    public void download(String url, String filename) {
        Uri uri = Uri.parse(url);
        // Queues over Wi-Fi or mobile data but not while roaming, titled with the file name and
        // saved under the public Download directory as saveDir plus the file name, for example
        // Download/folder/My_Clip_720p.mp4.
        downloadId = downloadManager.enqueue(new DownloadManager.Request(uri)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)
                .setTitle(filename)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveDir + filename));

        if (downloadId != null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.downloadStarted), Toast.LENGTH_SHORT).show();
        }
    }
}
