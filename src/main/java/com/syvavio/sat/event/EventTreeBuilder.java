/*
 * Indexes events for one uid in a three-level tree keyed by date (the first 8 characters), hour
 * (the first 10) and full time key, with an EventWrapper at each leaf. A TreeMap from time key to
 * Event ensures that local and remote data for the same key attach to one Event. Removal prunes
 * empty hour and date nodes, so getDates lists only dates that still hold events. Keys must have
 * at least 10 characters.
 */
package com.syvavio.sat.event;

import com.syvavio.util.Node;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTreeBuilder {

	private String uid;
	private Node<String, EventWrapper> eventWrapperNode;
	private Map<String, Event> timeToEvent;

	public EventTreeBuilder(String uid) {
		this.uid = uid;
		eventWrapperNode = new Node<String, EventWrapper>(null);
		timeToEvent = new TreeMap<String, Event>();
	}

	public Event putEventWithData(String time, JSONObject obj) throws JSONException, ParseException {
		Event event = putEvent(time);
		event.setData(obj);
		return event;
	}

	public Event putEventWithLocalPath(String time, String localPath) {
		Event event = putEvent(time);
		event.setLocalPath(localPath);
		return event;
	}

	private Event putEvent(String time) {
		Event event;
		EventWrapper eventWrapper = putEventWrapper(time);
		event = eventWrapper.getEvent();
		if (event == null) {
			// A wrapper without an Event reuses the one already mapped to this time before
			// creating a new one.
			event = timeToEvent.get(time);
			if (event == null) {
				event = new Event(uid, time);
				timeToEvent.put(time, event);
			}
			eventWrapper.setEvent(event);
		}
		return event;
	}

	public void removeEvent(String time) {
		removeEventWrapper(time);
	}

	private EventWrapper putEventWrapper(String time) {
		// A key such as 12345678901234 gives date 12345678 and hour 1234567890; missing levels are
		// created on the way down.
		String date = time.substring(0, 8);
		String dateHour = time.substring(0, 10);
		Node<String, EventWrapper> dateNode = eventWrapperNode.get(date);
		if (dateNode == null) {
			dateNode = new Node<String, EventWrapper>(null);
			eventWrapperNode.put(date, dateNode);
		}
		Node<String, EventWrapper> dateHourNode = dateNode.get(dateHour);
		if (dateHourNode == null) {
			dateHourNode = new Node<String, EventWrapper>(null);
			dateNode.put(dateHour, dateHourNode);
		}
		Node<String, EventWrapper> timeNode = dateHourNode.get(time);
		if (timeNode == null) {
			timeNode = new Node<String, EventWrapper>(new EventWrapper());
			dateHourNode.put(time, timeNode);
		}
		return timeNode.value;
	}

	private void removeEventWrapper(String time) {
		String date = time.substring(0, 8);
		String dateHour = time.substring(0, 10);
		Node<String, EventWrapper> dateNode = eventWrapperNode.get(date);
		Node<String, EventWrapper> dateHourNode = dateNode.get(dateHour);
		Node<String, EventWrapper> timeNode = dateHourNode.get(time);
		if (timeNode != null) {
			dateHourNode.remove(time);
			// Empty hour and date nodes are removed bottom-up.
			if (dateHourNode.getSize() == 0) {
				dateNode.remove(dateHour);
				if (dateNode.getSize() == 0) {
					eventWrapperNode.remove(date);
				}
			}
			timeToEvent.remove(time);
		}
	}

	public List<Date> getDates() {
		List<Date> dates = new ArrayList<Date>();
		for (String dateString : eventWrapperNode.getChildrenKeys()) {
			Calendar calendar = Calendar.getInstance();
			// Only year, month and day are set; the time of day keeps the current clock value from
			// Calendar.getInstance.
			calendar.set(Calendar.YEAR, Integer.valueOf(dateString.substring(0, 4)));
			calendar.set(Calendar.MONTH, Integer.valueOf(dateString.substring(4, 6)) - 1);
			calendar.set(Calendar.DATE, Integer.valueOf(dateString.substring(6, 8)));
			dates.add(calendar.getTime());
		}
		return dates;
	}

	public List<Event> getEvents(String dateHour) {
		List<Event> events = new ArrayList<Event>();
		// A missing date or hour yields an empty list, and wrappers with no Event are skipped.
		Node<String, EventWrapper> dateNode = eventWrapperNode.get(dateHour.substring(0, 8));
		Node<String, EventWrapper> dateHourNode = dateNode == null ? null : dateNode.get(dateHour);
		if (dateHourNode != null) {
			Collection<EventWrapper> eventWrappers = dateHourNode.getChildrenValues();
			for (EventWrapper eventWrapper : eventWrappers) {
				Event event = eventWrapper.getEvent();
				if (event != null) {
					events.add(event);
				}
			}
		}
		return events;
	}

	public Node<String, EventWrapper> getEventNode(String time) {
		// EventManager passes an 8-character date here and reads hour nodes from the result.
		return eventWrapperNode.fuzzyGet(time);
	}
}
