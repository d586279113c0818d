package com.example.srun3k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AuthGateway;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AuthGateway gateway;
	private String address;
	private MainActivity activity;

	@Before
	public void startGateway() throws Exception {
		gateway = new AuthGateway(0, "alice", "a&b+c #d");
		address = "127.0.0.1:" + gateway.port();
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
	private void start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
	}

	private void saveConfig(String config) throws Exception {
		try (FileOutputStream out = app.openFileOutput("config.txt", Context.MODE_PRIVATE)) {
			out.write(config.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String savedConfig() throws Exception {
		return new String(Files.readAllBytes(app.getFileStreamPath("config.txt").toPath()), StandardCharsets.UTF_8);
	}

	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private CheckBox box(int id) {
		return activity.findViewById(id);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int background() {
		return ((ColorDrawable) activity.findViewById(R.id.relLayout).getBackground()).getColor();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private void assertNotification(String title, int icon) {
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		assertEquals(title, shadowOf(n).getContentTitle());
		assertEquals(icon, n.icon);
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
	}

	private void assertDisconnected() {
		assertEquals("登---录", text(R.id.but1));
		assertEquals(app.getResources().getColor(R.color.background1), background());
		assertNotification("网络已断开", R.drawable.home);
	}

	private void logIn(String password, boolean remember) {
		type(R.id.et1, address);
		type(R.id.et2, "alice");
		type(R.id.et3, password);
		box(R.id.cb1).setChecked(remember);
		click(R.id.but1);
	}

	@Test
	public void startShowsFormFromDefaults() {
		start();
		assertEquals("203.0.113.2", text(R.id.et1));
		assertEquals("", text(R.id.et2));
		assertFalse(box(R.id.cb2).isChecked());
		assertEquals(View.GONE, activity.findViewById(R.id.tv).getVisibility());
		assertDisconnected();
	}

	@Test
	public void startFillsFormFromSavedConfig() throws Exception {
		saveConfig("127.0.0.1:8080/n1/nbob/n2/npw/n3/ntrue/n4/nfalse/n5/ntrue/n6/n");
		start();
		assertEquals("127.0.0.1:8080", text(R.id.et1));
		assertEquals("bob", text(R.id.et2));
		assertEquals("pw", text(R.id.et3));
		assertTrue(box(R.id.cb1).isChecked());
		assertFalse(box(R.id.cb2).isChecked());
		assertTrue(box(R.id.cb3).isChecked());
	}

	@Test
	public void selfServiceOpensBrowser() {
		start();
		type(R.id.et1, "127.0.0.1");
		type(R.id.et2, "alice");
		type(R.id.et3, "a&b+c #d");
		click(R.id.but3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:8800/services1.php?checkid=9538&user_login_name=alice&user_password=a%26b%2Bc%20%23d",
				intent.getDataString());
	}

	@Test
	public void exitDialogCancelsOrCloses() {
		start();
		click(R.id.but2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出客户端并断开连接?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		click(R.id.but2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void backKeyTwiceCloses() {
		start();
		pressBack();
		assertEquals("再按一次退出客户端并断开网络连接", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginConnectsAndSavesConfig() throws Exception {
		start();
		box(R.id.cb3).setChecked(true);
		logIn("a&b+c #d", true);
		assertEquals(Map.of("127.0.0.1", "alice"), gateway.online);
		assertEquals("断- -开", text(R.id.but1));
		assertEquals(app.getResources().getColor(R.color.background2), background());
		assertNotification("网络已连接", R.drawable.ongoing);
		assertEquals(address + "/n1/nalice/n2/na&b+c #d/n3/ntrue/n4/nfalse/n5/ntrue/n6/n", savedConfig());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void refusedLoginStaysDisconnected() {
		start();
		logIn("wrong", true);
		assertTrue(gateway.online.isEmpty());
		assertDisconnected();
	}

	@Test
	public void logoutDisconnectsAfterLoginWithoutRemembering() throws Exception {
		start();
		logIn("a&b+c #d", false);
		assertEquals(address + "/n1/nalice/n2/n/n3/nfalse/n4/nfalse/n5/nfalse/n6/n", savedConfig());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		click(R.id.but1);
		assertTrue(gateway.online.isEmpty());
		assertDisconnected();
	}

	@Test
	public void savedAutoLoginLogsInAtStart() throws Exception {
		saveConfig(address + "/n1/nalice/n2/na&b+c #d/n3/ntrue/n4/ntrue/n5/nfalse/n6/n");
		start();
		assertEquals("登---录", text(R.id.but1));
		for (int i = 0; i < 100 && !"断- -开".equals(text(R.id.but1)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Map.of("127.0.0.1", "alice"), gateway.online);
		assertEquals("断- -开", text(R.id.but1));
	}

	@Test
	public void exitWhileConnectedLogsOut() {
		start();
		logIn("a&b+c #d", true);
		pressBack();
		pressBack();
		assertTrue(gateway.online.isEmpty());
		assertTrue(notifications().isEmpty());
	}
}
