package com.almevio.nvrList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One list item: a start calendar and its play-range strings. Titles are read from the calendar at
 * call time, so later changes to it change them.
 */
public class NvrStructure {
	private static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy/MM", Locale.US);
	private static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	private static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy/MM/dd/HH:00", Locale.US);
	private static SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy/MM/dd_HH:mm:00", Locale.US);	
	/**
	 * Seconds are always written as 00. A start at 10:00:30 with interval 2 gives strings ending
	 * 100000 and 100200.
	 */
	private static SimpleDateFormat sdfPlay = new SimpleDateFormat("yyyyMMddHHmm00", Locale.US);	
	private int index;
	private Calendar calendar;
	private String startString;
	private String endString;
	
	/**
	 * The calendar is kept as given, not copied.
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
	
	public String makeTitle1() {
		return sdf1.format(calendar.getTime());
	}
	
	public String makeTitle2() {
		return sdf2.format(calendar.getTime());
	}
	
	public String makeTitle3() {
		return sdf3.format(calendar.getTime());
	}

	public String makeTitle4() {
		return sdf4.format(calendar.getTime());
	}
}
