/*
 * Wraps one DeviceState. The payload is whatever DeviceState.toDataStream writes, and decoding
 * fills a fresh DeviceState through fromDataStream, so the format relies on those two methods
 * staying symmetric.
 */
package com.cyridor.devicetracker.protocol.message;

import com.cyridor.devicetracker.datatypes.DeviceState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPDeviceState extends DTPMessage {

	public DeviceState mDeviceState = null;

	public static DTPDeviceState fromPayload(DataInputStream in)
			throws IOException {

		DeviceState state = new DeviceState();
		state.fromDataStream(in);
		return new DTPDeviceState(state);
	}

	public DTPDeviceState() {
	}

	/**
	 * Requires mDeviceState to be set; the no-argument constructor leaves it null.
	 */
	protected void getPayload(DataOutputStream out) {
		mDeviceState.toDataStream(out);
	}

	public DTPDeviceState(DeviceState deviceState) {
		mDeviceState = deviceState;
	}

	public int getMessageType() {
		return DTPMessage.TYPE_DEVICESTATE;
	}
}
