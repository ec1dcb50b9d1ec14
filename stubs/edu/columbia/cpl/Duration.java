package edu.columbia.cpl;

import java.io.Serializable;

/**
 * Stand-in for the duration class of a recurrence library that no registry serves (own code written from
 * its callers): how long each occurrence of a Recurrence lasts, in days, hours and minutes.
 */
public class Duration implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int days;
	private final int hours;
	private final int minutes;

	public Duration(int days, int hours, int minutes) {
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
	}

	public long getMillis() {
		return ((days * 24L + hours) * 60L + minutes) * 60000L;
	}

	public String toString() {
		return days + "d " + hours + "h " + minutes + "m";
	}
}
