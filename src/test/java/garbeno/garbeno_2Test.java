/*
 * Tests garbeno_2 directly against a GarbenoDevice registered in Robolectric's shadow UsbManager,
 * checking the return codes of write, read and connect. Field initializers give each test its own
 * UsbManager-backed garbeno_2 and device. connected() registers the device as permitted and must
 * come first wherever a test needs an open link.
 */
package garbeno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import com.example.usbtest.stub.GarbenoDevice;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class garbeno_2Test {
	private final UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	private final garbeno_2 usb = new garbeno_2(manager);
	private final GarbenoDevice device = new GarbenoDevice();

	private void connected() {
		shadowOf(manager).addOrUpdateUsbDevice(device.usbDevice, true);
		assertEquals(0, usb.connect(device.usbDevice));
	}

	@Test
	public void writeGoesOutInPacketsThatFitTheDevicesRoom() {
		// A room of 100 makes the device refuse any packet carrying more than 100 payload bytes,
		// so the 1200 bytes arrive only if write splits them. The seeded Random keeps the data the
		// same on each run.
		device.room = 100;
		connected();
		byte[] data = new byte[1200];
		new Random(1).nextBytes(data);
		assertEquals(1200, usb.write(data, 1200));
		assertArrayEquals(data, device.received());
	}

	@Test
	public void readGivesWhatTheDeviceHasOrNothing() {
		connected();
		byte[] buffer = new byte[508];
		// With nothing queued on the device, read returns 0 rather than an error.
		assertEquals(0, usb.read(buffer, 508));
		device.send("abc".getBytes());
		assertEquals(3, usb.read(buffer, 508));
		assertEquals('c', buffer[2]);
	}

	@Test
	public void badChecksumIsTriedAgainUpToThreeTimes() {
		shadowOf(manager).addOrUpdateUsbDevice(device.usbDevice, true);
		// With 3 corrupt replies queued connect returns -3, while 2 still end in success.
		device.badReplies = 3;
		assertEquals(-3, usb.connect(device.usbDevice));
		device.badReplies = 2;
		assertEquals(0, usb.connect(device.usbDevice));
	}

	@Test
	public void connectRefusesUnpermittedAndNonVendorDevices() {
		shadowOf(manager).addOrUpdateUsbDevice(device.usbDevice, false);
		assertEquals(-1, usb.connect(device.usbDevice));
		// A communications-class interface is refused with -4 even when permitted, and
		// requestPermission gives -1 for it.
		GarbenoDevice other = new GarbenoDevice(UsbConstants.USB_CLASS_COMM);
		shadowOf(manager).addOrUpdateUsbDevice(other.usbDevice, true);
		assertEquals(-4, usb.connect(other.usbDevice));
		assertEquals(-1, usb.requestPermission(other.usbDevice, null));
	}
}
