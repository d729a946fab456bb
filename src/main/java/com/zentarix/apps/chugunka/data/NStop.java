/*
 * Holds one stop of a route: a station name, three time strings and a selected flag that starts
 * false.
 */
package com.zentarix.apps.chugunka.data;

public class NStop {

	public String station;
	public String timeStop;
	public String timeGo;
	public String stopTime;
	public boolean selected;

	public NStop (String station, String timeStop, String timeGo, String stopTime) {
		this.station = "";
		this.timeStop = "";
		this.timeGo   = "";
		this.stopTime = "";
		this.selected = false;
		this.station = station;
		this.timeStop = timeStop;
		this.timeGo   = timeGo;
		this.stopTime = stopTime;
	}

}
