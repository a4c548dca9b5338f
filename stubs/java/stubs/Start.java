package stubs;

import android.content.Intent;

import com.obtatra.kuaiyao.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

/**
 * Starts the app on this machine: the API server stand-in on loopback, then the launcher activity
 * under Robolectric (Host stands for the phone), and prints the screen it shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ApiServer server = new ApiServer(0).asProxy();
		Host.phone();
		Activity shown = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		if (shown.isFinishing()) shown = Host.next(shown);
		System.out.println("== " + shown.getClass().getSimpleName() + " ==\n" + Host.screen(shown));
		server.stop();
	}
}
