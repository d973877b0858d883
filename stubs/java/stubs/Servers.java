// Starts the stand-in servers in this JVM: the SAT cloud server (127.0.0.1:18000), the internet
// check (127.0.0.1:80) and the device stand-in (stubs.DeviceServer).
package stubs;

public class Servers {
	public static void main(String[] args) {
		startAll();
		System.out.println("Stand-in servers running");
	}

	/** Idempotent: servers already running stay as they are. */
	public static synchronized void startAll() {
		SatServer.start();
		InternetCheck.start();
		DeviceServer.start();
	}
}
