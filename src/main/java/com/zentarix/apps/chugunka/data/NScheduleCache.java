/*
 * One cached schedule page: its HTML, a time value (NSchedule passes NHelpers.unixTime()) and the
 * URL used to look it up.
 */
package com.zentarix.apps.chugunka.data;

public class NScheduleCache {
	public String  html = null;
	public int	   update_time = 0;
	public String  url = null;
	
	public NScheduleCache (String html, int update_time) {
		this.html = html;
		this.update_time = update_time; 
	}
	
	public NScheduleCache (String html, int update_time, String url) {
		this.html = html;
		this.update_time = update_time; 
		this.url = url;
	}
	
}
