/*
 * Turns schedule web pages into NTrain objects using Jsoup. fromDoc walks either the schedule
 * table rows or the info table rows, depending on infoBlock. From each row it reads names, times,
 * route, days and the train type icon. For schedule rows it also reads seat counts and prices per
 * carriage class. fromHTML rebuilds a Document from cached HTML and hands it to fromDoc, and
 * getStops reads a plain table into NStop objects.
 */
package com.zentarix.apps.chugunka.data;

import android.util.Log;

import com.zentarix.apps.chugunka.R;

import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NTrain {
	
	/**
	 * These one-letter codes go into trainTypeString, which toString returns.
	 */
	static public final String TYPE_REIONAL_BUSINESS  		 = "R";
	static public final String TYPE_REIONAL_ECONOM    		 = "r";
	static public final String TYPE_CITY     				 = "C";
	static public final String TYPE_INTERREGIONAL_BUSINESS 	 = "I";
	static public final String TYPE_INTERREGIONALL_ECONOM    = "i";
	static public final String TYPE_AIRPORT					 = "A";
	static public final String TYPE_INTERNATIONAL			 = "Y";
	
	public String 	train_id =  "";
	public String 	thread = "";
	public String 	name = "" ;
	public String 	timeFrom = "" ;
	public String 	timeTo = "" ;
	/**
	 * trainType holds a drawable resource id, or 0 when no type icon class matched.
	 */
	public Integer 	trainType = 0 ;
	public String 	timeTotal = "" ;
	public String 	trainTypeString = "" ;
	public String 	trainDays = "" ;
	public String 	trainStops = "" ;
	
	public String	placesAll = "";
	public String	placesSeat = "";
	public String	placesPlackart = "";
	public String	placesCoupe = "";
	public String	placesSV = "";
	public String	placesSoft = "";
	public String	costAll = "";
	public String	costSeat = "";
	public String	costPlackart = "";
	public String	costCoupe = "";
	public String	costSV = "";
	public String	costSoft = "";
	
	public String 	tripDate =  "" ;
	
	public String 	platform=  "" ;
	public String 	way=  "" ;
	public String 	late=  "" ;
	public String 	numeration=  "" ;
	
	
	public static ArrayList<NTrain> fromHTML (String html, String date_str, boolean search_for_station) {
		// In Jsoup the constructor argument is the base URI; the page content is put in by the
		// following html(html) call.
		Document doc = new Document(html);
		doc.html(html);
		Log.e("NTrain:fromHTML", html);
		// Cached pages are always parsed as schedule table rows, never as the info table.
		return fromDoc(doc, date_str, false, search_for_station);
	}
	
	
	public static ArrayList<NTrain> fromDoc (Document doc, String date_str, Boolean infoBlock, boolean search_for_station) {
		String searchClass = "div.sch-table__row";
		ArrayList<NTrain> trains = new ArrayList<NTrain>(); 
		if (infoBlock) {
			searchClass = "tr.info-table__row";
		} 
		Log.e("XXX", doc.html());
		for (Element row : doc.select(searchClass)) {
			NTrain t = new NTrain();
			
			if (infoBlock) {
				// These spans are removed from the whole document, not just this row, before the
				// cells are read. After the first row there is nothing left to remove.
				doc.select("span.visible-xs").remove();
				doc.select("span.info-table__route-type").remove();
				// Drops everything up to and including the first space, e.g. "7001 Minsk - Brest"
				// becomes "Minsk - Brest".
				t.name = row.select("td.train").text().replaceFirst(".*? ", "");
				t.timeFrom = row.select("td.arrival").text();
				t.timeTo = row.select("td.departure").text();
				t.train_id = row.select("td.train span.train-num").text();
				t.way = row.select("td.railway").text();
				t.platform = row.select("td.platform").text();
				t.late = row.select("td.status").text();
				t.numeration = row.select("td.num").text().replaceFirst("2", "");
			} else {
				t.thread = row.select("div.sch-table__link-wrap a").attr("data-href");
				t.name = row.select("span.train-route").text();
				if (search_for_station) {
					t.name = row.select("a.sch-table__route").text();
					t.timeTo = row.select("div.sch-table__col.departure").text();
					t.timeFrom = row.select("div.sch-table__col.arrival").text();
					t.trainStops = row.select("span.sch-table__stands-names").text();
					
				} else {
					t.timeFrom = row.select("div.sch-table__time.train-from-time").text();
					t.timeTo = row.select("div.sch-table__time.train-to-time").text();
					t.trainStops =  row.select("td.train_halts").text();
				}
				t.trainDays = row.select("div.sch-table__descr").text();
				// Commas in timeTo become line breaks, e.g. "12:05, 12:10" becomes "12:05\n12:10".
				t.timeTo = t.timeTo.replaceAll(", ", "\n");
				t.timeTo = t.timeTo.replaceAll(",", "\n");
				
				t.timeTotal = row.select("div.sch-table__duration.train-duration-time").text();
				t.train_id = row.select("span.train-number").text();
				t.tripDate = date_str;
				
				String current_href = row.select("a.train_text").attr("href");
				// When the link contains "thread", the value between "train/?thread=" and the next
				// "&" replaces the thread read from data-href. For example,
				// ".../train/?thread=ABC&x=1" gives "ABC". If no "&" follows, the pattern does not
				// match and the whole href is kept.
				if (current_href.matches(".*thread.*")) {
					t.thread = current_href.replaceAll(".*train/\\?thread=(.+?)&.*", "$1");
				}
				Log.e("NTrain:fromDoc", "Train name: "+t.name);
			}
			
			Integer trainType = 0;
			String img_str = "div.sch-table__train-type i";
			if (infoBlock) { img_str = "div.info-table__train-type i"; }
			// The checks run in order, so if several classes are present the last matching one in
			// this list wins.
			if (row.select(img_str).hasClass("svg-international"))
				{trainType = R.drawable.s_international; t.trainTypeString = NTrain.TYPE_INTERNATIONAL;}
			if (row.select(img_str).hasClass("svg-interregional_business"))
				{trainType = R.drawable.s_interregional_business; t.trainTypeString = NTrain.TYPE_INTERREGIONAL_BUSINESS;}
			if (row.select(img_str).hasClass("svg-interregional_economy"))
				{trainType = R.drawable.s_interregional_economy; t.trainTypeString = NTrain.TYPE_INTERREGIONALL_ECONOM;}
			if (row.select(img_str).hasClass("svg-regional_economy"))
				{trainType = R.drawable.s_regional_economy; t.trainTypeString = NTrain.TYPE_REIONAL_ECONOM;}
			if (row.select(img_str).hasClass("svg-regional_business"))
				{trainType = R.drawable.s_regional_business; t.trainTypeString = NTrain.TYPE_REIONAL_BUSINESS;}
			if (row.select(img_str).hasClass("svg-city"))
				{trainType = R.drawable.s_city; t.trainTypeString = NTrain.TYPE_CITY;}
			if (row.select(img_str).hasClass("svg-airport"))
				{trainType = R.drawable.s_airport; t.trainTypeString = NTrain.TYPE_AIRPORT;}
			
			t.trainType = trainType;
			
						
			if (!infoBlock) {
				// In everyday mode only airport, regional and city trains get ticket data, and for
				// them only prices are stored, not seat counts.
				boolean everyday_mode = date_str.equals("everyday");
				for (Element ticket : row.select("div.sch-table__tickets div.sch-table__t-item.has-quant")) {
					// in everyday mode only regional, city and airport trains get ticket info
					if (everyday_mode) {
						if (!t.trainTypeString.equals(NTrain.TYPE_AIRPORT) 			&& 
								!t.trainTypeString.equals(NTrain.TYPE_REIONAL_ECONOM)	&&
								!t.trainTypeString.equals(NTrain.TYPE_REIONAL_BUSINESS) &&
								!t.trainTypeString.equals(NTrain.TYPE_CITY)
								) {
							continue;
						}
					}
					// Spaces in the count text become line breaks, so multi-part counts show one
					// part per line.
					String pl_count = ticket.select("a.sch-table__t-quant").text().replace(" ", "\n");
					String pl_cost  = ticket.select("div.sch-table__t-cost").text();
					String pl_type = ticket.select("div.sch-table__t-name").text();
					if (pl_type.equals("Плацкартный")) {
						if (!everyday_mode ) {
							t.placesPlackart = pl_count;
						}
						t.costPlackart   = pl_cost;
					}	
					if (pl_type.equals("Купе")) {
						if (!everyday_mode) {
							t.placesCoupe = pl_count;
						}
						t.costCoupe      = pl_cost;						
					}	
					if (pl_type.equals("СВ")) {
						if (!everyday_mode) {
							t.placesSV = pl_count;
						}
						t.costSV         = pl_cost;						
					}	
					if (pl_type.equals("Сидячий")) {
						if (!everyday_mode ) {
							t.placesSeat = pl_count;
						}
						t.costSeat       = pl_cost;
					}
					// A ticket item with no class name is treated as the general class.
					if (pl_type.equals("Общий") || pl_type.equals("")) {
						if (!everyday_mode ) {
							t.placesAll = pl_count;
						}
						t.costAll       = pl_cost;						
					}
					if (pl_type.equals("Мягкий")) {
						if (!everyday_mode ) {
							t.placesSoft = pl_count;
						}
						t.costSoft       = pl_cost;						
					}					
				}
			}
			// Rows with an empty name are skipped, so headers and filler rows do not become
			// trains.
			if (!t.name.equals("")) {
				trains.add(t);
			}
		}

		return trains;
	}
	
	public static ArrayList<NStop> getStops (Document html) {
		ArrayList<NStop> stops = new ArrayList<NStop>();
		Log.e("TTT0", html.select("body").html());
		// Each row must have at least four cells, or get() throws. Cell 3 becomes the second time
		// and cell 2 becomes the last field of NStop.
		for (Element row : html.select("table tbody tr")) {
			Elements td = row.select("td");
			Log.e("TTT", ">>>> "+row.text());
			Log.e("TTT1", ">>>> "+td.get(0).text());
			Log.e("TTT2", ">>>> "+td.get(1).text());
			Log.e("TTT3", ">>>> "+td.get(2).text());
			Log.e("TTT4", ">>>> "+td.get(3).text());
			stops.add(new NStop(  
					td.get(0).text(),
					td.get(1).text(),
					td.get(3).text(),
					td.get(2).text()));
			
		}
		return stops;
	}
	
	@Override 
	public String toString() {
		return this.trainTypeString;
	}
	

}
