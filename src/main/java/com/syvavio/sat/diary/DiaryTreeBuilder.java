/*
 * Indexes diaries by date and time for one uid, keeping a live map that readers use and a buffer
 * that a reload fills. Between startBuffer and commitBuffer every putDiary goes into the buffer.
 * commitBuffer swaps the buffer in as the live map in one assignment and drops the old live map.
 * Outside a buffer, putDiary writes straight into the live map. Diary objects are kept in
 * timeToDiary across swaps, so a time seen in an earlier load gets its earlier Diary back.
 */
package com.syvavio.sat.diary;

import com.syvavio.source.Source;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DiaryTreeBuilder {
	private String uid;
	private boolean buffered;
	/**
	 * Date, the first eight characters of a time, to time to wrapper.
	 */
	private Map<String, Map<String, DiaryWrapper>> dateToTimeToDiaryWrapper;
	private Map<String, Map<String, DiaryWrapper>> dateToTimeToDiaryWrapperBuffer;
	private Map<String, Diary> timeToDiary;
	
	public DiaryTreeBuilder(String uid) {
		this.uid = uid;
		this.dateToTimeToDiaryWrapper = new TreeMap<String, Map<String, DiaryWrapper>>();
		this.dateToTimeToDiaryWrapperBuffer = new TreeMap<String, Map<String, DiaryWrapper>>();
		this.timeToDiary = new TreeMap<String, Diary>();
		this.buffered = false;
	}
	
	/**
	 * Calling it again while buffering keeps the partly filled buffer instead of clearing it.
	 */
	public void startBuffer() {
		if (!buffered) {
			dateToTimeToDiaryWrapperBuffer = new HashMap<String, Map<String, DiaryWrapper>>();
			buffered = true;
		}
	}
	
	/**
	 * Does nothing if no buffer is open, so a repeated commit leaves the live map as it is.
	 */
	public void commitBuffer() {
		if (buffered) {
			buffered = false;
			dateToTimeToDiaryWrapper = dateToTimeToDiaryWrapperBuffer;
		}
	}
	
	public Diary putDiary(String time, Source source) {
		Diary diary = putDiary(time);
		diary.addSource(source);
		return diary;
	}
	
	public Diary putDiary(String time) {
		DiaryWrapper diaryWrapper = putDiaryWrapper(time);
		
		Diary diary = diaryWrapper.getDiary();
		if (diary == null) {
			// Reuses a Diary created for this time in an earlier load, so sources added now join
			// the ones it already holds.
			diary = timeToDiary.get(time);
			if (diary == null) {
				diary = new Diary(uid, time);
				timeToDiary.put(time, diary);
			}
			diaryWrapper.setDiary(diary);
		}
		return diary;
	}
	
	private DiaryWrapper putDiaryWrapper(String time) {
		// Example: time 1234567890 is filed under date 12345678; time must have at least eight
		// characters.
		String date = time.substring(0, 8);
		
		Map<String, DiaryWrapper> timeToDiaryWrapper;
		{
			Map<String, Map<String, DiaryWrapper>> db;
			if (buffered) {
				db = dateToTimeToDiaryWrapperBuffer;
			} else {
				db = dateToTimeToDiaryWrapper;
			}
			
			timeToDiaryWrapper = db.get(date);
			if (timeToDiaryWrapper == null) {
				timeToDiaryWrapper = new TreeMap<String, DiaryWrapper>();
				db.put(date, timeToDiaryWrapper);
			}
		}
		
		DiaryWrapper diaryWrapper = timeToDiaryWrapper.get(time);
		if (diaryWrapper == null) {
			diaryWrapper = new DiaryWrapper();
			timeToDiaryWrapper.put(time, diaryWrapper);
		}
		
		return diaryWrapper;
	}
	
	public Collection<String> getDates() {
		return dateToTimeToDiaryWrapper.keySet();
	}
	
	public Collection<Diary> getDiaries(String date) {
		Collection<Diary> diaries = new ArrayList<Diary>();
		// Wrappers that hold no Diary are skipped.
		Map<String, DiaryWrapper> timeToDiaryWrapper = dateToTimeToDiaryWrapper.get(date);
		if (timeToDiaryWrapper != null) {
			for(DiaryWrapper diaryWrapper : timeToDiaryWrapper.values()) {
				Diary diary = diaryWrapper.getDiary();
				if (diary != null) {
					diaries.add(diary);
				}
			}
		}
		return diaries;
	}
	
}
