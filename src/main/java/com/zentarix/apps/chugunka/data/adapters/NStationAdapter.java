package com.zentarix.apps.chugunka.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NStation;

import java.util.ArrayList;

/**
 * Lists stations with a bookmark toggle in each row, using the n_item_station layout.
 */
public class NStationAdapter extends ArrayAdapter<NStation> {
    private Context mContext;

    public NStationAdapter(Context context, ArrayList<NStation> stations) {
        super(context, 0, stations);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final NStation station = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated only when there is no recycled row to reuse.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.n_item_station, parent, false);
        }
        // Lookup view for data population
        TextView tvStationName = (TextView) convertView.findViewById(R.id.tvStationName);
        TextView tvStationWhere = (TextView) convertView.findViewById(R.id.tvStationWhere);
        // Populate the data into the template view using the data object
        tvStationName.setText(station.name);
        tvStationWhere.setText(station.where);
        ImageView imageViewBookmark = (ImageView) convertView.findViewById(R.id.buttonBookmark);
        // A new listener is set each time because a recycled row still holds the one bound to its
        // previous station.
        imageViewBookmark.setOnClickListener(new stationBookmarkClickListener(station));
        // Both branches set the icon, so a recycled row never shows the previous station's state.
        if (station.bookmarked) {
            imageViewBookmark.setImageResource(R.drawable.bookmark_filled);
        } else {
            imageViewBookmark.setImageResource(R.drawable.bookmark_not_filled);
        }


        // Return the completed view to render on screen
        return convertView;
    }


    /**
     * Inner class to use for bookmark onclick listener, which provides access to the station data
     */
    public class stationBookmarkClickListener implements View.OnClickListener {
        NStation station;


        public stationBookmarkClickListener(NStation station) {
            this.station = station;
        }

        @Override
        public void onClick(View view) {

            ImageView iv = (ImageView) view;

            // The model flag flips first, so a later getView for this station shows the new state.
            // The favorites table is then updated to match.
            station.bookmarked = !station.bookmarked;
            if (station.bookmarked) {
                iv.setImageResource(R.drawable.bookmark_filled);
                NStation.insertFavorite(station, mContext);

            } else {
                iv.setImageResource(R.drawable.bookmark_not_filled);
                NStation.removeFavorite(station, mContext);
            }


        }
    }
}
