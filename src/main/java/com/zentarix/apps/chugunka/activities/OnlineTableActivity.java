/*
 * Shows a live departure board for a station picked from a spinner. The board's page path is kept
 * in the shared preference online_table_uri. showOnlineTable starts a LoadOnlineTableTask, which
 * fetches that page with Jsoup and parses trains with NTrain.fromDoc. On the UI thread the task
 * refills the spinner from the page's board title and city links, passes each train through the
 * NFilter widget and binds a new NTrainAdapter. Picking a spinner entry that has a URL saves it
 * and reloads. The refresh menu item is hidden while a load runs.
 */
package com.zentarix.apps.chugunka.activities;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentarix.apps.chugunka.AppSettings;
import com.zentarix.apps.chugunka.NFilter;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NTrain;
import com.zentarix.apps.chugunka.data.adapters.NTrainAdapter;
import com.mikepenz.iconics.utils.IconicsMenuInflaterUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class OnlineTableActivity extends ChugunkaActivity {
    private NFilter filterWidget;
    ListView onlineTableListView;
    NTrainAdapter adapter;
    String table_uri;
    ArrayList<String> spinnerArray = new ArrayList<String>();
    ArrayList<String> urlsArray = new ArrayList<String>();
    ArrayAdapter<String> spinnerAdapter;
    Spinner spinner;
    Menu menu;
    ActionBar ab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity_view = R.layout.activity_online_table;
        super.onCreate(savedInstanceState);

        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        onlineTableListView = findViewById(R.id.lv_online_table);
        onlineTableListView.setDivider(null);

        filterWidget = new NFilter(this);
        // The departured flag is turned on for the first update(); onPostExecute turns it off
        // before it filters loaded trains.
        filterWidget.setFilterDeparturedState(true);
        filterWidget.update();

        // Overridden only so the closed spinner shows its selected text in bold; drop-down rows
        // use the standard layout set below.
        spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTypeface(null, Typeface.BOLD);
                return v;
            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = findViewById(R.id.stationSpinner);
        spinner.setAdapter(spinnerAdapter);

        // The last chosen board path survives restarts; the literal is the path used before any
        // choice is saved.
        table_uri = SP.getString("online_table_uri", "/ru/tablo/?set_exp=2100001");

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // urlsArray and spinnerArray are parallel, and entry 0 is the board title with an
                // empty URL. setSelection(0) after every load picks that entry, so the check keeps
                // each load from starting another one.
                if (!urlsArray.get(position).isEmpty()) {
                    table_uri = urlsArray.get(position);
                    SP.edit().putString("online_table_uri", table_uri).apply();
                    showOnlineTable();
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        showOnlineTable();
    }


    /** Menu handlers */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        IconicsMenuInflaterUtil.inflate(getMenuInflater(), mContext, R.menu.menu_online_table, menu);
        // Kept so the load task can hide and show the refresh item; it is null until the menu is
        // created, hence the null checks in the task.
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                showOnlineTable();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Click handlers */
    public void onTrainTypeClick(View v) {
        filterWidget.onTrainTypeClick(v);
    }
    public void onTypesHelpClick(View v) {
        // The help panel and the type panel are shown one at a time; onCloseHelpClick swaps them
        // back.
        findViewById(R.id.layoutTypesHelp).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTypes).setVisibility(View.GONE);
    }
    public void onCloseHelpClick(View v) {
        findViewById(R.id.layoutTypesHelp).setVisibility(View.GONE);
        findViewById(R.id.layoutTypes).setVisibility(View.VISIBLE);
    }
    public void retryRequestClick(View v) {
        OnlineTableActivity.this.showOnlineTable();
    }

    private void showOnlineTable() {
        new LoadOnlineTableTask(true).execute();
    }

    class LoadOnlineTableTask extends AsyncTask<Void, Void, Void> {
        ArrayList<NTrain> trains = null;
        private boolean useCache = false;

        LoadOnlineTableTask(boolean _useCache) {
            useCache = _useCache;
        }

        Document doc = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Up to three attempts until the board returns any trains
            int numTries = 3;
            // The pre-decrement runs the body with numTries 2, 1 and 0: three passes.
            while(--numTries >= 0) {
                String uri = AppSettings.siteUrl("https") + table_uri;
                Log.e("URL", uri);
                // Both are cleared so a failed pass cannot leave values from the previous one.
                doc = null; trains = null;
                try {
                    doc = Jsoup.connect(uri).timeout(30*1000).userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36").get();
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A network failure ends the task at once without another try; trains stays null,
                // and onPostExecute shows the no-connection panel.
                if (doc == null)
                    return null;

                // If all three passes parse no trains, trains is an empty list, not null, so
                // onPostExecute shows the filter bar and an empty list instead of the error panel.
                trains = NTrain.fromDoc(doc, "today", true, false);
                if (trains.size() > 0)
                    return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.layoutProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.llFilterTrains).setVisibility(View.GONE);
            findViewById(R.id.llNoConnection).setVisibility(View.GONE);
            if (menu != null)
                menu.findItem(R.id.action_refresh).setVisible(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            findViewById(R.id.layoutProgress).setVisibility(View.GONE);

            if (doc != null) {
                String spinnerText;
                // text() joins the text of every matching link into one string.
                String boardTitle = doc.select("a.info-table__link").text();
                // Entries are added in pairs so index i of both lists refers to the same spinner
                // row.
                urlsArray.clear(); urlsArray.add("");
                spinnerArray.clear(); spinnerArray.add(boardTitle);

                spinnerText = boardTitle;

                for (Element link : doc.select("div#cityPopup a.city__link")) {
                    spinnerArray.add(link.text());
                    urlsArray.add(link.attr("href"));

                    spinnerText += "\n\n" + urlsArray.get(urlsArray.size() - 1);
                }

                // The adapter wraps spinnerArray itself, so it must be told after the list is
                // changed in place.
                spinnerAdapter.notifyDataSetChanged();
                spinner.setSelection(0);
            }

            if (trains == null) {
                findViewById(R.id.llNoConnection).setVisibility(View.VISIBLE);
            } else {
                /** Filter */
                findViewById(R.id.llFilterTrains).setVisibility(View.VISIBLE);
                // The widget is cleared and its departured flag turned off before every train goes
                // through filter, then bound to the new adapter.
                filterWidget.hideAll();
                filterWidget.setFilterDeparturedState(false);
                for (NTrain ntrain : trains)
                    filterWidget.filter(ntrain);

                adapter = new NTrainAdapter(mContext, trains);
                adapter.forOnlineTable();
                filterWidget.setAdapter(adapter);
                filterWidget.updateAdapter();
                onlineTableListView.setAdapter(adapter);
                Log.e("DBG", "Trains: " + trains.size());
            }

            // Refresh comes back after every load, whether it succeeded or not.
            if (menu != null)
                menu.findItem(R.id.action_refresh).setVisible(true);
        }

    }
}
