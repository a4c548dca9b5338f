package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtatra.kuaiyao.bluetooth.BLEHandleService;
import com.obtatra.kuaiyao.bluetooth.BluetoothLeService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the phone that runs the app, on Robolectric: Bluetooth switched on, the
 * permissions the app asks for granted, its services reachable by bindService, the main thread
 * run until a condition holds, and a screen printed as its visible text.
 */
public class Host {
	public static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		serve(BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
		serve(BLEHandleService.class, Robolectric.setupService(BLEHandleService.class).onBind(null));
	}

	private static void serve(Class<? extends Service> service, IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
	}

	/** Opens a screen as Android does: one that finishes in onCreate goes no further. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
		if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
		run();
		return controller.get();
	}

	/** Opens the screen that the given one started last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	public static void run() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread, 50 ms of its clock a step, until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
	}

	/** The visible text of a view tree, one line a view; an empty field shows its hint in []. */
	public static String screen(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(((TextView) view).getText()).append('\n');
		else if (view instanceof TextView && ((TextView) view).getHint() != null) sb.append('[').append(((TextView) view).getHint()).append("]\n");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(screen(((ViewGroup) view).getChildAt(i)));
		}
		return sb.toString();
	}

	public static String screen(Activity activity) {
		return screen(activity.getWindow().getDecorView());
	}
}
