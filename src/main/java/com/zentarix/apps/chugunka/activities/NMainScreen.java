/*
 * Runs the app's main search screen, where the user picks a route or a single station, a date and
 * train-type filters, and then starts a search. The working state lives in the preference store
 * SP: the current trip under key "default", the chosen station under "station_to_search", and up
 * to five past searches under "trip_hist_1".."trip_hist_5" with their count in "history_size".
 * Before each station picker or search screen is launched, the trip is written to prefs. When that
 * screen returns, onActivityResult reloads history, filter and trip from prefs and then applies
 * any station the picker sent back.
 */
package com.zentarix.apps.chugunka.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zentarix.apps.chugunka.NFilter;
import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.R;
import com.zentarix.apps.chugunka.data.NStation;
import com.zentarix.apps.chugunka.data.NTrip;
import com.zentarix.apps.chugunka.data.adapters.MessagesAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.utils.IconicsMenuInflaterUtil;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NMainScreen extends ChugunkaActivity {
    /**
     * Train-type filter helper; its onlyDiesels flag drives both diesel checkboxes through
     * updateDieselsOnly.
     */
    private NFilter filterWidget;
    LinearLayout llHistoryList;
    LinearLayout llHistoryStationList;
    ArrayList<NTrip> searchHistory;
    Drawer drawer;
    /**
     * Dates picked in the calendar are stored in the trip as text in this two-digit day, month,
     * four-digit year pattern.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
    CaldroidFragment caldroidFragment;
    TextView tvFrom;
    TextView tvTo;
    /**
     * Route being edited. It is persisted under the "default" pref key and replaced wholesale when
     * a route row from history is tapped.
     */
    NTrip trip = null;
    /**
     * Station for the single-station tab, persisted under "station_to_search". onActivityResult
     * edits it in place when the picker returns field "station".
     */
    NStation station_to_show = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // activity_view is assigned before super.onCreate runs, so the inherited onCreate already
        // sees this screen's layout id.
        activity_view = R.layout.nmain_screen;
        super.onCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem().withIdentifier(1).withName("Главная").withIcon(FontAwesome.Icon.faw_home),
                        new PrimaryDrawerItem().withIdentifier(3).withName("Настройки").withIcon(FontAwesome.Icon.faw_sliders_h),
                        new PrimaryDrawerItem().withIdentifier(5).withName("Поддержка").withIcon(FontAwesome.Icon.faw_life_ring),
                        new PrimaryDrawerItem().withIdentifier(7).withName("Сообщения").withIcon(FontAwesome.Icon.faw_envelope_open),
                        new PrimaryDrawerItem().withIdentifier(6).withName("Онлайн табло").withIcon(FontAwesome.Icon.faw_tablet),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withIdentifier(4).withName("Что нового").withIcon(FontAwesome.Icon.faw_newspaper),
                        new SecondaryDrawerItem().withIdentifier(2).withName("О приложении").withIcon(FontAwesome.Icon.faw_question_circle)
                ) // add the items we want to use with our Drawer
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The drawer is closed before any branch runs, so even item 1 (the current
                        // screen) just dismisses the drawer.
                        drawer.closeDrawer();
                        // Identifiers are the numbers passed to withIdentifier above, not list
                        // positions: the divider shifts positions, and the ids are deliberately
                        // out of order.
                        switch ((int) drawerItem.getIdentifier()) {
                            case 1:
                                return false;
                            case 2:
                                Intent aboutIntent = new Intent()
                                        .setClass(mContext, AboutActivity.class);
                                startActivity(aboutIntent);
                                return true;
                            case 3:
                                Intent settingsIntent = new Intent()
                                        .setClass(mContext, SettingsActivity.class);
                                startActivity(settingsIntent);
                                return true;
                            case 4:
                                showWhatsNew();
                                return true;
                            case 5:
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/support"));
                                startActivity(browserIntent);
                                return true;
                            case 6:
                                Intent boardIntent = new Intent()
                                        .setClass(mContext, OnlineTableActivity.class);
                                startActivity(boardIntent);
                                return true;
                            case 7:
                                Intent messagesIntent = new Intent()
                                        .setClass(mContext, DevMessages.class);
                                startActivity(messagesIntent);
                                return true;
                            default:
                                break;
                        }
                        return false;
                    }
                })
                .build();

        tvFrom = (TextView) findViewById(R.id.tvFrom);
        tvTo = (TextView) findViewById(R.id.tvTo);

        llHistoryList = (LinearLayout) findViewById(R.id.llHistoryList);
        llHistoryStationList = (LinearLayout) findViewById(R.id.llHistoryStationList);


        // The what's-new dialog appears once per installed version code. With stored 0 and
        // versionCode 12 it shows and stores 12, and 12 < 12 then keeps it hidden. If the package
        // lookup fails, app_version stays 0 and the dialog never shows.
        Integer last_changes_seen = SP.getInt("last_changes_seen",0);
        Integer app_version = 0;
        try {
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (last_changes_seen < app_version) {
            showWhatsNew();
            SP.edit().putInt("last_changes_seen", app_version).commit();
        }

        // searchHistory must be loaded before showHistory, which reads its size and entries.
        loadHistory();
        showHistory();

        // The trip and filter must exist before updateDieselsOnly and updateFromToFieldsStyle,
        // which read filterWidget.onlyDiesels, trip and station_to_show.
        trip = new NTrip("default",SP);
        filterWidget = new NFilter(this);
        filterWidget.update();
        updateDieselsOnly();

        station_to_show = new NStation();
        station_to_show.loadFromPrefs("station_to_search",SP);
        updateFromToFieldsStyle();


        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 0 shows the route form and position 1 the station form. Position 2
                // opens the online board screen instead of switching forms.
                int tab_pos = tab.getPosition();
                if (tab_pos == 0) {
                    findViewById(R.id.llSearchRoute).setVisibility(View.VISIBLE);
                    findViewById(R.id.llSearchStation).setVisibility(View.GONE);
                }
                if (tab_pos == 1) {
                    findViewById(R.id.llSearchRoute).setVisibility(View.GONE);
                    findViewById(R.id.llSearchStation).setVisibility(View.VISIBLE);
                }
                if (tab_pos == 2) {
                    Intent boardIntent = new Intent()
                            .setClass(mContext, OnlineTableActivity.class);
                    startActivity(boardIntent);
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs last, after every view and field is initialised, because it may immediately start
        // another activity.
        handleNotifications();

    }

    private void updateDieselsOnly() {
        // The route and station tabs each have their own diesel checkbox, so both are set from the
        // single filter flag.
        CheckBox cb = (CheckBox) findViewById(R.id.dieselsAndElecCheckBox);
        cb.setChecked(filterWidget.onlyDiesels);
        cb = (CheckBox) findViewById(R.id.dieselsAndElecCheckBoxStation);
        cb.setChecked(filterWidget.onlyDiesels);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //add the values which need to be saved from the drawer to the bundle
        outState = drawer.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    // Когда приложение получает пуш, здесь его обрабатываю и показываю
    private void handleNotifications() {
        // Only intents with an "html" extra count as messages. Every extra whose key contains
        // "html" is appended in keySet order to build the body.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getString("html") != null) {
                String html = "";
                for (String key : getIntent().getExtras().keySet()) {
                    if (key.contains("html")) {
                        html += getIntent().getExtras().get(key);
                    }
                }
                MessagesAdapter ma = new MessagesAdapter(mContext);
                // Missing title, image or url extras default to empty strings. The message is
                // cached first so the DevMessages screen started next can show it.
                ma.addToCache(new MessagesAdapter.MsgCacheItem(getIntent().getExtras().getString("title",""), html, getIntent().getExtras().getString("image",""), getIntent().getExtras().getString("url","")));
                Intent i = new Intent(this, DevMessages.class);
                startActivity(i);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar home button opens the drawer and consumes the event. The help item shows
            // its dialog but still falls through to super.
            case android.R.id.home:
                drawer.openDrawer();
                return true;
            case R.id.action_help:
                showSearchHelp();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //close the drawer first and if the drawer is closed close the activity
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    private void showWhatsNew() {
        new MaterialDialog.Builder(this)
                .title("Что нового?")
                .customView(R.layout.dialog_whats_new, true)
                .positiveText("Спасибо")
                .show();
    }

    private void showSearchHelp() {
        new MaterialDialog.Builder(this)
                .title("Как искать?")
                .customView(R.layout.dialog_help_main_search, true)
                .positiveText("Спасибо")
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        IconicsMenuInflaterUtil.inflate(getMenuInflater(), mContext, R.menu.menu_nmain_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressWarnings({"ConstantConditions"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every returning child whatever the request or result code. Child screens may
        // have changed history, filter or the saved trip, so all of them are reloaded from prefs
        // before the returned station is applied.
        loadHistory();
        showHistory();
        filterWidget.loadFromPrefs();
        filterWidget.update();
        if (trip != null) {
            trip.loadFromPrefs("default",SP);
        } else {
            trip = new NTrip("default",SP);
        }
        updateFromToFieldsStyle();

        // A child finishing without result data leaves only the reloaded state.
        if (data == null) return;
        NStation station = null;
        // The field extra echoes the value this screen put into the picker intent. It selects
        // which existing station object is overwritten in place, so trip.stationFrom or
        // trip.stationTo changes without replacing the trip.
        String field = data.getStringExtra("field");
        if (field.equals("from")) station = trip.stationFrom;
        if (field.equals("to"))   station = trip.stationTo;
        if (field.equals("station")) station = station_to_show;
        station.name = data.getStringExtra("name");
        station.ecp  = data.getStringExtra("ecp");
        station.exp  = data.getStringExtra("exp");

        // Only the single-station choice is saved here. A from/to change stays in memory until the
        // next saveToPrefs("default") call made before launching another screen.
        if (field.equals("station")) {
            TextView tv = (TextView) findViewById(R.id.tvStation);
            tv.setText(station_to_show.name);
            station_to_show.saveToPrefs("station_to_search", SP);
        } else {
            updateFromToFieldsStyle();
        }
    }

    public void onAllDatesClick(View view) {
        // After changing the trip's date, the screen is refreshed from isEveryday and getDate.
        trip.setDate("");
        updateFromToFieldsStyle();
    }

    public void onSwapStationsClick(View view) {
        trip.swapStations();
        updateFromToFieldsStyle();
    }

    public void onStationClick(View v) {
        // The trip is saved before leaving so onActivityResult, which reloads "default", restores
        // the current route rather than an older one.
        trip.saveToPrefs("default",SP);
        Intent i = new Intent(this, NSelectStation.class);
        i.putExtra("field", "station");
        startActivityForResult(i, 1);    //open search activity and wait for result

    }

    private void updateFromToFieldsStyle() {
        // Empty stations show the hint strings instead of a name.
        if (trip.stationFrom.isEmpty()) {
            tvFrom.setText(getString(R.string.fromHint));
        } else {
            tvFrom.setText(trip.stationFrom.name);
        }
        if (trip.stationTo.isEmpty()) {
            tvTo.setText(getString(R.string.toHint));
        } else {
            tvTo.setText(trip.stationTo.name);
        }
        // In everyday mode both date labels show the schedule text and both "all dates" buttons
        // are hidden. Otherwise the stored date is shown, with "today" replaced by its display
        // string.
        if (trip.isEveryday) {
            TextView tv = (TextView) findViewById(R.id.tvDate);
            tv.setText(R.string.load_schedule);
            tv = (TextView) findViewById(R.id.tvDateStation);
            tv.setText(R.string.load_schedule);
            findViewById(R.id.buttonAllDates).setVisibility(View.GONE);
            findViewById(R.id.buttonAllDatesStation).setVisibility(View.GONE);
        } else {
            TextView tv = (TextView) findViewById(R.id.tvDate);
            tv.setText(trip.getDate().equals("today") ? getString(R.string.schedule_for_today) : trip.getDate());
            tv = (TextView) findViewById(R.id.tvDateStation);
            tv.setText(trip.getDate().equals("today") ? getString(R.string.schedule_for_today) : trip.getDate());
            findViewById(R.id.buttonAllDates).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonAllDatesStation).setVisibility(View.VISIBLE);
        }
        // The station tab label falls back to a prompt while no station name is set.
        if (station_to_show.name.isEmpty()) {
            TextView tv = (TextView) findViewById(R.id.tvStation);
            tv.setText("Выберите станцию");
        } else {
            TextView tv = (TextView) findViewById(R.id.tvStation);
            tv.setText(station_to_show.name);
        }
    }

    public void onFromClick(View v) {
        trip.saveToPrefs("default",SP);
        Intent i = new Intent(this, NSelectStation.class);
        i.putExtra("field", "from");
        startActivityForResult(i, 1);    //open search activity and wait for result
    }

    public void onSearchTrainClick(View v) {
        // A route search needs both ends; otherwise the search help dialog is shown instead.
        if ( trip.stationTo.isEmpty() || trip.stationFrom.isEmpty()) {
            showSearchHelp();
            return;
        }

        // An analytics event is sent with the label "From - To" built from the two station names.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("search_action")
                .setAction("search")
                .setLabel(trip.stationFrom.name+" - "+trip.stationTo.name)
                .build());

        trip.saveToPrefs("default",SP);
        // this.trip itself is added to history, not a copy. The list is rebuilt from prefs by
        // loadHistory when the result screen returns.
        addToHistory(trip);
        Intent i = new Intent(this, NSearchTrain.class);
        startActivityForResult(i, 1);    //open result activity and wait for result
    }

    public void onSearchStationClick(View v) {
        if ( station_to_show.name.isEmpty() ) {
            showSearchHelp();
            return;
        }

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("search_action")
                .setAction("search_station")
                .setLabel(station_to_show.name)
                .build());

        // This local trip shadows the field. It carries only the chosen station as its origin,
        // which makes it a station-search entry in history.
        NTrip trip = new NTrip();
        trip.stationFrom = station_to_show;
        addToHistory(trip);

        // The field trip is still saved so its date and route survive. The date is also passed
        // directly in the search_date extra.
        this.trip.saveToPrefs("default",SP);
        Intent i = new Intent(this, NSearchTrain.class);
        i.putExtra("search_for_station",true);
        i.putExtra("search_date",this.trip.getDate());
        startActivityForResult(i, 1);    //open result activity and wait for result
    }

    public void onToClick(View v) {
        trip.saveToPrefs("default",SP);
        Intent i = new Intent(this, NSelectStation.class);
        i.putExtra("field", "to");
        startActivityForResult(i, 1);    //open search activity and wait for result
    }

    public void onSelectDateClick(View v) {

        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // caldroidFragment is read when the callback fires, so it refers to the fragment
                // created below, not to the null it may hold now.
                caldroidFragment.clearSelectedDates();
                caldroidFragment.setSelectedDates(date, date);
                caldroidFragment.refreshView();
                String date_str = formatter.format(date);
                // A picked date matching NHelpers.getTodayDate() is stored as "today" instead of
                // the formatted date, so the label can show its today text.
                trip.setDate(date_str.equals(NHelpers.getTodayDate())?"today":date_str);
                updateFromToFieldsStyle();
                caldroidFragment.dismiss();
            }

        };
        caldroidFragment = new CaldroidFragment();
        caldroidFragment.setCaldroidListener(listener);

        Date date = new Date();
        // Selectable range runs from the current date up to 60 days ahead. Calendar.add carries
        // the day overflow into later months, so adding 60 to day 20 lands in a month after next.
        caldroidFragment.setMinDate(date);

        Calendar gc = new GregorianCalendar();
        gc.add(GregorianCalendar.DAY_OF_MONTH,60);
        caldroidFragment.setMaxDate(gc.getTime());

        Bundle args = new Bundle();
        // The calendar week starts on Monday, and the dialog gets a fixed title.
        args.putInt( "startDayOfWeek", CaldroidFragment.MONDAY);
        args.putString("dialogTitle","Выберите дату");
        caldroidFragment.setArguments(args);

        caldroidFragment.show(getSupportFragmentManager(), "");
    }

    public void onTrainTypeClick(View v) {
        filterWidget.onTrainTypeClick(v);
    }

    public void onTypesHelpClick(View v) {
        // Help and type list swap visibility, so exactly one of them is visible after either
        // click.
        findViewById(R.id.layoutTypesHelp).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTypes).setVisibility(View.GONE);
    }

    public void onCloseHelpClick(View v) {
        findViewById(R.id.layoutTypesHelp).setVisibility(View.GONE);
        findViewById(R.id.layoutTypes).setVisibility(View.VISIBLE);
    }

    public void onDieselsElecClick(View v) {
        // Checked restricts the filter to diesels and unchecked selects every type. Both
        // checkboxes are then resynced so the other tab matches.
        boolean is_checked = ((CheckBox)v).isChecked();
        if (is_checked)
            filterWidget.selectOnlyDiesels();
        else
            filterWidget.selectAll();
        updateDieselsOnly();
    }

    public void onSearchHistoryClick(View view) {
        // Only "today" and "everyday" carry over to the restored route. Any concrete dd.MM.yyyy
        // date is replaced by "today".
        String search_date = trip.getDate();
        if (!search_date.equals("today") && !search_date.equals("everyday")) {
            search_date = "today";
        }
        NTrip trip = new NTrip();

        // The row tag is the 1-based history slot set in showHistory, so tag 3 loads
        // "trip_hist_3".
        trip.loadFromPrefs("trip_hist_"+view.getTag(),SP);
        // An empty destination marks a station search. In that case station_to_show changes and is
        // saved as station_to_search, which NSearchTrain reads; the trip keeps its stations and date.
        if (trip.stationTo.name.isEmpty()) {
            station_to_show = trip.stationFrom;
            station_to_show.saveToPrefs("station_to_search", SP);
        } else {
            this.trip = trip;
            this.trip.setDate(search_date);
        }
        updateFromToFieldsStyle();
    }

    public void addToHistory(NTrip trip) {
        // Two route entries match on origin name, ecp and exp plus destination name; the
        // destination's ecp and exp are not compared. A duplicate is neither re-added nor moved to
        // the end.
        boolean duplicate_found = false;
        for (NTrip t : searchHistory) {
            if (t.stationFrom.name.equals(trip.stationFrom.name) && t.stationTo.name.equals(trip.stationTo.name)
                     && t.stationFrom.ecp.equals(trip.stationFrom.ecp) && t.stationFrom.exp.equals(trip.stationFrom.exp)) {
                duplicate_found = true;
            }
            // if we are searching for station, compare only ecp/from values of station searches
            if (trip.stationTo.name.isEmpty() && t.stationTo.name.isEmpty() && t.stationFrom.name.equals(trip.stationFrom.name)
                    && t.stationFrom.ecp.equals(trip.stationFrom.ecp) && t.stationFrom.exp.equals(trip.stationFrom.exp)) {
                duplicate_found = true;
            }
        }
        if (!duplicate_found) {
            searchHistory.add(trip);
            // Holds at most five entries. Adding a sixth drops the oldest at index 0, rewrites the
            // remaining five into "trip_hist_1".."trip_hist_5" so the keys shift down by one, and
            // reloads the list from prefs.
            if (searchHistory.size() > 5) {
                searchHistory.remove(0);
                for (int i = 1;i <= searchHistory.size(); ++i) {
                    searchHistory.get(i-1).saveToPrefs("trip_hist_"+i,SP);
                }
                loadHistory();
            } else {
                // Below the cap, only the new entry is written, into the slot equal to the new
                // size, e.g. the third entry goes to "trip_hist_3".
                trip.saveToPrefs("trip_hist_"+searchHistory.size(),SP);
            }
            int size = searchHistory.size();
            // history_size is written after the entries, and loadHistory trusts it to know how
            // many slots to read.
            SP.edit().putInt("history_size", size).commit();
        }
    }

    public void loadHistory() {
        // With no stored size the loop does not run and the list is empty but non-null.
        int size = SP.getInt("history_size",0);
        searchHistory = new ArrayList<>();
        for (int i = 1; i <= size; ++i) {
            // Entries are read from slots 1..size in order, so list index i-1 matches pref slot i.
            NTrip trip = new NTrip("",SP);
            trip.loadFromPrefs("trip_hist_"+i, SP);
            searchHistory.add(trip);
        }
    }

    public void showHistory() {
        if (searchHistory.size() > 0) {
            llHistoryList.setVisibility(View.VISIBLE);
            llHistoryStationList.setVisibility(View.VISIBLE);
            findViewById(R.id.llHistory).setVisibility(View.VISIBLE);
            llHistoryList.removeAllViews();
            llHistoryStationList.removeAllViews();

            LayoutInflater mInflater = getLayoutInflater();
            // Rows are added newest first: for size 3, i=1 shows list index 2 with tag 3, and i=3
            // shows index 0 with tag 1.
            for (int i = 1; i <= searchHistory.size(); ++i) {
                NTrip trip = searchHistory.get(searchHistory.size()-i);
                // Each row is inflated without a parent, and the row's tag is the only link back
                // to its pref slot.
                View row_view = mInflater.inflate(R.layout.n_item_search_history, null);
                row_view.setTag(searchHistory.size()-i+1);  // history pref keys are 1-based, list index is 0-based
                TextView tv = (TextView) row_view.findViewById(R.id.tvHistFrom);
                tv.setText(trip.stationFrom.name);
                tv = (TextView) row_view.findViewById(R.id.tvHistTo);
                tv.setText(trip.stationTo.name);
                // Entries with an empty destination are station searches and go into the station
                // tab's list; the rest go into the route list.
                if (trip.stationTo.name.isEmpty()) {
                    llHistoryStationList.addView(row_view);
                } else {
                    llHistoryList.addView(row_view);
                }
            }
        } else {
            llHistoryList.setVisibility(View.GONE);
            findViewById(R.id.llHistory).setVisibility(View.GONE);
        }
    }

}
