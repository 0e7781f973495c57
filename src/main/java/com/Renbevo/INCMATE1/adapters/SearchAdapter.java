/*
 * Binds YoutubeVideo search results to list rows. Each row shows the title, the duration text and
 * a thumbnail that the shared ImageLoader loads asynchronously. Tapping a row starts a
 * ParseSaveDeo task for that video's watch URL, passing its thumbnail URL along.
 */
package com.Renbevo.INCMATE1.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renbevo.INCMATE1.R;
import com.Renbevo.INCMATE1.utils.ParseSaveDeo;
import com.Renbevo.INCMATE1.utils.YoutubeVideo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class  SearchAdapter  extends ArrayAdapter<YoutubeVideo> {
        private LayoutInflater mInflater;
        /**
         * The same list the ArrayAdapter was built with; count, item and row lookups all read it
         * directly.
         */
        private List<YoutubeVideo> YoutubeVideos;
        private Activity context;
public SearchAdapter(Activity context, List<YoutubeVideo> vvs, int resourceID)
        {
                super(context, resourceID, vvs);
                this.context=context;
                mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                YoutubeVideos=vvs;
                }
        @Override
public int getCount() {
        return YoutubeVideos.size();
        }

        @Override
public YoutubeVideo getItem(int position) {
        return YoutubeVideos.get(position);
        }

        @Override
public long getItemId(int position) {
        // The row id is simply the position.
        return position;
        }
        @Override
public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from list_item, whatever resource id the constructor
        // received, without reusing convertView.
        View lineView=mInflater.inflate(R.layout.list_item, null);
        TextView title=(TextView)lineView.findViewById(R.id.itemTitle);
        TextView dur = (TextView)lineView.findViewById(R.id.itemDur);
        ImageView imageView = (ImageView)lineView.findViewById(R.id.item_image);
        YoutubeVideo youtubeVideo = YoutubeVideos.get(position);
        title.setText(youtubeVideo.getTitle());

        dur.setText(youtubeVideo.getTime());

        ImageLoader.getInstance().displayImage(youtubeVideo.getThumb(), imageView);
        // Captured as finals so the click listener opens the video belonging to this row.
        final String url = youtubeVideo.getUrl();
        final String thumb = youtubeVideo.getThumb();

        lineView.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        new ParseSaveDeo(context,thumb).execute(url);
        }
        });

        return lineView;
        }
 }
