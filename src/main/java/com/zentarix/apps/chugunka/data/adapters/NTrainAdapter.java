/*
 * Shows trains in a list, either as search results with fares and seats or as an online station
 * board with track, platform and delay. original_data holds the full list. ItemFilter builds a new
 * list from it by train type and departure time, and publishResults swaps that list into
 * filtered_data and refreshes the list. getCount, getItem and getView all read filtered_data, so
 * positions refer to the filtered list. Each result row gets a button that adds a calendar entry
 * or an alarm through NHelpers.
 */
package com.zentarix.apps.chugunka.data.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.activities.ChugunkaActivity;
import com.zentarix.apps.chugunka.data.NStop;
import com.zentarix.apps.chugunka.data.NTrain;

import java.util.ArrayList;
import java.util.List;

public class NTrainAdapter extends ArrayAdapter<NTrain> implements Filterable {

    /**
     * Never replaced, so each filter run starts again from the full list.
     */
    private List<NTrain> original_data = null;
    /**
     * Points to the same list as original_data until the first filter result replaces it with a
     * new list.
     */
    private List<NTrain> filtered_data = null;
    private LayoutInflater mInflater;
    private ChugunkaActivity mContext = null;
    private ItemFilter mFilter = new ItemFilter();
	/**
	 * Read by ItemFilter when it filters, so it must be set before filter is called for the change
	 * to take effect.
	 */
	private boolean showDeparturedTrains = false;
    /**
     * Chooses between the board layout and the search-result layout, and decides which fields
     * getView fills.
     */
    private boolean online_table = false;
	/**
	 * Assigned from outside. publishResults shows it when the filter leaves no trains and hides it
	 * when some remain.
	 */
	public View llNoResultsShown;

    public NTrainAdapter(ChugunkaActivity context, final ArrayList<NTrain> data) {
        super(context, 0, data);
        this.original_data = data;
        this.filtered_data = data;
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return this.filtered_data.size();
    }

    /**
     * Must be called before the first rows are inflated, since the layout is picked only when a
     * new row is created.
     */
    public void forOnlineTable() {
        online_table = true;
    }

	public void setShowDeparturedTrains(boolean showDeparturedTrains) {
        this.showDeparturedTrains = showDeparturedTrains;
    }


    @Override
    public NTrain getItem(final int position) {
        return this.filtered_data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final NTrain element = getItem(position);

        // The layout is chosen only for a new row. A reused row keeps the layout it was inflated
        // with, so online_table must not change while rows exist.
        if (convertView == null) {
            if(online_table) {
                convertView = mInflater.inflate(R.layout.n_item_online_table, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.n_item_train, parent, false);
            }
        }

        final TextView tvTrainName = (TextView) convertView.findViewById(R.id.tvTrainName);
        final TextView tvTimeFrom = (TextView) convertView.findViewById(R.id.tvTimeFrom);
        final TextView tvTimeTo = (TextView) convertView.findViewById(R.id.tvTimeTo);
        final TextView tvTrainId = (TextView) convertView.findViewById(R.id.tvTrainId);
        final ImageView ivTrainType= (ImageView) convertView.findViewById(R.id.ivTrainType);

        tvTrainName.setText(element.name);
        tvTimeFrom.setText(element.timeFrom);
        tvTimeTo.setText(element.timeTo);
        tvTrainId.setText(element.train_id);

        // The line between the two times is hidden when either time is blank, because it only
        // makes sense with both ends.
        if(element.timeFrom.isEmpty() || element.timeTo.isEmpty()) {
            convertView.findViewById(R.id.iv_line_from_to).setVisibility(View.INVISIBLE);
        } else {
            convertView.findViewById(R.id.iv_line_from_to).setVisibility(View.VISIBLE);
        }

        // trainType is used directly as a drawable resource id.
        ivTrainType.setImageResource(element.trainType);

        // Fields that exist only in the board layout. Each one is set or cleared in both branches
        // so reused rows show no stale data.
        if(online_table) {
            if(!element.way.equals("")) {
                TextView tvWay = (TextView) convertView.findViewById(R.id.tvWay);
                tvWay.setText("Путь: " + element.way);
            } else { ((TextView) convertView.findViewById(R.id.tvWay)).setText(""); }

            if(!element.platform.equals("")) {
                TextView tvPlatform = (TextView) convertView.findViewById(R.id.tvPlatform);
                tvPlatform.setText("Платформа: " + element.platform);
            } else { ((TextView) convertView.findViewById(R.id.tvPlatform)).setText(""); }

            // The delay label is removed when there is no delay; otherwise it is shown with its
            // label prefix.
            if(element.late.equals("")) { convertView.findViewById(R.id.tvLate).setVisibility(View.GONE);
            } else { convertView.findViewById(R.id.tvLate).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.tvLate)).setText("Задержка: " + element.late); }

