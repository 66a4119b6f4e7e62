/*
 * Carries a single int error code, written as four bytes and read back unchanged. The field has no
 * getter, so only classes in this package can read it.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPError extends DTPMessage {

	int mErrorCode = 0;
	
	public static DTPError fromPayload(DataInputStream in) throws IOException {
		int code = in.readInt();
		return new DTPError(code);
	}

	
	public DTPError(int errorCode) {
		mErrorCode = errorCode;
	}
	
	protected void getPayload(DataOutputStream out) {
		try {
			out.writeInt(mErrorCode);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	public int getMessageType() {
		return DTPMessage.TYPE_ERROR;
	}
}
