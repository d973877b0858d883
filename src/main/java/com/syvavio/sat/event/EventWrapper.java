package com.syvavio.sat.event;

/**
 * Slot for an event in the date/hour/time tree of EventTreeBuilder.
 */
public class EventWrapper {
	private Event event;

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
}
