/*
 * Lets the user pick a station for the field named by the "field" extra ("from", "to" or
 * "station"), returning its name, ecp, exp and that field as the result. Each text change in the
 * search view starts a getStationsListTask, which either lists saved favorites or queries the
 * site's autocomplete endpoint, checking CacheAdapter before the network and storing fresh
 * replies. currentThread is a counter shared with the tasks: each new task increments it and keeps
 * the value as its id. Only the task whose id still matches may hide progress, show the
 * no-connection panel or add stations, so replies to older keystrokes are dropped.
 */
package com.zentarix.apps.chugunka.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentarix.apps.chugunka.AppSettings;
import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NStation;
import com.zentarix.apps.chugunka.data.adapters.CacheAdapter;
import com.zentarix.apps.chugunka.data.adapters.NStationAdapter;
import com.mikepenz.iconics.utils.IconicsMenuInflaterUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NSelectStation extends ChugunkaActivity {
    ListView listView;
    NStationAdapter adapter;
    View llNoConnection;
    /**
     * Echoed back in the result so the caller knows which field to fill.
     */
    String field = "";
    TextView tvSearchMinsk;
    /**
     * Last text typed in the search view, reused by the retry button.
     */
    String globalSearchTerm = "";
    CacheAdapter ca;
    Context mContext;
    /**
     * Starts at 1, so the first task gets id 2.
     */
    int currentThread = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity_view = R.layout.activity_nselect_station;
        super.onCreate(savedInstanceState);

        this.listView = (ListView) findViewById(R.id.lvStations);
        this.llNoConnection = findViewById(R.id.llNoConnection);
        this.mContext = this;

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        this.field = intent.getStringExtra("field");
        // Any other field value leaves the default title.
        if (this.field.equals("from")) {
            getSupportActionBar().setTitle("Откуда");
        }

        if (this.field.equals("to")) {
            getSupportActionBar().setTitle("Куда");
        }

        if (this.field.equals("station")) {
            getSupportActionBar().setTitle("Станция");
        }

        //Show help
        Boolean dialog_shown = SP.getBoolean("station_help_seen", false);
        if (!dialog_shown) {
            showStationHelp();
            SP.edit().putBoolean("station_help_seen", true).commit();
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The chosen station goes back through setResult, and the screen closes at once.
                NStation ns = (NStation) parent.getItemAtPosition(position);

                Intent intent = new Intent();

                intent.putExtra("name", ns.name);
                intent.putExtra("ecp", ns.ecp);
                intent.putExtra("exp", ns.exp);
                intent.putExtra("field", field);

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        this.tvSearchMinsk = (TextView) findViewById(R.id.tvSearchMinsk);
        // Hidden at first; each task's onPreExecute decides whether to show it.
        tvSearchMinsk.setVisibility(View.GONE);

        ca = new CacheAdapter(this.mContext);

        //Load initial list
        new getStationsListTask("мин").execute();
    }

    private void showStationHelp() {
        new MaterialDialog.Builder(this)
                .title("Как искать?")
                .customView(R.layout.dialog_help_station, true)
                .positiveText("Спасибо")
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        IconicsMenuInflaterUtil.inflate(getMenuInflater(), this.mContext, R.menu.menu_select_station, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Empty text with no favorites starts no task, so the previous list stays; the
                // term is stored and the error panel hidden either way.
                if (newText.length() > 0 || NStation.getFavoritesCount(mContext) > 0) {
                    new getStationsListTask(newText).execute();
                }

                llNoConnection.setVisibility(View.GONE);
                globalSearchTerm = newText;

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.action_help) {
            showStationHelp();
        }

        return super.onOptionsItemSelected(item);
    }

    public void retryRequestClick(View view) {
        findViewById(R.id.llNoConnection).setVisibility(View.GONE);
        new getStationsListTask(globalSearchTerm).execute();
    }

    /**
     * Each instance takes a fresh id in its constructor, which runs on the main thread where it is
     * created.
     */
    class getStationsListTask extends AsyncTask<Void, Void, Void> {
        private String json = null;
        private InputStream inputStream = null;
        private String searchTerm;
        private ArrayList<NStation> stations;
        /**
         * Still true when onPreExecute runs, because it is only cleared in doInBackground; so the
         * favorites branch there depends only on the term being empty.
         */
        private Boolean dryRun = true;
        private int threadId;

        public getStationsListTask(String searchTerm) {
            currentThread++;
            threadId = currentThread;

            this.searchTerm = searchTerm;
            this.stations = new ArrayList<NStation>();
        }

        protected Void doInBackground(Void... unused) {

            // The network is used for any non-empty term, and also for an empty term when there
            // are no favorites.
            if (!searchTerm.equals("") || NStation.getFavoritesCount(mContext) == 0) {
                this.dryRun = false;
            }

            if (this.dryRun == false) {
                String url = null;
                try {
                    url = AppSettings.siteUrl("http") + "/ru/ajax/autocomplete/search/?term=" + URLEncoder.encode(this.searchTerm, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // The cache is keyed by the full URL, including the encoded term.
                CacheAdapter.URLCacheItem cache = ca.getFromCache(url);
                if (cache == null) {
                    try {
                        DefaultHttpClient httpClient = new DefaultHttpClient();
                        HttpGet request = new HttpGet(url);

                        HttpResponse response = httpClient.execute(request);

                        HttpEntity entity = response.getEntity();
                        this.inputStream = entity.getContent();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // Lines are joined with "\n", and the result is cached only if the whole
                        // read succeeds.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream, "UTF-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        this.inputStream.close();

                        this.json = sb.toString();

                        ca.addToCache(new CacheAdapter.URLCacheItem(this.json, NHelpers.unixTime(), url, url));
                    } catch (Exception e) {
                        Log.e("Buffer Error", "Error converting result " + e.toString());
                    }
                } else {
                    // A cache hit skips the network entirely and leaves json non-null.
                    this.json = cache.html;
                }

                // Runs for both cached and fresh JSON; in dry runs the stations list stays empty.
                this.stations = NStation.fromJson(mContext, json);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // подсказка про Минск для запросов на "ми", кроме "минск-..."
            if (searchTerm.matches("ми.*") && !searchTerm.matches("минск-.*")) {
                tvSearchMinsk.setVisibility(View.VISIBLE);
            } else {
                tvSearchMinsk.setVisibility(View.GONE);
            }

            // An empty term shows favorites at once; any other term clears the list until results
            // arrive.
            if (dryRun == true && searchTerm.equals("")) {
                adapter = new NStationAdapter(mContext, NStation.getFavorites(mContext));
            } else {
                adapter = new NStationAdapter(mContext, new ArrayList <NStation>());
            }

            // Each task replaces the adapter, so onPostExecute adds rows to the newest list.
            listView.setAdapter(adapter);

            findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
            llNoConnection.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void c) {
            super.onPostExecute(c);

            // Shows the error only for the latest task when it got no JSON and was not the
            // favorites-only case.
            if (currentThread == this.threadId && this.json == null && !(this.dryRun == true && this.searchTerm.equals(""))) {
                llNoConnection.setVisibility(View.VISIBLE);
            }

            // Older tasks returning late do nothing, which keeps their rows out of the current
            // list.
            if (currentThread == this.threadId) {
                findViewById(R.id.layoutProgress).setVisibility(View.GONE);
                for(NStation station : stations) {
                    adapter.add(station);
                }
            }
        }
    }
}
