/*
 * Shows the trains for a trip between two stations, or for one station when opened with the
 * search_for_station extra. Loading runs off the main thread through NSchedule, and each train
 * passes through NFilter before it reaches the list adapter. onCreate builds the trip from
 * preferences and intent extras, then starts a cache-allowed LoadScheduleTask; the refresh menu
 * item and the retry button start loads that skip the cache. The update-cache menu item is hidden
 * while a load runs or after it fails, and shown once trains arrive. A separate measurement path,
 * gated by remote config, asks for permissions, starts the SDK services and runs a background task
 * when the stored month differs from the current one.
 */
package com.zentarix.apps.chugunka.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentarix.apps.chugunka.AppSettings;
import com.zentarix.apps.chugunka.NFilter;
import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NSchedule;
import com.zentarix.apps.chugunka.data.NStation;
import com.zentarix.apps.chugunka.data.NTrain;
import com.zentarix.apps.chugunka.data.NTrip;
import com.zentarix.apps.chugunka.data.adapters.NTrainAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.mikepenz.iconics.utils.IconicsMenuInflaterUtil;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import pl.rendator.sdk.IPermissionManager;
import pl.rendator.sdk.SdkFactory;

public class NSearchTrain extends ChugunkaActivity {

    /**
     * Rebuilt on every successful load and handed to both the list view and the filter widget.
     */
    NTrainAdapter adapter;
    ListView trainsListView;
    /**
     * Holds the same trip object as the trip field; later code reads the trip back through
     * schedule.trip.
     */
    NSchedule schedule;
    NTrip trip;
    ActionBar ab;
    private NFilter filterWidget;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    private Menu menu;

    /**
     * Station mode changes how the trip is set up, how NSchedule is built, the action bar
     * subtitle, and the extras passed to the stops screen.
     */
    Boolean search_for_station = false;