            // The numeration block is hidden as a whole, label and value together, when the train
            // has no numeration.
            if(!element.numeration.equals("")) {
                convertView.findViewById(R.id.ll_numeration).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.tvNumeration)).setText("Нумерация: " + element.numeration);
            } else {
                convertView.findViewById(R.id.ll_numeration).setVisibility(View.GONE);
            }
        }

        // Fields that exist only in the search-result layout. Looking them up in the board layout
        // would find nothing.
        if(!online_table) {
            ((TextView) convertView.findViewById(R.id.tvTimeTotal)).setText(element.timeTotal);

            ((TextView) convertView.findViewById(R.id.tvPlacesForAll)).setText(element.placesAll);
            ((TextView) convertView.findViewById(R.id.tvPlacesCoupe)).setText(element.placesCoupe);
            ((TextView) convertView.findViewById(R.id.tvPlacesPlackart)).setText(element.placesPlackart);
            ((TextView) convertView.findViewById(R.id.tvPlacesSitting)).setText(element.placesSeat);
            ((TextView) convertView.findViewById(R.id.tvPlacesSoft)).setText(element.placesSoft);
            ((TextView) convertView.findViewById(R.id.tvPlacesSV)).setText(element.placesSV);

            ((TextView) convertView.findViewById(R.id.tvCostForAll)).setText(element.costAll);
            ((TextView) convertView.findViewById(R.id.tvCostCoupe)).setText(element.costCoupe);
            ((TextView) convertView.findViewById(R.id.tvCostPlackart)).setText(element.costPlackart);
            ((TextView) convertView.findViewById(R.id.tvCostSitting)).setText(element.costSeat);
            ((TextView) convertView.findViewById(R.id.tvCostSoft)).setText(element.costSoft);
            ((TextView) convertView.findViewById(R.id.tvCostSV)).setText(element.costSV);

            ((TextView) convertView.findViewById(R.id.tvTrainDays)).setText(element.trainDays);
            ((TextView) convertView.findViewById(R.id.tvTrainStops)).setText(element.trainStops);

            // The days and stops lines are removed when empty so they take no space in the row.
            if(element.trainDays.equals("")) {
                convertView.findViewById(R.id.tvTrainDays).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.tvTrainDays).setVisibility(View.VISIBLE);
            }

            if(element.trainStops.equals("")) {
                convertView.findViewById(R.id.tvTrainStops).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.tvTrainStops).setVisibility(View.VISIBLE);
            }

            // Each class block is shown or hidden by its cost string alone. For example, costCoupe
            // "" hides llCoupePlaces even if placesCoupe has a value.
            convertView.findViewById(R.id.llAllPlaces).setVisibility(element.costAll.equals("") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.llSoftPlaces).setVisibility(element.costSoft.equals("") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.llSeatingPlaces).setVisibility(element.costSeat.equals("") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.llCoupePlaces).setVisibility(element.costCoupe.equals("") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.llPlackartPlaces).setVisibility(element.costPlackart.equals("") ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.llSVPlaces).setVisibility(element.costSV.equals("") ? View.GONE : View.VISIBLE);

            ImageView buttonAddToCalendar = (ImageView) convertView.findViewById(R.id.buttonAddToCalendar);
            // A fresh listener per bind ties the button to the train now shown in the row.
            buttonAddToCalendar.setOnClickListener(new addToCalendarClickListener(element));
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Holds the train captured at bind time and asks how to add it as a reminder.
     */
    public class addToCalendarClickListener implements View.OnClickListener {
        NTrain train;
        public addToCalendarClickListener(NTrain train) {
            this.train = train;
        }

        @Override
        public void onClick(final View v) {
            // On GINGERBREAD and later a dialog offers a calendar entry (positive button) or an
            // alarm (negative button). Older devices go straight to the calendar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(R.string.add_to_calendar_or_alarm);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.calendar,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Without both times there is nothing to put in the calendar, so the
                            // dialog just closes.
                            if(train.timeFrom.isEmpty() || train.timeTo.isEmpty()) {
                                dialog.cancel();
                            } else {
                                NHelpers.addTrainReminderToCalendar(mContext, train);
                                dialog.cancel();
                            }
                        }
                    });
                builder.setNegativeButton(R.string.alarm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Wraps the train in an NStop so the stop-alarm helper can be reused.
                            // The name part becomes " (id) name"; for example, train_id "6001" and
                            // name "Tver" give " (6001) Tver".
                            NStop stop = new NStop(" (" + train.train_id + ") " + train.name, train.timeFrom, train.timeTo, train.timeTotal);
                            // Uses the same "alarm_clock_delay" lookup, default "0", as the stop
                            // list.
                            NHelpers.addStopReminderToAlarms(mContext, stop, Integer.valueOf(mContext.SP.getString("alarm_clock_delay", "0")));
                            dialog.cancel();
                        }
                    });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                NHelpers.addTrainReminderToCalendar(mContext, train);
            }

        }
    }



    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    private class ItemFilter extends Filter {
        /**
         * A train passes when its trainTypeString occurs anywhere in the constraint text. With the
         * constraint "suburban,express", a train of type "express" passes. A train whose type
         * string is empty passes any constraint, since every string contains "".
         */
        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            final FilterResults results = new Filter.FilterResults();
            // Reads original_data rather than filtered_data, so filters do not narrow each other's
            // results.
            final List<NTrain> list = original_data;

            final int count = list.size();
            // Sized for the worst case, where every train passes.
            final ArrayList<NTrain> nlist = new ArrayList<NTrain>(count);
			
	        NTrain train ;

	        for (int i = 0; i < count; i++) {
	            train = list.get(i);
					
				if (constraint.toString().contains(train.trainTypeString)) {
					// When departed trains are shown, the type match alone is enough to keep a
					// train.
					if(showDeparturedTrains)
	                    nlist.add(train);
	                else {
	                	// A train with no parsable date is kept. Otherwise it is kept only if its
	                	// date is strictly later than now, so a train leaving this very
	                	// millisecond is dropped.
	                	if(NHelpers.getTrainDate(train) == null) {
	                		nlist.add(train);
	                	} else if(NHelpers.getTrainDate(train).getTime() > System.currentTimeMillis()) {
	                        nlist.add(train);
	                    }
	                }
				}
			}

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // Replaces the list that getCount and getItem read, then notifies so the ListView
            // redraws with the new rows.
            filtered_data = (ArrayList<NTrain>) results.values;
            notifyDataSetChanged();

            // Left untouched when the view was never set or the full list is empty, so "no
            // results" means the filter removed every train.
            if(llNoResultsShown != null && original_data.size() > 0)
                llNoResultsShown.setVisibility(filtered_data.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Groups the row's view references under the same names as the layout ids.
     */
    static class ViewHolder {
		TextView tvTrainName, tvTimeFrom, tvTimeTo, tvTrainId, 
			tvWay, tvPlatform, tvLate, tvNumeration,
			tvTimeTotal, tvPlacesForAll, tvPlacesSV, tvPlacesSitting, tvPlacesPlackart, tvPlacesCoupe, tvPlacesSoft,
			tvCostForAll, tvCostSV, tvCostSitting, tvCostPlackart, tvCostCoupe, tvCostSoft,
			tvTrainDays, tvTrainStops;
		ImageView ivTrainType, buttonAddToCalendar;
		View ll_numeration, llAllPlaces, llSoftPlaces, llSeatingPlaces, 
			llPlackartPlaces, llCoupePlaces, llSVPlaces;
    }
}
