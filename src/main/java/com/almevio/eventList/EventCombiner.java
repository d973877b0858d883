package com.almevio.eventList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges the camera's and Google Drive's events: a file found in both becomes one "both" entry
 * that keeps the camera's path and date. Entries come newest first; those without a date
 * (Google-only) follow in their own order.
 */
public class EventCombiner {
	private List<EventListStructure.EventEntry> cameraList;
	private List<EventListStructure.EventEntry> googleList;

	public EventCombiner(List<EventListStructure.EventEntry> cameraList, List<EventListStructure.EventEntry> googleList) {
		this.cameraList = cameraList;
		this.googleList = googleList;
	}

	public ArrayList<EventListStructure.EventEntry> combine() {
		ArrayList<EventListStructure.EventEntry> result = new ArrayList<EventListStructure.EventEntry>(cameraList);
		for (EventListStructure.EventEntry google : googleList) {
			EventListStructure.EventEntry match = null;
			for (EventListStructure.EventEntry camera : cameraList) {
				if (camera.cameraFileName != null && camera.cameraFileName.equals(google.googleFileName)) {
					match = camera;
					break;
				}
			}
			if (match != null) {
				match.googleFileName = google.googleFileName;
				match.supportSource = EventListManager.EVENT_SOURCE_BOTH;
			} else {
				result.add(google);
			}
		}

		Collections.sort(result, new Comparator<EventListStructure.EventEntry>() {
			@Override
			public int compare(EventListStructure.EventEntry a, EventListStructure.EventEntry b) {
				String dateA = a.date == null ? "" : a.date;
				String dateB = b.date == null ? "" : b.date;
				if (dateA.equals("") || dateB.equals(""))
					return (dateA.equals("") ? 1 : 0) - (dateB.equals("") ? 1 : 0);
				return dateB.compareTo(dateA);
			}
		});
		return result;
	}
}
