/*
 * Keeps one EventTreeBuilder per uid in a process-wide singleton and answers calendar queries from
 * it. loadEvents starts an EventLoader, whose listener merges each reported batch into that uid's
 * builder and then notifies the registered EventListener with the reported months. The query
 * methods read the builder's date, hour and time levels, and deleteEvent removes an event from the
 * tree after it is deleted. The listener is held weakly, so the caller must keep its own reference
 * for notifications to keep arriving.
 */
package com.syvavio.sat.event;

import com.syvavio.util.Node;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {

	public static enum EventSourceType {
		DEVICE, GOOGLE
	};

	public static interface EventListener {
		public void eventLoadFinish(String uid, List<String> months);

		public void eventLoadFail(String uid, EventSourceType sourceType, int error_code);
	}

	private WeakReference<EventListener> eventListenerRef;
	/**
	 * Wrapped in a synchronized map because loader threads add builders while callers query.
	 */
	private Map<String, EventTreeBuilder> uidToEventTreeBuilder;
	private static EventManager eventManager;

	/**
	 * The class lock guards lazy creation, so concurrent first calls share one instance.
	 */
	public static EventManager getInstance() {
		synchronized (EventManager.class) {
			if (eventManager == null) {
				eventManager = new EventManager();
			}
		}
		return eventManager;
	}

	private EventManager() {
		uidToEventTreeBuilder = Collections.synchronizedMap(new HashMap<String, EventTreeBuilder>());
	}
	
	private File eventDir;
	/**
	 * Must be set before loading, since local loads resolve their folders under this directory.
	 */
	public void setEventDir(File dir){
		this.eventDir = dir;
	}
	
	public File getEventDir(){
		return eventDir;
	}

	/**
	 * Both update paths create the builder on the first data for a uid. They skip null or empty
	 * keys because the builder takes substrings of each key. They are synchronized, because each
	 * source's loader thread calls them.
	 */
	private EventLoader.EventLoaderListerner loaderListerner = new EventLoader.EventLoaderListerner() {

		@Override
		public synchronized void localEventListUpdated(String uid, List<String> months, Map<String, String> eventList) {
			EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
			if (eventTreeBuilder == null) {
				eventTreeBuilder = new EventTreeBuilder(uid);
				uidToEventTreeBuilder.put(uid, eventTreeBuilder);
			}
			for (Map.Entry<String, String> entry : eventList.entrySet()) {
				if (entry.getKey() != null && !entry.getKey().equals("")) {
					// Local paths and remote data for the same key attach to one Event in the
					// builder, so the merge does not depend on which source reports first.
					eventTreeBuilder.putEventWithLocalPath(entry.getKey(), entry.getValue());
				}
			}
			EventListener listener = getEventListener();
			if (listener != null) {
				listener.eventLoadFinish(uid, months);
			}
		}

		@Override
		public synchronized void remoteEventListUpdated(String uid, List<String> months, Map<String, JSONObject> eventList) {
			EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
			if (eventTreeBuilder == null) {
				eventTreeBuilder = new EventTreeBuilder(uid);
				uidToEventTreeBuilder.put(uid, eventTreeBuilder);
			}
			for (Map.Entry<String, JSONObject> entry : eventList.entrySet()) {
				try {
					if (entry.getKey() != null && !entry.getKey().equals("")) {
						eventTreeBuilder.putEventWithData(entry.getKey(), entry.getValue());
					}
				} catch (JSONException | ParseException e) {
				}
			}
			EventListener listener = getEventListener();
			if (listener != null) {
				// The months list is passed through unchanged, so the listener sees only the
				// months of this batch.
				listener.eventLoadFinish(uid, months);
			}
		}

		@Override
		public void deviceEventLoadFail(String uid, String errorMsg, int error_code) {
			EventListener listener = getEventListener();
			if (listener != null) {
				listener.eventLoadFail(uid, EventSourceType.DEVICE, error_code);
			}
		}

		@Override
		public void googleEventLoadFail(String uid, String errorMsg, int error_code) {
			EventListener listener = getEventListener();
			if (listener != null) {
				listener.eventLoadFail(uid, EventSourceType.GOOGLE, error_code);
			}
		}
	};

	public boolean loadEvents(String uid, Calendar loadTime) {
		Map<String, EventLoader> uidToEventLoaderMap = new HashMap<String, EventLoader>();
		EventLoader eventLoader;
		if (uidToEventLoaderMap.containsKey(uid)) {
			eventLoader = uidToEventLoaderMap.get(uid);
		} else {
			eventLoader = new EventLoader(uid, loaderListerner);
		}

		// Returns true in every case; results arrive later through the EventListener.
		eventLoader.loadEventsAt(loadTime.getTime());
		return true;
	}

	public List<Date> getDatesContainEvent(String uid) {
		// Returns null, not an empty list, for a uid with no data yet.
		List<Date> dates = null;
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		if (eventTreeBuilder != null) {
			dates = eventTreeBuilder.getDates();
		}
		return dates;
	}

	/**
	 * Counts stay zero for an unknown uid or date. Each hour key is the 8-character date plus a
	 * two-digit hour; for example, date 12345678 and hour 7 give 1234567807, matching the
	 * builder's 10-character hour keys.
	 */
	public int[] countEventsAtEachHour(String uid, String date) {
		int[] hourlyEventsCount = new int[24];
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		if (eventTreeBuilder != null) {
			Node<String, EventWrapper> dateNode = eventTreeBuilder.getEventNode(date);
			if (dateNode != null) {
				for (int i = 0; i < 24; i++) {
					String key = String.format(Locale.US, "%s%02d", date, i);
					Node<String, EventWrapper> dateHourNode = dateNode.get(key);
					if (dateHourNode != null) {
						hourlyEventsCount[i] = dateHourNode.getChildrenKeys().size();
					} else {
						hourlyEventsCount[i] = 0;
					}
				}
			}
		}
		return hourlyEventsCount;
	}

	public List<Event> getEvents(String uid, String dateHour) {
		List<Event> events = Collections.emptyList();
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		if (eventTreeBuilder != null) {
			events = eventTreeBuilder.getEvents(dateHour);
		}
		return events;
	}

	public List<Event> getDateEvents(String uid, String date) {

		// A uid with no builder gives all-zero counts, so the loop never reaches the null builder
		// below.
		int[] dateTotalEvents = countEventsAtEachHour(uid, date);
		List<Event> events = new ArrayList<Event>();
		EventTreeBuilder eventTreeBuilder = uidToEventTreeBuilder.get(uid);
		String dateHour;

		for (int hourindex = 0; hourindex < dateTotalEvents.length; hourindex++) {
			if (dateTotalEvents[hourindex] != 0) {
				// Builds the same two-digit hour key as countEventsAtEachHour.
				if (hourindex < 10) {
					dateHour = date + "0" + String.valueOf(hourindex);
				} else {
					dateHour = date + String.valueOf(hourindex);
				}
				List<Event> hourEvents = eventTreeBuilder.getEvents(dateHour);
				for (int eventNumber = 0; eventNumber < hourEvents.size(); eventNumber++) {
					events.add(hourEvents.get(eventNumber));
				}
				// Clears the list returned by getEvents, which the builder creates anew on each
				// call.
				hourEvents.clear();
			}
		}
		return events;
	}

	public boolean deleteEvent(Event event) {
		boolean isSuccess = event.delete();
		// Only events whose status is NONE after deletion leave the tree; others stay in it.
		if (isSuccess && event.getEventStatus() == Event.EventStatus.NONE) {
			uidToEventTreeBuilder.get(event.getUid()).removeEvent(event.getTime());
		}
		return isSuccess;
	}

	public void setEventListener(EventListener listener) {
		eventListenerRef = new WeakReference<EventListener>(listener);
	}

	public EventListener getEventListener() {
		return eventListenerRef != null ? eventListenerRef.get() : null;
	}
}
