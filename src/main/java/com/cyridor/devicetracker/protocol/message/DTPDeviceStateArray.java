/*
 * Carries a list of DeviceState records, encoded as a four-byte count followed by each record's
 * own encoding in list order.
 */
package com.cyridor.devicetracker.protocol.message;

import com.cyridor.devicetracker.datatypes.DeviceState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DTPDeviceStateArray extends DTPMessage {
	
	public ArrayList<DeviceState> mDeviceStates = null;

	public static DTPDeviceStateArray fromPayload(DataInputStream in) throws IOException {
		int nr = in.readInt();
		// A negative count is rejected instead of being treated as empty. A count of zero is
		// allowed and yields an empty list.
		if (nr < 0) {
			throw new IOException("invalid device state count: " + nr);
		}
		ArrayList<DeviceState> arr = new ArrayList<DeviceState>();
		
		for (int i = 0; i < nr; i++) {
			DeviceState state = new DeviceState();
			state.fromDataStream(in);
			arr.add(state);
		}
	
		return new DTPDeviceStateArray(arr);
	}
		
	public DTPDeviceStateArray() {
	}
	
	protected void getPayload(DataOutputStream out) {
		try {
			// The count written here must equal the number of records that follow, since
			// fromPayload reads exactly that many. mDeviceStates must not be null.
			out.writeInt(mDeviceStates.size());
			for (DeviceState state : mDeviceStates) {
				state.toDataStream(out);
			}
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}
	
	public DTPDeviceStateArray(ArrayList<DeviceState> deviceStates) {
		mDeviceStates = deviceStates;
	}
	public int getMessageType() {
		return DTPMessage.TYPE_DEVICESTATEARRAY;
	}
}
