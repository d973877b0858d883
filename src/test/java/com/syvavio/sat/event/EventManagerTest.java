/*
 * Exercises EventManager as it loads a device's events from local files, the camera's control
 * socket, a Drive folder and, in one test, iSAT. It also downloads single events and reports
 * status and progress through callbacks. Loads are asynchronous: each test calls loadEvents, waits
 * until the listener has put the expected number of finish or failure entries in the shared heard
 * list, then reads events back by day or by hour. Helpers ask the camera socket directly for its
 * event times, so expectations follow whatever the camera holds at that moment. setUp points the
 * Drive client at a temporary folder, and tearDown clears that property and destroys the service.
 */
package com.syvavio.sat.event;

import static com.almevio.DemoLogin.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almevio.DemoLogin;
import com.syvavio.google.GoogleDriveClient;
import com.syvavio.net.SocketClient;
import com.syvavio.sat.SatManager;
import com.syvavio.sat.SatWebClient;
import com.syvavio.sat.event.Event.EventStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** Events of a device from its local files, the device and the Drive, or from iSAT; their downloads. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {
	/**
	 * SimpleDateFormat is not thread-safe; this shared instance is only used from the test thread,
	 * in loadNewestMonth.
	 */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	@Rule
	public TemporaryFolder drive = new TemporaryFolder();

	private final EventManager events = EventManager.getInstance();
	/** What the listener heard: "uid" for a finished load, "uid source code" for a failure. */
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	/**
	 * Holds the month list passed with each finished load, in the order the loads finish.
	 */
	private final List<List<String>> months = new CopyOnWriteArrayList<List<String>>();
	private final EventManager.EventListener listener = new EventManager.EventListener() {
		@Override
		public void eventLoadFinish(String uid, List<String> loaded) {
			months.add(loaded);
			heard.add(uid);
		}

		@Override
		public void eventLoadFail(String uid, EventManager.EventSourceType source, int code) {
			heard.add(uid + " " + source + " " + code);
		}
	};
	/**
	 * Collects new status names in the order the callback reports them, while progress collects
	 * each downloading value.
	 */
	private final List<String> statuses = new CopyOnWriteArrayList<String>();
	private final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
	private final Event.Callback callback = new Event.Callback() {
		@Override
		public void downloadStatusUpdate(EventStatus oldStatus, EventStatus newStatus) {
			statuses.add(newStatus.name());
		}

		@Override
		public void downloading(int value) {
			progress.add(value);
		}
	};

	@Before
	public void setUp() {
		DemoLogin.satLogin();
		events.setEventListener(listener);
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, drive.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY);
		SatManager.getInstance().destroySatService();
	}

	@Test
	public void loadsLocalDeviceAndDriveEventsOfAMonthAndDeletesOne() throws Exception {
		// The camera's newest event decides which month is loaded. substring(0, 6) below takes its
		// yyyyMM prefix, so Drive files can be placed in that month.
		List<String> device = deviceEventTimes(18103);
		String month = device.get(0).substring(0, 6);
		// This local folder is keyed by an id other than the uid and nests year, month, day and
		// hour folders.
		File local = write(new File(events.getEventDir(), "001E8C000001/2015/03/12/14"), "20150312140501.avi");
		write(new File(drive.getRoot(), "SVIPC-000001"), month + "01000001.avi");
		// This Drive file lies in an older month, so it must not show up when only the newest
		// month is loaded.
		write(new File(drive.getRoot(), "SVIPC-000001"), "20150101000000.avi");

		// local 1, device 2 pages (the second empty), Drive 1
		loadNewestMonth("SVIPC-000001", device, 4);

		// Camera times are filtered to the loaded month, but the local file is expected whatever
		// its month.
		Set<String> expected = new TreeSet<String>(Arrays.asList("20150312140501", month + "01000001"));
		for (String time : device)
			if (time.startsWith(month))
				expected.add(time);
		assertEquals(expected, times("SVIPC-000001"));
		Event event = events.getEvents("SVIPC-000001", "2015031214").get(0);
		// A local event plays straight from its file, so its mrl is a file URL of the path just
		// written.
		assertEquals("file://" + local.getPath(), event.getMrl());

		// Deleting a local event removes its file and also drops it from the day listings.
		assertTrue(events.deleteEvent(event));
		assertFalse(local.exists());
		expected.remove("20150312140501");
		assertEquals(expected, times("SVIPC-000001"));
	}

	@Test
	public void downloadsFromTheDeviceAndTheDrive() throws Exception {
		List<String> device = deviceEventTimes(18123);
		byte[] clip = "drive clip".getBytes("UTF-8");
		// Naming the clip in the camera's newest month makes the month load pick it up.
		Files.write(new File(drive.newFolder("SVIPC-000003"), device.get(0).substring(0, 6) + "01000002.avi").toPath(), clip);
		loadNewestMonth("SVIPC-000003", device, 4);

		// a cancel before the first chunk keeps nothing, and the event stays downloadable
		Event fromDevice = event("SVIPC-000003", device.get(0));
		fromDevice.setCallback(callback);
		fromDevice.downloadCancel();
		fromDevice.download();
		// Cancelling and then downloading yields exactly two statuses, waiting and then existing
		// again. The null mrl shows that nothing was kept.
		waitFor(() -> statuses.size() == 2, 20000);
		assertEquals(Arrays.asList("WAITING_FOR_DOWNLOAD", "EVENT_EXIST"), statuses);
		assertEquals(null, fromDevice.getMrl());

		statuses.clear();
		fromDevice.download();
		waitFor(() -> fromDevice.getEventStatus() == EventStatus.DOWNLOAD_COMPLETE, 20000);
		assertEquals(Arrays.asList("WAITING_FOR_DOWNLOAD", "DOWNLOADING", "DOWNLOAD_COMPLETE"), statuses);
		// The last downloading value reported for a complete camera download must be 360.
		assertEquals(360, (int) progress.get(progress.size() - 1));
		assertTrue(avi(fromDevice.getMrl()));

		Event fromDrive = event("SVIPC-000003", device.get(0).substring(0, 6) + "01000002");
		fromDrive.setCallback(callback);
		progress.clear();
		fromDrive.download();
		waitFor(() -> fromDrive.getEventStatus() == EventStatus.DOWNLOAD_COMPLETE, 20000);
		// A Drive download reports a single progress value of -1 instead of a running count.
		assertEquals(Arrays.asList(-1), progress);
		assertArrayEquals(clip, Files.readAllBytes(new File(fromDrive.getMrl().substring(7)).toPath()));
	}

	@Test
	public void loadsAndDownloadsISatEvents() throws Exception {
		// Switches loading to iSAT. The finally block resets the private static flag through
		// reflection, so the switch does not carry into other tests.
		SatManager.useISat(false, false);
		try {
			events.loadEvents("SVIPC-000002", Calendar.getInstance());
			// The test waits for two listener entries before it reads any times back.
			waitFor(() -> heard.size() == 2, 20000);
			assertEquals(new TreeSet<String>(Arrays.asList("20240115083000", "20240115143000")), times("SVIPC-000002"));

			Event event = event("SVIPC-000002", "20240115083000");
			event.download();
			waitFor(() -> event.getEventStatus() == EventStatus.DOWNLOAD_COMPLETE, 20000);
			assertTrue(avi(event.getMrl()));
		} finally {
			Field useISat = SatManager.class.getDeclaredField("useISat");
			useISat.setAccessible(true);
			useISat.set(null, false);
		}
	}

	@Test
	public void failuresNameTheirSource() throws Exception {
		// Overrides setUp's folder with one that does not exist, so the Drive source fails as well
		// as the device.
		System.setProperty(GoogleDriveClient.DRIVE_DIR_PROPERTY, new File(drive.getRoot(), "missing").getPath());

		events.loadEvents("SVIPC-000004", Calendar.getInstance());

		waitFor(() -> heard.size() == 3, 20000);
		// The entries are compared as sets because three sources report on their own, in no fixed
		// order. Each failure names its source and code.
		assertEquals(new TreeSet<String>(Arrays.asList("SVIPC-000004", "SVIPC-000004 DEVICE 8392705",
				"SVIPC-000004 GOOGLE 404")), new TreeSet<String>(heard));
	}

	@Test
	public void datesAndHoursAreExact() throws Exception {
		File dir = new File(events.getEventDir(), "SVTREE-0001");
		// Two events share the 10 o'clock hour and one falls at midnight of the next day, which
		// tests both hour buckets and day boundaries.
		for (String time : new String[] {"20150612070000", "20150612101500", "20150612104500", "20150613000000"})
			write(dir, time + ".avi");

		events.loadEvents("SVTREE-0001", Calendar.getInstance());
		waitFor(() -> heard.size() == 2, 20000); // local files and an empty Drive

		List<String> dates = new ArrayList<String>();
		for (Date date : events.getDatesContainEvent("SVTREE-0001"))
			dates.add(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
		assertEquals(Arrays.asList("20150612", "20150613"), dates);
		// countEventsAtEachHour returns 24 slots indexed by hour; for this day, slot 7 holds 1 and
		// slot 10 holds 2.
		int[] hours = new int[24];
		hours[7] = 1;
		hours[10] = 2;
		assertArrayEquals(hours, events.countEventsAtEachHour("SVTREE-0001", "20150612"));
		// A day without events yields 24 zeros, not null.
		assertArrayEquals(new int[24], events.countEventsAtEachHour("SVTREE-0001", "20150611"));
		assertEquals(2, events.getEvents("SVTREE-0001", "2015061210").size());
		// The hours just before and after the events' hours come back empty, so getEvents matches
		// the exact ten-digit hour key.
		assertTrue(events.getEvents("SVTREE-0001", "2015061206").isEmpty());
		assertTrue(events.getEvents("SVTREE-0001", "2015061223").isEmpty());
		assertTrue(months.contains(Arrays.asList("201506"))); // the local files' one month
	}

	@Test
	public void aStreamingEventOfAnUnknownDeviceIsTaken() throws Exception {
		// The uid belongs to no known device, so only the purpose and url given to setData decide
		// the type.
		Event event = new Event("SVIPC-999999", "20240115083000");
		event.setData(new JSONObject().put("url", "/event1.sdp").put("purpose", "RVEV"));
		assertEquals(Event.EventType.STREAMING, event.getEventType());
	}

	@Test
	public void noBlockListIsSentWithoutALogin() {
		// Destroying the service first leaves no login, so the update returns false.
		SatManager.getInstance().destroySatService();
		assertFalse(SatWebClient.getInstance().updateEventNotificationBlockUids("SVIPC-000001", Arrays.asList("SVIPC-000002")));
	}

	/** Loads the month of the device's newest event up to just after it; waits for that many finished loads. */
	private void loadNewestMonth(String uid, List<String> device, int loads) throws Exception {
		// The load is anchored one second after the newest camera event, so that event lies before
		// the given time and is included.
		Calendar at = Calendar.getInstance();
		at.setTime(TIME.parse(device.get(0)));
		at.add(Calendar.SECOND, 1);
		events.loadEvents(uid, at);
		waitFor(() -> heard.size() == loads, 30000);
	}

	/** The event times of the device, newest first, as its control socket lists them. */
	private static List<String> deviceEventTimes(int port) throws Exception {
		SocketClient socket = new SocketClient("127.0.0.1", port);
		// Asks the camera's socket for its recording list. The reply parses as a JSON array whose
		// objects carry a date field, newest first.
		JSONArray list = new JSONArray(socket.sendRequest("recording,00000000000000,99999999999999,100\n"));
		socket.close();
		List<String> times = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++)
			times.add(list.getJSONObject(i).getString("date"));
		return times;
	}

	/** Every event time of the uid, read day by day as a caller does. */
	private Set<String> times(String uid) {
		// A TreeSet sorts the times and drops duplicates, so the comparison ignores order and any
		// time seen twice.
		Set<String> times = new TreeSet<String>();
		for (Date date : events.getDatesContainEvent(uid))
			for (Event event : events.getDateEvents(uid, new SimpleDateFormat("yyyyMMdd", Locale.US).format(date)))
				times.add(event.getTime());
		return times;
	}

	private Event event(String uid, String time) {
		// Events are looked up by the ten-digit hour prefix of the time and then matched on the
		// full time.
		for (Event event : events.getEvents(uid, time.substring(0, 10)))
			if (event.getTime().equals(time))
				return event;
		throw new AssertionError("no event " + time);
	}

	private static File write(File dir, String name) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		// Each file holds a single byte; the tests read event times from file names.
		Files.write(file.toPath(), new byte[] {1});
		return file;
	}

	private static boolean avi(String mrl) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(mrl.substring("file://".length())).toPath());
		// An AVI file starts with the four ASCII bytes RIFF, and ISO-8859-1 maps each byte to
		// exactly one char.
		return new String(bytes, 0, 4, "ISO-8859-1").equals("RIFF");
	}
}
