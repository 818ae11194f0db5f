/*
 * Checks MainActivity end to end under Robolectric against a GarbenoDevice. Each test either plugs
 * the device into the shadow UsbManager or leaves it out, builds the activity, then clicks buttons
 * or sends USB broadcasts and reads the activity's log from EditText1. JUnit makes a fresh
 * instance per test, so each test gets its own device and controller. start must run before
 * anything that uses controller.
 */
package com.example.usbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import com.example.usbtest.stub.GarbenoDevice;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final GarbenoDevice device = new GarbenoDevice();
	private ActivityController<MainActivity> controller;

	/**
	 * null leaves the device unplugged. true or false registers it with that USB permission before
	 * the activity is built, so it is present when the activity starts.
	 */
	private MainActivity start(Boolean permitted) {
		if (permitted != null)
			plugIn(permitted);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the work that setup posted to the main looper before the activity is handed back.
		idle();
		return controller.get();
	}

	private void plugIn(boolean permitted) {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device.usbDevice, permitted);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background task run until done holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s in all.
		// The last idle and the assert fail the test if done is still false.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	private void broadcast(String action) {
		// The device rides in EXTRA_DEVICE, and idling afterwards lets the registered receivers
		// handle the intent before the caller checks the log.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device.usbDevice));
		idle();
	}

	private String log(MainActivity activity) {
		return ((EditText) activity.findViewById(R.id.EditText1)).getText().toString();
	}

	@Test
	public void startConnectsToThePermittedDevice() {
		String log = log(start(true));
		assertTrue(log, log.contains("garbeno ver:101\n"));
		assertTrue(log, log.contains("open succeeded\nclaim interface succeeded\nepout:1 epin:129\nconnect success!\n"));
	}

	@Test
	public void startEchoesWhatTheDeviceSendsUntilStop() throws Exception {
		MainActivity activity = start(true);
		activity.findViewById(R.id.button1).performClick();
		device.send("hello".getBytes());
		waitFor(() -> device.received().length == 5);
		assertArrayEquals("hello".getBytes(), device.received());
		activity.findViewById(R.id.button2).performClick();
		// Stop has finished when looptask is cleared and the log shows onCancelled.
		waitFor(() -> activity.looptask == null && log(activity).contains("onCancelled"));
		assertTrue(log(activity).contains("exit\n"));
	}

	@Test
	public void dataWrites3000Blocks() {
		MainActivity activity = start(true);
		activity.findViewById(R.id.button4).performClick();
		idle();
		// Only one idle runs, so all 3000 blocks of 1024 bytes, 3,072,000 bytes in all, must have
		// reached the device once the main looper drains.
		assertEquals(3000 * 1024, device.received().length);
	}

	@Test
	public void clearEmptiesTheLog() {
		// No device is plugged in here, yet the version line is still logged at start.
		MainActivity activity = start(null);
		assertTrue(log(activity).contains("garbeno ver:101"));
		activity.findViewById(R.id.button3).performClick();
		assertEquals("", log(activity));
	}

	@Test
	public void plugInConnectsOnlyOncePermitted() {
		MainActivity activity = start(null);
		// The device arrives after start without permission, so the permission broadcast logs
		// connect failed:-1. Registering it again as permitted lets the same broadcast connect.
		plugIn(false);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		broadcast("com.android.example.USB_PERMISSION");
		assertTrue(log(activity).contains("connect failed:-1\n"));
		plugIn(true);
		broadcast("com.android.example.USB_PERMISSION");
		assertTrue(log(activity).contains("connect success!\n"));
	}

	@Test
	public void unplugStopsTheLoopAndDisconnects() throws Exception {
		MainActivity activity = start(true);
		activity.findViewById(R.id.button1).performClick();
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		waitFor(() -> activity.looptask == null);
		assertTrue(log(activity).contains("release intf\nDeviceCon close\ndisconnect\n"));
	}

	@Test
	public void closeStopsTheLoopAndDisconnects() throws Exception {
		MainActivity activity = start(true);
		activity.findViewById(R.id.button1).performClick();
		assertNotNull(activity.looptask);
		// Tearing down the activity's lifecycle must also end the running loop task.
		controller.pause().stop().destroy();
		waitFor(() -> activity.looptask == null);
		assertTrue(log(activity).contains("DeviceCon close\n"));
	}

	@Test
	public void optionsMenuComesFromMainMenu() {
		MainActivity activity = start(null);
		// PopupMenu only supplies an empty Menu to inflate into.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button1)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
	}
}
