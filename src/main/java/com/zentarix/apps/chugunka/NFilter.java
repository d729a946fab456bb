package com.zentarix.apps.chugunka;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.zentarix.apps.chugunka.activities.ChugunkaActivity;
import com.zentarix.apps.chugunka.data.NTrain;
import com.zentarix.apps.chugunka.data.adapters.NTrainAdapter;

/**
 * Train-type filter. It keeps one flag per type, persisted in preferences, and turns the enabled
 * types into a string of type letters for the adapter's filter.
 */
public class NFilter {

    /**
     * All types start enabled, but the constructor overwrites these from preferences.
     */
    boolean tCity = true;
    boolean tInterregionalBusiness = true;
    boolean tInterregionalEconomy = true;
    boolean tRegionalBusiness = true;
    boolean tRegionalEconomy = true;
    boolean tAirport = true;
    boolean tInternational = true;
    public boolean onlyDiesels = false;

    /**
     * Field default is false, but loadFromPrefs uses true when the key is absent.
     */
    boolean showDepartured = false;
    boolean filterDepartured = false;

    ChugunkaActivity mActivity;
    NTrainAdapter adapter;
    SharedPreferences SP;

    /**
     * Needs the activity's layout set and activity.SP assigned first. loadFromPrefs reaches
     * update(), which looks up views and saves.
     */
    public NFilter(ChugunkaActivity activity)
    {
        mActivity=activity;
        SP = mActivity.SP;
        loadFromPrefs();

        (mActivity.findViewById(R.id.layoutTypesHelp)).setVisibility(View.GONE);
        (mActivity.findViewById(R.id.llFilterDepartured)).setVisibility(View.GONE);
    }

    /**
     * Shows or hides the departed-trains row only. It does not reapply the filter.
     */
    public void setFilterDeparturedState(boolean value)
    {
        filterDepartured=value;

        showDepartured|=showDepartured;
        mActivity.findViewById(R.id.llFilterDepartured).setVisibility(filterDepartured?View.VISIBLE:View.GONE);
    }

    public void setAdapter(NTrainAdapter adapter)
    {
        this.adapter=adapter;
    }

    public void onTrainTypeClick(View v)
    {
        // Each case flips one flag and redraws its icon. An unknown id is drawn as enabled without
        // changing any flag.
        switch(v.getId())
        {
            case R.id.imageCity:
                tCity=!tCity;
                setTypeState(tCity,v);
                break;
            case R.id.imageInterregionalBusiness:
                tInterregionalBusiness=!tInterregionalBusiness;
                setTypeState(tInterregionalBusiness,v);
                break;
            case R.id.imageInterregionalEconomy:
                tInterregionalEconomy=!tInterregionalEconomy;
                setTypeState(tInterregionalEconomy,v);
                break;
            case R.id.imageRegionalBusiness:
                tRegionalBusiness=!tRegionalBusiness;
                setTypeState(tRegionalBusiness,v);
                break;
            case R.id.imageRegionalEconomy:
                tRegionalEconomy=!tRegionalEconomy;
                setTypeState(tRegionalEconomy,v);
                break;
            case R.id.imageAirport:
                tAirport=!tAirport;
                setTypeState(tAirport,v);
                break;
            case R.id.imageInternational:
                tInternational=!tInternational;
                setTypeState(tInternational,v);
                break;
            case R.id.imageShowDepartured:
                showDepartured=!showDepartured;
                setTypeState(showDepartured,v);
                break;
            default:
                setTypeState(true,v);
                break;
        }

        // Every click persists all flags immediately.
        saveToPrefs();
    }

    private void setTypeState(boolean value,View v)
    {
        // The departed toggle swaps its icon. Type icons show their state by opacity instead.
        if (v.getId()==R.id.imageShowDepartured)
        {
            if (value)
                ((ImageView)v).setImageResource(R.drawable.show_departured);
            else
                ((ImageView)v).setImageResource(R.drawable.clock24);
        }
        else
        {
            // View.setAlpha(float) exists from API 11. Older devices use ImageView's int alpha
            // (0-255), where 100 is roughly 0.4 of 255.
            if (Build.VERSION.SDK_INT >= 11)
            {
                if (value) v.setAlpha((float) 1.0); else v.setAlpha((float) 0.4);
            }
            else
            {
                if (value) ((ImageView) v).setAlpha(255); else ((ImageView) v).setAlpha(100);
            }
        }

        // Every state change re-runs the adapter filter, so update() filters once per icon, eight
        // times in all.
        updateAdapter();
    }

    public void updateAdapter()
    {
        // Does nothing until setAdapter has been called.
        if (adapter!=null)
        {
            // Holds the letters of enabled types in a fixed order. With only city and airport
            // enabled this gives "CA"; with none enabled it is empty. The letters match
            // trainTypeString in filter().
            String regexp = "";
            regexp+=tCity?"C":"";
            regexp+=tAirport?"A":"";
            regexp+=tInternational?"Y":"";
            regexp+=tInterregionalBusiness?"I":"";
            regexp+=tInterregionalEconomy?"i":"";
            regexp+=tRegionalBusiness?"R":"";
            regexp+=tRegionalEconomy?"r":"";

            adapter.setShowDeparturedTrains(showDepartured);
            adapter.llNoResultsShown=mActivity.findViewById(R.id.llNoResultsShown);
            adapter.getFilter().filter(regexp);
        }
    }

