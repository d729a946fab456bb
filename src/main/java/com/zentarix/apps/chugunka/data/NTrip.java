/*
 * A search request made of an origin station, a destination station and a date. The date is either
 * a concrete string, "today", or "everyday"; "everyday" sets the isEveryday flag. The trip is
 * saved to SharedPreferences under tag-based keys, and each station is saved under its own derived
 * prefix.
 */
package com.zentarix.apps.chugunka.data;

import android.content.SharedPreferences;

import com.zentarix.apps.chugunka.NHelpers;

public class NTrip {

	public static final String DEFAULT  = "default";	
	public NStation stationFrom = null;
	public NStation stationTo   = null;
	private String	tripDate = "";	
	public boolean	isEveryday = false;

	public NTrip(NStation from, NStation to, String date) {
		this.stationFrom = from;
		this.stationTo   = to;
		this.tripDate    = date;
		// Unlike setDate, this constructor leaves an empty date in non-everyday mode.
		if (tripDate.equals("everyday")) {
			isEveryday = true;
		}
	}
	
	public NTrip () {
		this.stationFrom = new NStation();
		this.stationTo   = new NStation();
		this.tripDate    = "today";
		if (tripDate.equals("everyday")) {
			isEveryday = true;
		}
	}
	

	public NTrip(String tag, SharedPreferences prefs) {
		this.stationFrom = new NStation();
		this.stationTo   = new NStation();
		
		loadFromPrefs(tag, prefs);
	}

	public void saveToPrefs(String tag, SharedPreferences prefs) {		
		// The date key is "trip_date_" plus the tag, and the stations use the prefixes
		// "trip_from_" and "trip_to_" plus the tag.
		prefs.edit().putString("trip_date_"+tag, this.tripDate).commit();
		stationFrom.saveToPrefs("trip_from_"+tag, prefs);
		stationTo.saveToPrefs("trip_to_"+tag, prefs);
	}

	public void loadFromPrefs(String tag, SharedPreferences prefs) {
		// A missing date defaults to "today". setDate then turns an empty or "everyday" value into
		// everyday mode.
		this.tripDate = prefs.getString("trip_date_"+tag, "today");
		setDate(tripDate);
		stationFrom.loadFromPrefs("trip_from_"+tag, prefs);
		stationTo.loadFromPrefs("trip_to_"+tag, prefs);
	}
	public void setDate(String date) {
		// Both "" and "everyday" are stored as "everyday", so callers can use either to mean a
		// date-independent schedule.
		if (date.equals("") || date.equals("everyday")) {
			this.isEveryday = true;
			this.tripDate = "everyday";
		} else {
			this.isEveryday = false;
			this.tripDate = date;
		}
	}
	
	public void swapStations() {
		NStation t = stationFrom;
		stationFrom = stationTo;
		stationTo   = t;
	}
	
	public String getDate() {
		if (this.isEveryday) {
			return "everyday";
		} else {
			// A concrete date equal to today's date is reported as "today". A stored "today" is
			// also returned as it is.
			if (tripDate.equals(NHelpers.getTodayDate())) {
				return "today";
			} else {
				return tripDate;
			}
		}
	}
	
	public boolean isToday() {
		// Everyday mode counts as today.
		if (this.isEveryday == true) {
			return true;
		} else {
			return this.getDate().equals("today") ? true : false;
		}
	}
	
}
