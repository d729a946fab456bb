/*
 * A station with a name, a location text and two codes. It can be saved to and loaded from
 * SharedPreferences under a tag prefix, or built from an autocomplete JSON array. Favorites are
 * kept in a static list that is loaded lazily from DBFavAdapter. Every public static method calls
 * initFavorites first, and insert and remove reload the list from the database after changing it,
 * so the list tracks the stored favorites.
 */
package com.zentarix.apps.chugunka.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zentarix.apps.chugunka.data.adapters.DBFavAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NStation {
	
	public  String name = "";
	public  String where = "";
	public  String ecp = "";
	public  String exp = "";
	public  boolean bookmarked = false;
	
	private static ArrayList<NStation> fav;
	private static DBFavAdapter db;
	
	
	public NStation () {		
	}
	
	public NStation (String tag, SharedPreferences prefs) {
		loadFromPrefs(tag, prefs);
	}
	
	/**
	 * Keys are the tag followed by a suffix, e.g. tag "trip_from_x" gives
	 * "trip_from_x_station_name". Each field is committed on its own.
	 */
	public void saveToPrefs(String tag, SharedPreferences prefs) {
		prefs.edit().putString(tag+"_station_name", this.name).commit();
		prefs.edit().putString(tag+"_station_where", this.where).commit();
		prefs.edit().putString(tag+"_station_ecp", this.ecp).commit();
		prefs.edit().putString(tag+"_station_exp", this.exp).commit();
	}
	
	public void loadFromPrefs(String tag, SharedPreferences prefs) {
		this.name = prefs.getString(tag+"_station_name", "");
		this.where = prefs.getString(tag+"_station_where", "");
		this.ecp = prefs.getString(tag+"_station_ecp", "");
		this.exp = prefs.getString(tag+"_station_exp", "");

	}
	
	/**
	 * Only the name decides emptiness; a station with codes but no name still counts as empty.
	 */
	public boolean isEmpty() {
		if (this.name.equals("")) 
			return true;
		else
			return false;
	}
 
	
	public static ArrayList<NStation> fromJson(Context context, String json) {
		ArrayList<NStation> stations = new ArrayList<NStation>();
		if (json != null) {

			// If parsing fails, jArray stays an empty array, so the method returns an empty list
			// instead of throwing.
			JSONArray jArray = new JSONArray();
			try {
				jArray = new JSONArray(json);
			} catch (JSONException e) {
				Log.w("JSON Parser", "Error parsing data " + e.toString());
			}
			// At most ten stations are taken, e.g. 15 entries give 10.
			int maxResults = jArray.length() < 10 ? jArray.length() : 10;
			for (int i = 0; i < maxResults; i++) {
				try {
					NStation station = new NStation();
					station.name = ((JSONObject) jArray.get(i)).getString("value") ;
					station.where = ((JSONObject) jArray.get(i)).getString("label_tail") ;
					station.ecp  = ((JSONObject) jArray.get(i)).getString("ecp") ;
					station.exp  = ((JSONObject) jArray.get(i)).getString("exp") ;
					station.bookmarked = NStation.isFavorite(station, context);
					stations.add(station);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return stations;
	}
	
	public static void insertFavorite(NStation station, Context context) { 
		NStation.initFavorites(context);
		db.open();
		db.insertFavorite(station);
		fav = db.getAllFavorites();
		db.close();
	}

	public static void removeFavorite(NStation station, Context context) { 
		NStation.initFavorites(context);
		db.open();
		// Removal matches by name only, while isFavorite requires name, ecp and exp to all match.
		db.removeFavorite(station.name);
		fav = db.getAllFavorites();
		db.close();
	}
	
	private static void initFavorites(Context context) {
		NStation.initDB(context);
		// The list is read from the database only once per process. Later changes reach it through
		// insertFavorite and removeFavorite, which reload it.
		if (fav == null) {
			db.open();
			fav = db.getAllFavorites();
			db.close();
		}		
	}
	
	private static void initDB(Context context) {
		if (db == null) {
			db = new DBFavAdapter(context);
		}
	}
		
	public static boolean isFavorite(NStation station, Context context) {
		NStation.initFavorites(context);
		// A station counts as a favorite only when name, ecp and exp are all equal to a stored
		// entry.
		for (NStation fav_item: fav) {
			if (fav_item.name.equals(station.name) && 
				fav_item.ecp.equals(station.ecp) &&
				fav_item.exp.equals(station.exp)) {
				return true;
			}
		}
		return false;
	}
	
	public static ArrayList<NStation> getFavorites(Context context) {
		NStation.initFavorites(context);
		return fav;
	}
	
	public static int getFavoritesCount(Context context) {
		NStation.initFavorites(context);
		return fav.size();
	}
	
	
}
