/*
 * Sends PTZ, firmware and event-list commands through a device's DeviceClient and checks either
 * the camera's JSON reply or the error reported when the device cannot take commands. invoke turns
 * the callback-style API into a blocking call backed by a CompletableFuture, so a test can read
 * each reply before sending the next command. Each test logs in first and destroys the service
 * afterwards.
 */
package com.syvavio.sat.dm;

import static org.junit.Assert.assertEquals;

import com.almevio.DemoLogin;
import com.syvavio.sat.SatManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Commands to a camera's control socket through its DeviceClient. */
@RunWith(RobolectricTestRunner.class)
public class DeviceClientTest {
	private SatManager satManager;

	@Before
	public void setUp() {
		satManager = DemoLogin.satLogin();
	}

	@After
	public void tearDown() {
		satManager.destroySatService();
	}

	@Test
	public void ptzAndFirmwareCommandsReachTheCamera() throws Exception {
		DeviceClient client = satManager.getSatDevice("SVIPC-000001").getDeviceClient();

		// Going home first gives the move a known start, so a single up-left step reads as pan
		// -100 and tilt 100.
		invoke(client, new PtzCommands(PtzCommands.Action.GO_HOME, "1"));
		JSONObject moved = new JSONObject(invoke(client, new PtzCommands(PtzCommands.Action.GO_UPLEFT, "1")));
		assertEquals(-100, moved.getInt("pan"));
		assertEquals(100, moved.getInt("tilt"));
		try {
			JSONObject update = new JSONObject(invoke(client,
					new UpdateFirmwareCommand("1.1.0", "http://127.0.0.1:18000/firmware/SV-C100-1.1.0.bin")));
			assertEquals("accepted", update.getString("update"));
			assertEquals("1.1.0", update.getString("version"));
		} finally { // the camera reports it to the server, whose update proposals other tests read
			// Sends the earlier version back so that the accepted update does not last beyond this
			// test.
			invoke(client, new UpdateFirmwareCommand("1.0.0", "http://127.0.0.1:18000/firmware/SV-C100-1.0.0.bin"));
		}
	}

	@Test
	public void offlineOrUnconnectedDevicesAreNotReady() throws Exception {
		// Both not-ready cases report code 0 with the same message, so one expected string covers
		// them.
		String notReady = "error 0 Not ready to send device module command";
		// -1: the device is offline
		assertEquals(notReady, invoke(satManager.getSatDevice("SVIPC-000004").getDeviceClient(),
				new PtzCommands(PtzCommands.Action.GO_HOME, "1")));
		// -2: online, but its module service is not connected
		satManager.stopP2pService();
		assertEquals(notReady, invoke(satManager.getSatDevice("SVIPC-000001").getDeviceClient(),
				new GetEventListCommand(null, 10)));
	}

	/** Invokes the command as the app does and returns the reply (or "error <code> <message>"). */
	private static String invoke(DeviceClient client, DeviceCommand command) throws Exception {
		// The future is completed from whichever callback fires first. get waits at most 30
		// seconds and then throws TimeoutException, which fails the test instead of hanging it.
		CompletableFuture<String> reply = new CompletableFuture<String>();
		command.setCommandCallback(new DeviceClient.CommandCallback() {
			@Override
			public void onExecuteFinished(String tag, Object response) {
				// trim drops surrounding whitespace, such as a trailing newline, so the reply
				// parses as JSON and compares exactly.
				reply.complete(((String) response).trim());
			}

			@Override
			public void onErrorOccurred(String tag, String message, int code) {
				reply.complete("error " + code + " " + message);
			}
		});
		// The callback is attached before invoke, so a reply that arrives at once is not lost.
		client.invoke(command);
		return reply.get(30, TimeUnit.SECONDS);
	}
}