    /**
     * RFB Stuff Start
     */
    private SdkFactory mSdkFactory;
    /**
     * RFB Stuff End
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity has the layout id; the findViewById calls
        // below depend on that layout.
        activity_view = R.layout.activity_nsearch_train;
        super.onCreate(savedInstanceState);

        this.trainsListView = (ListView) findViewById(R.id.lvTrains);
        this.trainsListView.setDivider(null);

        // The last saved trip is loaded from preferences under the key "default"; station mode
        // then overrides parts of it.
        this.trip = new NTrip("default", SP);

        Intent intent = getIntent();
        this.search_for_station = intent.getBooleanExtra("search_for_station", false);
        // In station mode only stationFrom and the date are replaced; stationTo stays as loaded
        // from the saved trip.
        if (this.search_for_station) {
            NStation stationToSearch = new NStation();
            stationToSearch.loadFromPrefs("station_to_search", SP);
            this.trip.stationFrom = stationToSearch;

            this.trip.setDate(intent.getStringExtra("search_date"));
        }

        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // The schedule keeps this trip, and updateActionBar and the load task later read it back
        // through schedule.trip.
        this.schedule = new NSchedule(this.trip, this, this.search_for_station);

        this.filterWidget = new NFilter(this);
        this.filterWidget.update();
        // This is only the starting state; after each load it is reset from trip.isToday().
        this.filterWidget.setFilterDeparturedState(true);

        //Show help
        Boolean dialog_shown = SP.getBoolean("train_help_seen", false);
        // The help dialog appears only on the first visit, and the flag is written with a
        // synchronous commit.
        if (!dialog_shown) {
            showSearchTrainHelp();
            SP.edit().putBoolean("train_help_seen", true).commit();
        }

        this.trainsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Trip stations and train fields are copied into extras for the stops screen,
                // which starts with request code 1; stationTo.name is read even in station mode.
                NTrain train = (NTrain) parent.getItemAtPosition(position);
                Intent i = new Intent(mContext, NShowTrainStops.class);
                i.putExtra("from", trip.stationFrom.name);
                i.putExtra("to", trip.stationTo.name);
                i.putExtra("name", train.name);
                i.putExtra("id", train.train_id);
                i.putExtra("thread", train.thread);
                i.putExtra("time_from", train.timeFrom);
                i.putExtra("time_to", train.timeTo);
                i.putExtra("days", train.trainDays);
                i.putExtra("trip_time", train.timeTotal);
                i.putExtra("trip_date", train.tripDate);
                i.putExtra("type", train.trainType);
                i.putExtra("search_station", NSearchTrain.this.search_for_station);
                i.putExtra("search_station_name", trip.stationFrom.name);
                startActivityForResult(i, 1);
            }
        });

        //Load timetable
        new LoadScheduleTask(true).execute();

        //RFB measurement
        if (mFirebaseRemoteConfig.getBoolean("rfb_enabled") && AppSettings.allowRFB()) {
            // Any exception from the SDK is only logged, so schedule loading continues without
            // measurement.
            try {
                this.mSdkFactory = SdkFactory.getInstance();
                Integer last_measure_month = SP.getInt("rfb_last_measure_month", -1);

                //If is month gone
                if (GregorianCalendar.getInstance().get(GregorianCalendar.MONTH) != last_measure_month || mFirebaseRemoteConfig.getBoolean("rfb_measure_each_time")) {
                    // Permission may be requested here, but the measurement task is started either
                    // way.
                    handleStart(true);
                    new RFBMeasureTask().execute();
                }
            } catch (Exception e) {
                Log.e("EXC1", e.toString());
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        IconicsMenuInflaterUtil.inflate(getMenuInflater(), this.mContext, R.menu.menu_nsearch_train, menu);
        this.menu = menu;

        // Hidden until a load completes; the load task toggles it afterwards.
        menu.findItem(R.id.action_update_cache).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The branches fall through, so every item also reaches the superclass handler.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.action_update_cache) {
            new LoadScheduleTask(false).execute();
        }

        if (id == R.id.action_help) {
            showSearchTrainHelp();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSearchTrainHelp() {
        new MaterialDialog.Builder(this)
                .title("Подсказка")
                .customView(R.layout.dialog_help_search_train, true)
                .positiveText("Спасибо")
                .show();
    }

    public void retryRequestClick(View view) {
        findViewById(R.id.llNoConnection).setVisibility(View.GONE);
        new LoadScheduleTask(false).execute();
    }

    public void onTrainTypeClick(View view) {
        filterWidget.onTrainTypeClick(view);
    }

    public void onForceLoadFromCache(View view) {
        new LoadScheduleTask(true).execute();
        findViewById(R.id.llNoConnection).setVisibility(View.GONE);
    }

    public void onTypesHelpClick(View view) {
        findViewById(R.id.layoutTypesHelp).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTypes).setVisibility(View.GONE);
    }

    public void onCloseHelpClick(View view) {
        findViewById(R.id.layoutTypesHelp).setVisibility(View.GONE);
        findViewById(R.id.layoutTypes).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ImageView) findViewById(R.id.ivNoConnection)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.ivNoResults)).setImageDrawable(null);

        ((ImageView) findViewById(R.id.imageCity)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageRegionalEconomy)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageRegionalBusiness)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageInterregionalEconomy)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageInterregionalBusiness)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageInternational)).setImageDrawable(null);
        ((ImageView) findViewById(R.id.imageAirport)).setImageDrawable(null);
    }

    /**
     * Builds the title from the cache state. A cached result gives "<from_cache> (HH:mm dd.MM)"
     * with subtitle "<date> A - B"; a live result gives "<search_result>: <date>" with subtitle "A
     * - B". An everyday trip leaves the date empty.
     */
    private void updateActionBar() {
        if (this.menu != null) {
            menu.findItem(R.id.action_update_cache).setVisible(true);
        }

        String title = "", subtitle = "";
        String date = schedule.trip.getDate();

        // The trip stores the literal "today", so it is turned into a real date before display.
        if (date.equals("today")) {
            date = NHelpers.getTodayDate();
        }

        if (this.schedule.isFromCache()) {
            title = getString(R.string.from_cache);
            title += " (" + NHelpers.unixTimeToTime(this.schedule.cache.update_time, "HH:mm dd.MM") + ")";
            subtitle = (this.schedule.trip.isEveryday ? "" : date) + " " + schedule.trip.stationFrom.name + " - " + schedule.trip.stationTo.name;
        } else {
            title = getString(R.string.search_result) + ": " + (this.schedule.trip.isEveryday ? "" : date);
            subtitle = schedule.trip.stationFrom.name + " - " + schedule.trip.stationTo.name;
        }

        // Station mode replaces the subtitle, so stationTo never shows.
        if (this.search_for_station) {
            subtitle = "Поезда станции: " + schedule.trip.stationFrom.name;
        }

        ab.setTitle(title);
        ab.setSubtitle(subtitle);
    }

