/*
 * Holds one recording item: its start calendar, the start and end strings used in playback URLs,
 * and its position in the item list. The make*Title methods format the calendar into the month,
 * day, hour and minute keys of NvrListStructure's tree. Each key carries the full date prefix, so
 * keys under different parents differ.
 */
package com.almevio.nvrList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NvrStructure {
	private static SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy/MM", Locale.US);
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	private static SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy/MM/dd/HH:00", Locale.US);
	private static SimpleDateFormat minuteFormat = new SimpleDateFormat("yyyy/MM/dd_HH:mm:00", Locale.US);	
	/**
	 * Seconds are written as a literal 00, so a start of 10:00:30 gives a string ending in 100000.
	 */
	private static SimpleDateFormat sdfPlay = new SimpleDateFormat("yyyyMMddHHmm00", Locale.US);	
	private int index;
	/**
	 * Held by reference, so a caller changing this calendar later changes the titles.
	 */
	private Calendar calendar;
	private String startString;
	private String endString;
	
	/**
	 * The play strings are fixed here from the calendar's current time, with the end on a separate
	 * copy moved by interval minutes: 10:00 plus 2 gives 10:02.
	 */
	public NvrStructure(Calendar calendar, int interval) {
		this.calendar = calendar;
		this.startString = sdfPlay.format(calendar.getTime());
		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(calendar.getTime());
		calendarEnd.add(Calendar.MINUTE, interval);
		this.endString = sdfPlay.format(calendarEnd.getTime());
	}
	
	public String getStartString() {
		return startString;
	}
	
	public String getEndString() {
		return endString;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public String makeMonthTitle() {
		return monthFormat.format(calendar.getTime());
	}
	
	public String makeDayTitle() {
		return dayFormat.format(calendar.getTime());
	}
	
	public String makeHourTitle() {
		return hourFormat.format(calendar.getTime());
	}

	public String makeMinuteTitle() {
		return minuteFormat.format(calendar.getTime());
	}
}
