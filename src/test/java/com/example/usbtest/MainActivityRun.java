/*
 * Drives MainActivity by hand under Robolectric. It registers a permitted GarbenoDevice with the
 * shadow UsbManager, builds the activity and queues bytes for the host to read. It then presses
 * buttons by their text and prints the activity's log and what the device got.
 */
package com.example.usbtest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import com.example.usbtest.stub.GarbenoDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plugs the stand-in device in, runs MainActivity, queues -Dsend on the device and
 * clicks the buttons named in -Dpress. Run with: mvn -q test -Dtest=MainActivityRun
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRun {
	@Test
	public void run() throws InterruptedException {
		GarbenoDevice device = new GarbenoDevice();
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device.usbDevice, true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		device.send(System.getProperty("send", "hello").getBytes());
		// Labels are split on runs of whitespace. Each label clicks every one of the four buttons
		// whose text equals it exactly, and a label that matches none clicks nothing.
		for (String label : System.getProperty("press", "Start Stop Data").trim().split("\\s+")) {
			for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
				Button button = activity.findViewById(id);
				if (button.getText().toString().equals(label))
					button.performClick();
			}
			// last starts at -1, so this runs at least once after each press. It repeats every 200
			// ms until the device's received byte count stays the same across one sleep.
			for (int last = -1; last != device.received().length; Thread.sleep(200)) {
				last = device.received().length;
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		byte[] received = device.received();
		System.out.println(((EditText) activity.findViewById(R.id.EditText1)).getText());
		System.out.println("device received " + received.length + " bytes: "
				+ new String(received, 0, Math.min(received.length, 16)).replace('\0', '.'));
	}
}
