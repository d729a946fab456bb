/*
 * Builds a schedule page URL from an NTrip and returns the trains on that page. A station search
 * uses only stationFrom, and a route search uses both stations. Pages come either from HTML cached
 * through DBScheduleAdapter or from a fresh Jsoup download. A downloaded page is parsed by NTrain
 * and then stored in the cache under its URL. getTrains sets the fromCache and hasCache flags, so
 * isFromCache and isHasCache only mean something after a getTrains call.
 */
package com.zentarix.apps.chugunka.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.zentarix.apps.chugunka.AppSettings;
import com.zentarix.apps.chugunka.NHelpers;
import com.zentarix.apps.chugunka.activities.ChugunkaActivity;
import com.zentarix.apps.chugunka.data.adapters.DBScheduleAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class NSchedule {
	
	public  NTrip				trip = null;
	private ArrayList<NTrain> 	trains = null;
	private DBScheduleAdapter 	db = null;
	private SharedPreferences 	SP = null;
	private boolean				fromCache = false;
	private boolean 			hasCache = false;
	public  NScheduleCache		cache;
	private boolean				search_for_station = false;
				
	public NSchedule (NTrip searchTrip, ChugunkaActivity activity, boolean searchForStation) {
		trip = searchTrip;
		SP = activity.SP;
		this.search_for_station = searchForStation;
		db = new DBScheduleAdapter(activity); 
	}
	
	public ArrayList<NTrain> getTrains(boolean fromCache) {
		String end_url = "";
		// A "today" date is replaced with NHelpers.getTodayDate(). A day.month.year date is then
		// reordered for the query, e.g. "25.12.2024" becomes "2024-12-25"; any other form is sent
		// unchanged.
		String curr_date = trip.getDate().equals("today") ? NHelpers.getTodayDate() : trip.getDate();
		if (curr_date.matches("\\d{2}.\\d{2}.\\d{4}")) {
			curr_date = curr_date.replaceAll("(\\d{2}).(\\d{2}).(\\d{4})", "$3-$2-$1");
		}
		try {
			
			if (this.search_for_station) {
				end_url = AppSettings.siteUrl("http") + "/ru/station/?station="+URLEncoder.encode(trip.stationFrom.name, "UTF-8")+"&exp="+URLEncoder.encode(trip.stationFrom.exp, "UTF-8")+"&esr="+URLEncoder.encode(trip.stationFrom.ecp, "UTF-8")+"&date=" + curr_date;
			} else {
				end_url = AppSettings.siteUrl("http") + "/ru/route/?from="+URLEncoder.encode(trip.stationFrom.name, "UTF-8")+"&from_exp="+URLEncoder.encode(trip.stationFrom.exp, "UTF-8")+"&from_esr="+URLEncoder.encode(trip.stationFrom.ecp, "UTF-8")+"&to="+URLEncoder.encode(trip.stationTo.name, "UTF-8")+"&to_exp="+URLEncoder.encode(trip.stationTo.exp, "UTF-8")+"&to_esr="+URLEncoder.encode(trip.stationTo.ecp, "UTF-8")+"&date=" + curr_date;
			
			}
		} catch (UnsupportedEncodingException e1) {
			end_url = null;
			e1.printStackTrace();
		}
		Log.e(this.getClass().toString(), "URL: "+end_url);
		// The cache is looked up even when fromCache is false, so hasCache reports whether a
		// cached page exists for this URL even on a forced network load.
		cache = db.getFromCache(end_url);
		if (fromCache) {
			if (cache == null) {
				// With no cached page, the parameter is flipped so the network branch below runs
				// instead.
				fromCache = false;
			} else {
				Log.e(this.getClass().toString(), "Loading from cache");
				// Cached HTML is parsed with trip.getDate(), which can be "today" or "everyday",
				// not the converted date used in the URL.
				trains = NTrain.fromHTML(cache.html, trip.getDate(), search_for_station);
				this.fromCache = true;				
			}
		}
		if (cache != null) {
			hasCache = true;
		} else {
			hasCache = false;
		}
		if (!fromCache) {
			// trains is cleared first, so a download that fails before parsing makes the method
			// return null.
			trains = null;
			this.fromCache = false;
			try {
				Document doc = null;
				Log.d("DBG", "Request URL: "+end_url);
				doc = Jsoup.connect(end_url).timeout(60*1000).userAgent("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36").get();
				if (doc == null) {
					return null;
				}
				trains = NTrain.fromDoc(doc, trip.getDate(), false, search_for_station);
				// The full page HTML is stored with the current unix time and the request URL,
				// which is the key getFromCache uses above.
				cache = new NScheduleCache(doc.html(), NHelpers.unixTime(), end_url);
				db.addToCache(cache);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}			
		return trains;
	} 
	
	public boolean isFromCache() {
		return this.fromCache;
	}
	
	public boolean isHasCache() {
		return this.hasCache;
	}

}
