/*
 * Drives LoginActivity through its widgets against the test server. It covers phone validation,
 * SMS and voice code requests with their 60-second countdown, wrong and right codes, an unknown
 * phone, an unreachable server, and the double-back exit. Host.waitFor is used because requests
 * finish on other threads before the screen updates. Codes are read back from the server's users
 * table instead of being hard-coded.
 */
package com.obtatra.kuaiyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import stubs.Host;

public class LoginActivityTest extends AppCase {

	private LoginActivity login;

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	@Test
	public void logsInWithSmsCode() throws Exception {
		login = Host.open(LoginActivity.class, null);
		// Ten digits, so the format check fails before any request is sent.
		type(R.id.PhoneeditText, "1380000000");
		click(R.id.VerCodebutton);
		assertEquals("手机号格式不正确", toast());
		type(R.id.PhoneeditText, "13800000004");
		click(R.id.VerCodebutton);
		Host.waitFor(() -> "60秒后重新获取".equals(((Button) login.findViewById(R.id.VerCodebutton)).getText().toString()));
		// While the SMS countdown runs, the voice-code button is disabled as well.
		assertFalse(login.findViewById(R.id.voice_VerCode).isEnabled());
		type(R.id.VerCodeeditText, "123");
		click(R.id.Submitbutton);
		assertEquals("验证码至少4位", toast());
		// A code that is too short is refused locally and leaves Submit clickable for another try.
		assertTrue(login.findViewById(R.id.Submitbutton).isEnabled());
		// Picks a four-digit code that differs from the one sent, so the server answers with its
		// wrong-code error.
		type(R.id.VerCodeeditText, code("13800000004").equals("9999") ? "8888" : "9999");
		click(R.id.Submitbutton);
		Host.waitFor(() -> "验证码错误".equals(toast()));
		type(R.id.VerCodeeditText, code("13800000004"));
		click(R.id.Submitbutton);
		Host.waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The login stores the server's user id and saves the SMS code itself as the password.
		assertEquals("4", SysApp.getMe().getConfig().getData("user_id"));
		assertEquals(code("13800000004"), SysApp.getMe().getConfig().getData("PassWord"));
	}

	/** The code the server last sent to this phone. */
	private String code(String phone) {
		// Null when the server has sent this phone no code.
		return row("users", "phone", phone).optString("vercode", null);
	}

	@Test
	public void asksForVoiceCode() throws Exception {
		login = Host.open(LoginActivity.class, null);
		type(R.id.PhoneeditText, "13800000002");
		click(R.id.voice_VerCode);
		Host.waitFor(() -> "60秒后重新获取".equals(((TextView) login.findViewById(R.id.voice_string)).getText().toString()));
		assertNotNull(code("13800000002"));
		assertFalse(login.findViewById(R.id.VerCodebutton).isEnabled());
	}

	@Test
	public void unknownPhoneAndNoServerShowErrors() throws Exception {
		login = Host.open(LoginActivity.class, null);
		type(R.id.PhoneeditText, "13900000000");
		click(R.id.VerCodebutton);
		// An unknown phone gets the server's user-missing toast, and the code button stays usable.
		Host.waitFor(() -> "用户不存在".equals(toast()));
		assertTrue(login.findViewById(R.id.VerCodebutton).isEnabled());
		// With the server stopped, the login request fails at the network level, so the screen
		// shows its network toast instead of a server code.
		server.stop();
		type(R.id.VerCodeeditText, "1234");
		click(R.id.Submitbutton);
		Host.waitFor(() -> "网络异常，请检查网络".equals(toast()));
		assertTrue(login.findViewById(R.id.Submitbutton).isEnabled());
	}

	@Test
	public void backTwiceClosesEveryScreen() throws Exception {
		signIn("13800000004");
		MainActivity main = Host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
		login = Host.open(LoginActivity.class, null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only warns and leaves the screen open; the second finishes every
		// registered screen, the main one included.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", toast());
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(login.isFinishing());
		assertTrue(main.isFinishing());
	}
}
