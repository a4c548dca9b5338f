package com.obtatra.kuaiyao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obtatra.kuaiyao.data.AppConfig;
import com.obtatra.kuaiyao.data.UserInfo;
import com.obtatra.kuaiyao.tool.Encrypt;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;
import stubs.Host;

/**
 * Each test: a fresh API server stand-in on loopback, and the phone of stubs.Host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(0).asProxy();
		Host.phone();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Leaves the app as a successful login of this phone leaves it. */
	protected void signIn(String phone) throws Exception {
		server.handle(map("code", "211", "phone", phone));
		String code = row("users", "phone", phone).getString("vercode");
		JSONObject reply = server.handle(map("code", "210", "phone", phone, "password", Encrypt.getMD5(code)));
		AppConfig config = SysApp.getMe().getConfig();
		config.saveData("Account", phone);
		config.saveData("PassWord", code);
		for (String key : new String[] { "user_id", "area_id", "area_type", "area_name", "area_num" }) {
			config.saveData(key, reply.optString(key, "0"));
		}
		UserInfo user = SysApp.getMe().getUserInfo();
		user.user_id = reply.getInt("user_id");
		user.area_id = reply.optInt("area_id");
		user.area_type = reply.optInt("area_type");
		user.area_name = reply.optString("area_name");
		user.area_num = reply.optString("area_num");
	}

	/** The text of a view, found by id under a view or in an activity. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Submits an add screen: no request while the last field is empty, then filled it closes. */
	protected static void submit(Activity add, int lastField, String lastValue) throws Exception {
		add.findViewById(R.id.Submitbutton).performClick();
		assertTrue(add.findViewById(R.id.Submitbutton).isEnabled());
		type(add, lastField, lastValue);
		add.findViewById(R.id.Submitbutton).performClick();
		Host.waitFor(add::isFinishing);
	}

	/** Hands a finished screen's result back to the screen that started it, as Android does. */
	protected static void returnTo(Activity caller, Activity finished) {
		Intent started = shadowOf(caller).peekNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The server's row whose key holds this value, or null. */
	protected JSONObject row(String table, String key, Object value) {
		JSONArray rows = server.data.optJSONArray(table);
		for (int i = 0; i < rows.length(); i++) {
			if (String.valueOf(value).equals(rows.optJSONObject(i).optString(key))) return rows.optJSONObject(i);
		}
		return null;
	}

	protected int count(String table) {
		return server.data.optJSONArray(table).length();
	}

	protected static Map<String, String> map(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
		return map;
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
