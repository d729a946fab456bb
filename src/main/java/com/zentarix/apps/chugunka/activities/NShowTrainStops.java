/*
 * Shows the stop list of one train. onCreate copies the train's details from the launching Intent
 * into an NTrain, fills the header views and starts a getStopsListTask. That task's onPreExecute
 * puts in an empty NStopAdapter and shows the progress panel. Its doInBackground fetches the
 * train's page with Jsoup and parses it with NTrain.getStops. Its onPostExecute, on the UI thread,
 * marks the searched station and adds the stops in route to the adapter. When the fetch fails the
 * no-connection panel appears; retryRequestClick hides it and starts a fresh task.
 */
package com.zentarix.apps.chugunka.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentarix.apps.chugunka.AppSettings;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NStop;
import com.zentarix.apps.chugunka.data.NTrain;
import com.zentarix.apps.chugunka.data.adapters.NStopAdapter;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NShowTrainStops extends ChugunkaActivity {
    ListView listView;
    NStopAdapter adapter;
    View llNoConnection;
    String globalSearchTerm = "";
    NTrain train;
    String from, to;
    boolean search_for_station = false;
    String search_for_station_name = "";
    /**
     * Counter raised by each getStopsListTask constructor, which keeps the new value as its
     * threadId.
     */
    int currentThread = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity_view = R.layout.activity_nshow_train_stops;
        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.lvStops);
        listView.setDivider(null);

        llNoConnection = findViewById(R.id.llNoConnection);

        train = new NTrain();
        Intent intent = getIntent();
        train.name = intent.getStringExtra("name");
        train.thread = intent.getStringExtra("thread");
        train.train_id = intent.getStringExtra("id");
        train.timeFrom = intent.getStringExtra("time_from");
        train.timeTo = intent.getStringExtra("time_to");
        train.timeTotal = intent.getStringExtra("trip_time");
        train.trainDays = intent.getStringExtra("days");
        train.tripDate = intent.getStringExtra("trip_date");
        // The extra is used directly as a drawable resource id for ivTrainType; it is 0 when the
        // extra is absent.
        train.trainType = intent.getIntExtra("type", 0);
        search_for_station = intent.getBooleanExtra("search_station", false);
        // getStringExtra gives null when the extra is absent; equals(null) in onPostExecute is
        // then false for every stop, so none is marked selected.
        search_for_station_name = intent.getStringExtra("search_station_name");
        from = intent.getStringExtra("from");
        to = intent.getStringExtra("to");

        ((TextView) findViewById(R.id.tvTrainName)).setText(train.name);
        ((TextView) findViewById(R.id.tvTrainId)).setText(train.train_id);
        ((TextView) findViewById(R.id.tvTrainStart)).setText(train.timeFrom);
        ((TextView) findViewById(R.id.tvTrainEnd)).setText(train.timeTo);
        ((TextView) findViewById(R.id.tvTrainTotal)).setText(train.timeTotal);
        ((TextView) findViewById(R.id.tvTrainDays)).setText(train.trainDays);
        ((ImageView) findViewById(R.id.ivTrainType)).setImageResource(train.trainType);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(from + " - " + to);

        new getStopsListTask("").execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes this screen, but the item is still passed on to the superclass.
        if (id == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /** Click handlers */

    public void retryRequestClick(View v) {
        findViewById(R.id.llNoConnection).setVisibility(View.GONE);
        // globalSearchTerm is never changed from "", so a retry runs the same request as onCreate
        // did.
        new getStopsListTask(globalSearchTerm).execute();
    }

    /** Background task */
    class getStopsListTask extends AsyncTask<Void, Void, Void> {
        private int threadId;
        private String searchTerm;
        private ArrayList<NStop> stops;
        /**
         * Used only by the parent task, not by the activity.
         */
        private Boolean dryRun = true;

        public getStopsListTask(String search_term) {
            NShowTrainStops.this.currentThread++;
            this.threadId = NShowTrainStops.this.currentThread;
            this.searchTerm = search_term;
            stops = new ArrayList<NStop>();
        }

        private Document doc = null;

        @Override
        protected Void doInBackground(Void... params) {
            // A tripDate shaped dd.mm.yyyy is rewritten to yyyy-mm-dd; the dot is unescaped and
            // matches any character, so dd/mm/yyyy is rewritten too.
            String date = train.tripDate;
            if (date.matches("\\d{2}.\\d{2}.\\d{4}"))
                date = date.replaceAll("(\\d{2}).(\\d{2}).(\\d{4})", "$3-$2-$1");

            String uri = AppSettings.siteUrl("https") + train.thread;
            Log.e("URL", uri);
            // A failed fetch must leave doc null, because onPostExecute treats null doc as the
            // failure signal.
            doc = null;
            try {
                // Timeout is 30*1000 ms = 30 s; every exception is only printed and leaves doc
                // null.
                doc = Jsoup.connect(uri).timeout(30*1000).userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36").get();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On failure stops keeps the empty list made in the constructor, so onPostExecute adds
            // nothing.
            if (doc == null)
                return null;

            stops = NTrain.getStops(doc);

            return null;
        }

        @Override
        protected void onPreExecute() {
            // A new empty adapter on each run keeps a retry from appending to the stops of an
            // earlier load.
            adapter = new NStopAdapter(mContext, new ArrayList<NStop>());
            listView.setAdapter(adapter);
            findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
            llNoConnection.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (doc == null) {
                llNoConnection.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.layoutProgress).setVisibility(View.GONE);

            // A stop is shown from the one whose departure equals the time of train.timeFrom to the
            // one whose arrival equals the time of train.timeTo (its first line: an arrival on a
            // later day has the date on a second line). Both ends are included because inRoute is
            // set before the add and cleared after it. With timeFrom 10:00 and timeTo 11:00, stops A (goes
            // 10:00), B and C (arrives 11:00) are all shown. With search_for_station every stop is
            // shown. Stops whose stopTime is "-" are always left out.
            Boolean inRoute = Boolean.FALSE;
            for(NStop stop : stops) {
                // Reset on every stop so only stations whose name matches exactly are highlighted.
                if (stop.station.equals(search_for_station_name))
                    stop.selected = true;
                else
                    stop.selected = false;

                if (train.timeFrom.split("\n")[0].equals(stop.timeGo))
                    inRoute = Boolean.TRUE;
                if ((inRoute || search_for_station) && !stop.stopTime.equals("-"))
                    adapter.add(stop);
                if (train.timeTo.split("\n")[0].equals(stop.timeStop))
                    inRoute = Boolean.FALSE;
            }
        }
    }
}
