package com.syvavio.sat.diary;

import com.syvavio.source.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * One diary of a device at a time key (yyyyMMddHH...), with the sources it can be played from.
 */
public class Diary {
	private String uid;
	private String time;
	private List<Source> sources = new ArrayList<Source>();

	public Diary(String uid, String time) {
		this.uid = uid;
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public String getTime() {
		return time;
	}

	public synchronized void addSource(Source source) {
		sources.add(source);
	}

	public synchronized List<Source> getSources() {
		return new ArrayList<Source>(sources);
	}
}