    /**
     * mayBeAsk is false when called back from the permission result, so a refusal does not trigger
     * another prompt.
     */
    private void handleStart(boolean mayBeAsk) {
        IPermissionManager permissionManager = mSdkFactory.getPermissionManager();
        if (permissionManager.needsPermission(this)) {
            if (mayBeAsk) {
                permissionManager.requestPermissions(this, "Для тестирования экспериментальных функций наобходимы дополнительные права.");
            }
        } else {
            mSdkFactory.getMeasurementManager().start();
            mSdkFactory.getMeasurementManager().bindService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only responses the SDK recognises as its own are handled here; all others go to the
        // superclass.
        if (mSdkFactory.getPermissionManager().isPermissionResponse(mContext, requestCode)) {
            handleStart(false);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends an analytics event, then polls the speed test until it starts.
     */
    class RFBMeasureTask extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {

        }

        protected Void doInBackground(Void... params) {
            try {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("rfb")
                        .setAction("measure")
                        .setLabel("X")
                        .build());

                // run() refuses until the service handleStart started is bound, which the main
                // thread does after onCreate, so wait here for that (up to 5 s).
                for (int i = 0; i < 50 && !mSdkFactory.getSpeedtestManager().run(); i++) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                Log.e("EXC2", e.toString());
            }

            return null;
        }

        protected void onPostExecute(Void c) {
            super.onPostExecute(c);

            // The month is recorded even when the polling loop gave up or threw, so a failed
            // attempt still blocks reruns that month.
            SP.edit().putInt("rfb_last_measure_month", GregorianCalendar.getInstance().get(GregorianCalendar.MONTH)).commit();
        }
    }

    /**
     * One instance per load; the constructor flag decides whether NSchedule may answer from its
     * cache.
     */
    class LoadScheduleTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null when getTrains returns nothing, and onPostExecute treats null as a failed
         * load.
         */
        ArrayList<NTrain> trains = null;
        private boolean useCache = false;

        public LoadScheduleTask(boolean use_cache) {
            this.useCache = use_cache;
        }

        /**
         * Hides the filter, the empty state and the refresh item while a load is in progress.
         */
        protected void onPreExecute() {
            findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.llFilterTrains).setVisibility(View.GONE);
            findViewById(R.id.llNoResults).setVisibility(View.GONE);
            if (menu != null) {
                menu.findItem(R.id.action_update_cache).setVisible(false);
            }
        }

        protected Void doInBackground(Void... unused) {
            // Runs on the background thread; all view work waits for onPostExecute.
            this.trains = schedule.getTrains(this.useCache);
            return null;
        }

        @Override
        protected void onPostExecute(Void c) {
            super.onPostExecute(c);

            // The title is refreshed even on failure, because the cache state may have changed.
            updateActionBar();

            // Filtering out departed trains applies only to trips dated today.
            filterWidget.setFilterDeparturedState(schedule.trip.isToday());

            findViewById(R.id.layoutProgress).setVisibility(View.GONE);

            // On failure the user can retry or, when a cached copy exists, load it along with its
            // update time.
            if (this.trains == null) {
                findViewById(R.id.llNoConnection).setVisibility(View.VISIBLE);
                if (menu != null) {
                    menu.findItem(R.id.action_update_cache).setVisible(false);
                }

                if (schedule.isHasCache()) {
                    findViewById(R.id.llLoadFromCache).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.tvCachedResultUpdateTime)).setText(NHelpers.unixTimeToTime(schedule.cache.update_time));
                } else {
                    findViewById(R.id.llLoadFromCache).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.llFilterTrains).setVisibility(View.VISIBLE);

                if (menu != null) {
                    menu.findItem(R.id.action_update_cache).setVisible(true);
                }

                //Fill result adapter
                filterWidget.hideAll();

                // An empty result shows the no-results panel, but an empty adapter is still set so
                // any old rows are replaced.
                if (trains.size() == 0) {
                    findViewById(R.id.llNoResults).setVisibility(View.VISIBLE);
                }

                for(NTrain train : trains) {
                    filterWidget.filter(train);
                }

                adapter = new NTrainAdapter(mContext, trains);
                filterWidget.setAdapter(adapter);
                filterWidget.updateAdapter();

                trainsListView.setAdapter(adapter);
            }
        }
    }
}
