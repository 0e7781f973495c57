/*
 * Lets the user type a query, runs a YouTube search off the UI thread, and fills the activity's
 * list with the results. The keyboard search action and the search icon both check connectivity,
 * warn with a toast on an empty query, and otherwise start a new AsyncYoutubeVideoInfoGetter. That
 * task shows the shared progress dialog, builds the video list through GetYoutubeVideoInfo in the
 * background, and hands it to addVideoList on the UI thread. A touch near the right edge of the
 * query field clears it. onCreateView sets all fields and listeners, so it runs before any search
 * can start.
 */
package com.Renbevo.INCMATE1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Renbevo.INCMATE1.adapters.SearchAdapter;
import com.Renbevo.INCMATE1.utils.GetYoutubeVideoInfo;
import com.Renbevo.INCMATE1.utils.YoutubeVideo;

import java.util.List;

public class Search extends Fragment {
    private static int adVid=0;
    private ImageView searchImageView;
    private ProgressDialog progressDialog;
    private Activity context;
    public static int count=0;
    private InputMethodManager inputManager;
    private Bitmap xIcon;
    private View view;
    private EditText queryEditText;
    /**
     * Holds the most recently started search task; each search makes a new instance, because an
     * AsyncTask can be executed only once.
     */
    private AsyncYoutubeVideoInfoGetter asyncYoutubeVideoInfoGetter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        view = inflater.inflate(R.layout.fragment_search, container, false);

        // One dialog per created view, shared by every search task started from it: onPreExecute
        // configures and shows it, and onPostExecute dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        queryEditText = (EditText) view.findViewById(R.id.queryEditText);

        searchImageView = (ImageView) view.findViewById(R.id.searchImageView);
        inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Decoded once so the touch listener can use its pixel width to find the clear icon at the
        // field's right edge.
        xIcon = BitmapFactory.decodeResource(getResources(), R.drawable.abs__ic_clear_search_api_disabled_holo_light);

        queryEditText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent motionevent)
            {
                // The clear icon is taken to sit just inside the right padding: for a 600 px wide
                // field with 16 px right padding and a 48 px icon, the hot zone runs from x = 536
                // to x = 584.
                int leftEdgeOfRightDrawable = queryEditText.getWidth() - (xIcon.getWidth() + queryEditText.getPaddingRight());
                int rightEdgeOfRightDrawable = queryEditText.getWidth() - queryEditText.getPaddingRight();

                int touchPoint = (int) motionevent.getX();
                //Check if the touch point is on the image
                if ((touchPoint >= leftEdgeOfRightDrawable) && (touchPoint <= rightEdgeOfRightDrawable))
                {
                    queryEditText.setText("");
                }
                // Returning false leaves the touch to the EditText, so focus and cursor placement
                // still happen, even after a clear.
                return false;
            }
        });

        queryEditText.setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean handled = false;
                // Only the keyboard's search action is consumed; any other editor action returns
                // false and gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if(haveNetworkConnection()) {
                        String query = queryEditText.getText().toString();
                        if (query.isEmpty()) {
                            Toast.makeText(getActivity(), context.getResources().getString(R.string.emptyUrlEdittextWarning), Toast.LENGTH_SHORT).show();
                        } else {
                            asyncYoutubeVideoInfoGetter = new AsyncYoutubeVideoInfoGetter();
                            asyncYoutubeVideoInfoGetter.execute(query);
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                    }

                    //To hide soft key board
                    inputManager.hideSoftInputFromWindow(context
                            .getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;
                }
                return handled;
            }
        });


        searchImageView.setOnClickListener(new ImageView.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Same flow as the keyboard search: with no network it shows a toast and starts
                // nothing, an empty query gets the empty warning, and otherwise a new task runs
                // with the raw text, which GetYoutubeVideoInfo trims and encodes.
                if(haveNetworkConnection()) {
                    String query = queryEditText.getText().toString();
                    if (query.isEmpty()) {
                        Toast.makeText(getActivity(), context.getResources().getString(R.string.emptyUrlEdittextWarning), Toast.LENGTH_SHORT).show();
                    } else {
                        asyncYoutubeVideoInfoGetter = new AsyncYoutubeVideoInfoGetter();
                        asyncYoutubeVideoInfoGetter.execute(query);
                        if(adVid==7)
                            adVid=0;

                    }
                }
                else {
                    Toast.makeText(getActivity(), context.getResources().getString(R.string.internetConnectivityWarning), Toast.LENGTH_SHORT).show();
                }

                if(inputManager!=null) {
                    inputManager.hideSoftInputFromWindow(queryEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        return view;
    }

    /**
     * True when any network whose type name is WIFI or MOBILE, compared ignoring case, reports
     * connected; other network types never count, and an empty array gives false.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }



    /**
     * Replaces the list's adapter with a new SearchAdapter over the new results, so earlier rows
     * disappear; a null or empty list leaves the previous results on screen. The list is looked up
     * through the activity, not this fragment's view.
     */
    private void addVideoList(List<YoutubeVideo> videoList) {

        if (videoList != null && videoList.size() != 0) {
            ListView listView = (ListView) getActivity().findViewById(R.id.list);
            listView.setAdapter(new SearchAdapter(getActivity(), videoList, R.layout.list_item));

        }
    }



    /**
     * Runs one search per instance: onPreExecute shows the dialog on the UI thread, doInBackground
     * does the blocking network fetch, and onPostExecute applies the results. No progress updates
     * are published.
     */
    class AsyncYoutubeVideoInfoGetter extends AsyncTask<String, List<YoutubeVideo>, List<YoutubeVideo>>
    {


        @Override
        protected List<YoutubeVideo> doInBackground(String... params)
        {
            // Stays null when GetYoutubeVideoInfo throws, which onPostExecute treats as nothing to
            // show; a search whose items all fail to parse returns an empty list instead.
            List<YoutubeVideo> youtubeVideos = null;
            try {
                youtubeVideos = new GetYoutubeVideoInfo(params[0], context).getYoutubeVideos();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return youtubeVideos;
        }


        @Override
        protected void onPreExecute()
        {
            progressDialog.setTitle(context.getResources().getString(R.string.searching));
            progressDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(List<YoutubeVideo> result)
        {
            // After a rotation this fragment is detached, and its dialog went with the old activity.
            if (getActivity() == null) {
                return;
            }
            // A null result skips the list update but still dismisses the dialog.
            if (result != null) {
                addVideoList(result);
            }
            if (null != progressDialog) {
                progressDialog.dismiss();
            }

            super.onPostExecute(result);
        }
    }
}