    /**
     * Reveals the icon for this train's type, the counterpart of hideAll. Unknown type letters
     * reveal nothing.
     */
    public void filter(NTrain train)
    {
        if (train.trainTypeString.equals("A")) mActivity.findViewById(R.id.imageAirport).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("C")) mActivity.findViewById(R.id.imageCity).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("Y")) mActivity.findViewById(R.id.imageInternational).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("I")) mActivity.findViewById(R.id.imageInterregionalBusiness).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("i")) mActivity.findViewById(R.id.imageInterregionalEconomy).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("R")) mActivity.findViewById(R.id.imageRegionalBusiness).setVisibility(View.VISIBLE);
        if (train.trainTypeString.equals("r")) mActivity.findViewById(R.id.imageRegionalEconomy).setVisibility(View.VISIBLE);
    }

    public void hideAll()
    {
        mActivity.findViewById(R.id.imageAirport).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageCity).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageInternational).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageInterregionalBusiness).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageInterregionalEconomy).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageRegionalBusiness).setVisibility(View.GONE);
        mActivity.findViewById(R.id.imageRegionalEconomy).setVisibility(View.GONE);
    }

    /**
     * Key spellings must match loadFromPrefs exactly, or saved settings are lost. Each put commits
     * separately and synchronously.
     */
    private void saveToPrefs()
    {
        SP.edit().putBoolean("fiter_only_diesels",onlyDiesels).commit();

        SP.edit().putBoolean("fiter_airport", tAirport).commit();
        SP.edit().putBoolean("fiter_city", tCity).commit();
        SP.edit().putBoolean("fiter_international", tInternational).commit();
        SP.edit().putBoolean("fiter_interregional_busibess", tInterregionalBusiness).commit();
        SP.edit().putBoolean("fiter_interregional_economy", tInterregionalEconomy).commit();
        SP.edit().putBoolean("fiter_regional_business", tRegionalBusiness).commit();
        SP.edit().putBoolean("fiter_regional_economy", tRegionalEconomy).commit();

        SP.edit().putBoolean("fiter_show_departured", showDepartured).commit();
    }

    public void loadFromPrefs()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

        onlyDiesels = sp.getBoolean("fiter_only_diesels",false);

        tAirport = sp.getBoolean("fiter_airport",true);
        tCity = sp.getBoolean("fiter_city",true);
        tInternational = sp.getBoolean("fiter_international",true);
        tInterregionalBusiness = sp.getBoolean("fiter_interregional_busibess",true);
        tInterregionalEconomy = sp.getBoolean("fiter_interregional_economy",true);
        tRegionalBusiness = sp.getBoolean("fiter_regional_business",true);
        tRegionalEconomy = sp.getBoolean("fiter_regional_economy",true);

        // A missing key means departed trains are shown.
        showDepartured = sp.getBoolean("fiter_show_departured",true);

        // The flags just read are drawn and saved back.
        update();
    }

    /**
     * Redraws every icon from the flags, hides the type row in diesel mode, then saves.
     */
    public void update()
    {
        setTypeState(tAirport, mActivity.findViewById(R.id.imageAirport));
        setTypeState(tCity, mActivity.findViewById(R.id.imageCity));
        setTypeState(tInternational, mActivity.findViewById(R.id.imageInternational));
        setTypeState(tInterregionalBusiness, mActivity.findViewById(R.id.imageInterregionalBusiness));
        setTypeState(tInterregionalEconomy, mActivity.findViewById(R.id.imageInterregionalEconomy));
        setTypeState(tRegionalEconomy, mActivity.findViewById(R.id.imageRegionalEconomy));
        setTypeState(tRegionalBusiness, mActivity.findViewById(R.id.imageRegionalBusiness));

        setTypeState(showDepartured, mActivity.findViewById(R.id.imageShowDepartured));

        mActivity.findViewById(R.id.llFilterTrains).setVisibility(onlyDiesels?View.GONE:View.VISIBLE);

        saveToPrefs();
    }

    /**
     * Diesel mode keeps city, airport and regional types, and drops interregional and
     * international.
     */
    public void selectOnlyDiesels()
    {
        onlyDiesels=true;

        tAirport=true;
        tCity=true;
        tRegionalEconomy=true;
        tRegionalBusiness=true;
        tInterregionalBusiness=false;
        tInterregionalEconomy=false;
        tInternational=false;
        update();
    }

    public void selectAll()
    {
        onlyDiesels=false;

        tAirport=true;
        tRegionalEconomy=true;
        tRegionalBusiness=true;
        tInterregionalBusiness=true;
        tInterregionalEconomy=true;
        tInternational=true;
        tCity=true;

        update();
    }
}
