// Stand-in for the garbeno USB device: not the real hardware. It answers the device side of
// garbeno_2's packet protocol so that the app can run in Robolectric; see README.md.
package com.example.usbtest.stub;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** The device is its own serial reader, so a UsbDevice leads back to it. */
public class GarbenoDevice extends IUsbSerialReader.Stub {
	public final UsbDevice usbDevice;
	/** Free receive room reported in each status; a packet bigger than it is refused. */
	public volatile int room = 4096;
	/** How many of the next replies go out with a broken checksum. */
	public volatile int badReplies;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final ByteArrayOutputStream toSend = new ByteArrayOutputStream();
	private byte[] reply;

	public GarbenoDevice(int interfaceClass) {
		UsbInterface intf = new UsbInterface(0, 0, "garbeno", interfaceClass, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "garbeno", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
				"garbeno", "garbeno", "1.0", new UsbConfiguration[] {config}, "0001",
				false, false, false, false, false).build(this);
	}

	public GarbenoDevice() {
		this(UsbConstants.USB_CLASS_VENDOR_SPEC);
	}

	@Override
	public String getSerial(String packageName) {
		// packageName is ignored and the serial is always given; Android's own serial reader
		// throws SecurityException for a package without permission.
		return "0001";
	}

	/** Queues bytes for the host to read. */
	public synchronized void send(byte[] data) {
		toSend.write(data, 0, data.length);
	}

	/** All bytes the host has written. */
	public synchronized byte[] received() {
		return received.toByteArray();
	}

	/** A packet from the host on the OUT endpoint; returns the bytes taken or -1. */
	public synchronized int fromHost(byte[] pkg, int len) {
		int n = le16(pkg, 2);
		if (len < 4 || n + 4 != len || checksum(pkg) != ((pkg[0] & 0xf0) | (pkg[1] >> 4 & 0xf)))
			return -1;
		int seq = pkg[0] & 0xf, id = pkg[1] & 0xf;
		if (id == 0) {
			if (n > room)
				return -1;
			received.write(pkg, 4, n);
		}
		if (id == 1 && toSend.size() > 0) {
			byte[] out = toSend.toByteArray();
			int k = Math.min(le16(pkg, 4), out.length);
			reply = new byte[k + 4];
			System.arraycopy(out, 0, reply, 4, k);
			toSend.reset();
			toSend.write(out, k, out.length - k);
		} else {
			reply = new byte[20];
			for (int i = 0; i < 4; i++)
				reply[16 + i] = (byte) (room >> 8 * i);
			id = 2;
		}
		reply[0] = (byte) seq;
		reply[1] = (byte) id;
		reply[2] = (byte) (reply.length - 4);
		reply[3] = (byte) ((reply.length - 4) >> 8);
		int sum = checksum(reply);
		if (badReplies > 0) {
			badReplies--;
			sum ^= 1;
		}
		reply[0] |= sum & 0xf0;
		reply[1] |= sum << 4;
		return len;
	}

	/** The IN endpoint: the pending reply, or -1 (a timeout) when there is none. */
	public synchronized int toHost(byte[] buffer, int len) {
		if (reply == null || reply.length > len)
			return -1;
		System.arraycopy(reply, 0, buffer, 0, reply.length);
		int n = reply.length;
		reply = null;
		return n;
	}

	/** Checksum as garbeno_2 makes it: xor of bytes 2.. and both low nibbles of bytes 0 and 1. */
	private static int checksum(byte[] pkg) {
		int val = (pkg[0] ^ pkg[1]) & 0xf, len = le16(pkg, 2) + 4;
		for (int i = 2; i < len; i++)
			val ^= pkg[i];
		return val & 0xff;
	}

	/** The little-endian 16-bit value at pkg[i]. */
	private static int le16(byte[] pkg, int i) {
		return (pkg[i] & 0xff) | (pkg[i + 1] & 0xff) << 8;
	}
}
