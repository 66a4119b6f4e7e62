/*
 * Defines the shared wire format: a two-byte type code followed by a payload specific to that
 * type. fromMsgPayload reads the code and hands the stream to the matching subclass's static
 * fromPayload, which reads exactly its own bytes. toMsgPayload writes getMessageType and then
 * calls the subclass's getPayload. Each subclass's getPayload and fromPayload must stay exact
 * mirrors of each other, since no payload length is recorded.
 */
package com.cyridor.devicetracker.protocol.message;

import com.cyridor.devicetracker.protocol.DTPPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for DTP messages.
 */
public abstract class DTPMessage {
	public static final int TYPE_INVALID = 0;
	public static final int TYPE_ERROR = 1;
	public static final int TYPE_HELLO = 2;
	public static final int TYPE_JSONMESSAGE = 3;
	public static final int TYPE_DEVICESTATE = 4;
	public static final int TYPE_DEVICESTATEARRAY = 5;
	public static final int TYPE_WAITINGMESSAGE = 6;
	public static final int TYPE_CHANGEINFO = 7;
	public static final int TYPE_ENVELOPE = 8;
	public static final int TYPE_ENVELOPERECEIVED = 9;
	/**
	 * Short.MAX_VALUE is 32767, the largest code that survives the signed short used on the wire;
	 * a code such as 40000 would come back as -25536.
	 */
	public static final int TYPE_BYE = Short.MAX_VALUE;

	public DTPPacket mPacket;

	public static DTPMessage fromMsgPayload(DataInputStream in)
			throws IOException {
		DTPMessage message = null;
		// readShort sign-extends, so the case labels are compared against values from -32768 to
		// 32767.
		int type = in.readShort();

		switch (type) {
		case TYPE_ERROR:
			message = DTPError.fromPayload(in);
			break;
		case TYPE_HELLO:
			message = DTPHello.fromPayload(in);
			break;
		case TYPE_JSONMESSAGE:
			message = DTPJsonMsg.fromPayload(in);
			break;
		case TYPE_DEVICESTATE:
			message = DTPDeviceState.fromPayload(in);
			break;
		case TYPE_DEVICESTATEARRAY:
			message = DTPDeviceStateArray.fromPayload(in);
			break;
		case TYPE_WAITINGMESSAGE:
			message = DTPWaitingMessage.fromPayload(in);
			break;
		case TYPE_CHANGEINFO:
			message = DTPChangeInfo.fromPayload(in);
			break;
		case TYPE_ENVELOPE:
			message = DTPEnvelope.fromPayload(in);
			break;
		case TYPE_ENVELOPERECEIVED:
			message = DTPEnvelopeReceived.fromPayload(in);
			break;
		case TYPE_BYE:
			message = DTPBye.fromPayload(in);
			break;
		default:
			// An unknown code throws rather than being skipped, because without a length field the
			// reader cannot find where its payload ends.
			throw new IOException("unhandled message type: " + type);
		}

		return message;
	}

	public void toMsgPayload(DataOutputStream out) {
		try {
			out.writeShort(getMessageType());
			getPayload(out);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	protected abstract void getPayload(DataOutputStream out);

	public abstract int getMessageType();

	// Rethrows a checked exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the original checked exception is thrown as
		// it is. The declared return type lets callers write throw sneakyThrow(ex) to satisfy flow
		// analysis.
		throw (T) thrown;
	}

}
