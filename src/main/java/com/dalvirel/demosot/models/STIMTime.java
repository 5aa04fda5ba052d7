/*
 * Holds one clock time in two synced forms: a 12-hour hour with an "AM"/"PM" string, and a 24-hour
 * hour. Setting the 12-hour parts calls update24Hours, and setting hour24 calls updateHour, so
 * both forms stay consistent. Minute is shared and never converted.
 */
package com.dalvirel.demosot.models;

/**
 * Time object for AM/PM and 24 h time values
 */

public class STIMTime {
	private int hour;
	private int hour24;
	private int minute;
	private String amPM;

	public STIMTime(int hour, int minute, String amPM) {
		this.hour = hour;
		this.hour24 = hour;
		this.minute = minute;
		this.amPM = amPM;

		update24Hours();
	}

	public STIMTime() {
		hour = 12;
		hour24 = 12;
		minute = 0;
		amPM = "PM";
	}

	public STIMTime(int hour24, int minute) {
		this.hour24 = hour24;
		this.minute = minute;

		updateHour();
	}

	public void updateHour() {
		hour = hour24;
		amPM = "AM";

		if (hour24 > 12)
			hour -= 12;

		if (hour24 >= 12)
			amPM = "PM";

		// Hour 0 shows as 12 AM. For example, 13 gives 1 PM and 12 gives 12 PM.
		if (hour24 == 0) {
			hour = 12;
			amPM = "AM";
		}
	}

	public void update24Hours() {
		hour24 = hour;
		// 12 PM stays 12 and 12 AM becomes 0. amPM must be non-null here, or equals throws.
		if (amPM.equals("PM") && hour != 12)
			hour24 += 12;
		else if (amPM.equals("AM") && hour == 12)
			hour24 = 0;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
		update24Hours();
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getAmPM() {
		return amPM;
	}

	public void setAmPM(String amPM) {
		this.amPM = amPM;
		update24Hours();
	}

	public int getHour24() {
		return hour24;
	}

	public void setHour24(int hour24) {
		this.hour24 = hour24;
		updateHour();
	}
}
