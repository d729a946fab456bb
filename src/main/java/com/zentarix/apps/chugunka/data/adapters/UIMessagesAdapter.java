/*
 * Shows MessagesAdapter.MsgCacheItem entries as rows, reusing the station row layout. The title
 * goes into the name field and the HTML body, rendered with Html.fromHtml, goes into the location
 * field. The bookmark button is hidden on every row.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zentarix.apps.chugunka.R;

import java.util.ArrayList;

public class UIMessagesAdapter extends ArrayAdapter<MessagesAdapter.MsgCacheItem> {
    private Context mContext;

    public UIMessagesAdapter(Context context, ArrayList<MessagesAdapter.MsgCacheItem> data) {
        super(context, 0, data);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MessagesAdapter.MsgCacheItem item = getItem(position);

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.n_item_station, parent, false);
        }
        ((TextView) view.findViewById(R.id.tvStationName)).setText(item.title);
        ((TextView) view.findViewById(R.id.tvStationWhere)).setText(Html.fromHtml(item.html));
        // The borrowed station layout includes a bookmark button, so it is hidden on every bind.
        view.findViewById(R.id.buttonBookmark).setVisibility(View.GONE);

        return view;
    }
}
