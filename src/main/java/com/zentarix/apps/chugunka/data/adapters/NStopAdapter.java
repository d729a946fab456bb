/*
 * Binds a list of NStop entries to rows of a stop timeline, one row per stop. getView fills the
 * station name, coloured by the selected flag, and the arrival, departure and dwell times. It
 * shows or hides the connector lines above and below each row by its place in the list, and wires
 * an alarm button for that stop. The adapter keeps the same list it hands to ArrayAdapter, so
 * getCount and getItem read that list directly.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.activities.ChugunkaActivity;
import com.zentarix.apps.chugunka.data.NStop;

import java.util.ArrayList;
import java.util.List;

public class NStopAdapter extends ArrayAdapter<NStop> implements Filterable {

    // ===========================================================
    // Fields
    // ===========================================================
    private List<NStop> data = null;
    /**
     * Created once from the activity in the constructor and reused for every row inflation.
     */
    private LayoutInflater mInflater;
    /**
     * Kept as ChugunkaActivity rather than a plain Context because the alarm listener reads
     * mContext.SP and passes the activity to NHelpers.
     */
    private ChugunkaActivity mContext = null;
	private boolean showDeparturedTrains = false;

    // ===========================================================
    // Constructors
    // ===========================================================

    public NStopAdapter(final ChugunkaActivity context, final ArrayList<NStop> data) {
        // Resource id 0 is passed because getView is overridden and inflates its own row layout.
        super(context, 0, data);
        // Stores the reference, not a copy, so changes to the caller's list show up in getCount
        // and getItem.
        this.data = data;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    // ===========================================================
    // Getters / Setters
    // ===========================================================

    @Override
    public int getCount() {
        return this.data.size();
    }

    public void setShowDeparturedTrains(boolean showDeparturedTrains) {
        this.showDeparturedTrains = showDeparturedTrains;
    }

    @Override
    public NStop getItem(final int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so ids change whenever items move or are removed.
        return position;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final NStop element = getItem(position);
		
        // Rows are reused, and every field below is set in both branches so no value left over
        // from an earlier stop remains on a reused row.
        if (convertView == null) {
            // The parent is passed so the row gets its layout params, and attachToRoot is false
            // because the ListView adds the row itself.
            convertView = mInflater.inflate(R.layout.n_item_train_stop, parent, false);
        }

        final TextView tvStopName = (TextView) convertView.findViewById(R.id.tvStopName);
        final TextView tvTimeStop = (TextView) convertView.findViewById(R.id.tvTimeStop);
        final TextView tvTimeGo = (TextView) convertView.findViewById(R.id.tvTimeGo);
        final TextView tvStopTime = (TextView) convertView.findViewById(R.id.tvStopTime);

		
        tvStopName.setText(element.station);
		// Both colours are set explicitly so a reused row does not keep the red of an earlier
		// selected stop.
		if(element.selected) {
			tvStopName.setTextColor(mContext.getResources().getColor(R.color.red));
		} else {
			tvStopName.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
		}
        // An empty arrival time stays blank; otherwise a space is appended, so "12:30" becomes
        // "12:30 ".
        if(element.timeStop.equals("")) {
            tvTimeStop.setText("");
        } else {
            tvTimeStop.setText(element.timeStop + " ");
        }
        tvTimeGo.setText(element.timeGo);
        // The dwell time is wrapped in brackets with a trailing space, so "5" shows as "(5) ", and
        // an empty value shows nothing.
        if(element.stopTime.equals("")) {
            tvStopTime.setText("");
        } else {
            tvStopTime.setText("(" + element.stopTime + ") ");
        }

        //prettyfy list
        if (position==0 || position==data.size()-1) {
            if(position==0) {
                convertView.findViewById(R.id.vLineTop).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.vLineBottom).setVisibility(View.VISIBLE);
            } else if (position==data.size()-1) {
                convertView.findViewById(R.id.vLineTop).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.vLineBottom).setVisibility(View.INVISIBLE);
            }
        } else {
            convertView.findViewById(R.id.vLineBottom).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.vLineTop).setVisibility(View.VISIBLE);
        }

        ImageView buttonAddAlert = (ImageView) convertView.findViewById(R.id.buttonAddAlert);

        // SDK_INT is fixed on a device, so every row takes the same branch. Below GINGERBREAD the
        // alarm button is removed from the layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // A new listener is set on each bind, which replaces the one a reused row held for its
            // earlier stop.
            buttonAddAlert.setOnClickListener(new addStopAlarmClickListener(element));
        } else {
            buttonAddAlert.setVisibility(View.GONE);
        }
		

        return convertView;
    }
	
	/**
	 * Captures the stop at bind time, so a tap always acts on the stop shown in that row.
	 */
	public class addStopAlarmClickListener implements View.OnClickListener {
        NStop stop;
        public addStopAlarmClickListener(NStop stop) {
            this.stop = stop;
        }

        @Override
        public void onClick(final View v) {
            // The delay is the string stored under "alarm_clock_delay", defaulting to "0", parsed
            // by Integer.valueOf. A value that is not an integer string makes it throw
            // NumberFormatException.
            NHelpers.addStopReminderToAlarms(mContext, stop, Integer.valueOf(mContext.SP.getString("alarm_clock_delay", "0")));
        }
    }

}
