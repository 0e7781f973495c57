package com.Renbevo.INCMATE1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

/**
 * Downloads tab: lists the files saved in the download folder; tapping one opens it in a video
 * player.
 */
public class Downloads extends Fragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built in code with the framework's id, not R.id.list: Search looks that up in the activity,
        // which holds both pages. An id lets the support library save this page when the screen turns.
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent vidIntent = new Intent(Intent.ACTION_VIEW);
                vidIntent.setDataAndType(Uri.fromFile(new File(downloadFolder(), (String) parent.getItemAtPosition(position))), "video/*");
                startActivity(vidIntent);
            }
        });
        showFiles();
        return listView;
    }

    /**
     * The pager calls this with true when it turns to this page, so downloads that finished since
     * the list was built show up.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && listView != null) {
            showFiles();
        }
    }

    /**
     * A missing folder lists nothing.
     */
    private void showFiles() {
        String[] names = downloadFolder().list();
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names == null ? new String[0] : names));
    }

    private File downloadFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.downloadDirectory));
    }
}
