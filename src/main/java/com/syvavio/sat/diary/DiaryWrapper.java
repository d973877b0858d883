package com.syvavio.sat.diary;

/**
 * Slot for a diary in the date-to-time index of DiaryTreeBuilder.
 */
public class DiaryWrapper {
	private Diary diary;

	public Diary getDiary() {
		return diary;
	}

	public void setDiary(Diary diary) {
		this.diary = diary;
	}
}
