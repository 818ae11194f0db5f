// Stand-in for the garbeno USB device: Robolectric's UsbDeviceConnection shadow, with bulk
// transfers handed to the GarbenoDevice that the connection was opened on; see README.md.
package com.example.usbtest.stub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowGarbenoConnection extends ShadowUsbDeviceConnection {
	@RealObject private UsbDeviceConnection realConnection;

	private GarbenoDevice device() {
		UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
		return ReflectionHelpers.getField(usbDevice, "mSerialNumberReader");
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The timeout is ignored here; Android's bulkTransfer waits up to that many milliseconds.
		return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
				? device().fromHost(buffer, length) : device().toHost(buffer, length);
	}

	/** CLEAR_FEATURE(ENDPOINT_HALT) on an endpoint is accepted; nothing else is. */
	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		return requestType == 2 && request == 1 && value == 0 ? 0 : -1;
	}
}
