/*
 * Acknowledges an envelope by pairing a session id with an envelope id, written as two big-endian
 * ints and read back in the same order.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTPEnvelopeReceived extends DTPMessage {

	public int mSessionId = 0;
	public int mEnvelopeId = 0;

	public static DTPEnvelopeReceived fromPayload(DataInputStream in) throws IOException {
		int sid = in.readInt();
		int eid = in.readInt();
		
		return new DTPEnvelopeReceived(sid,eid);
	}
	
	/**
	 * The arguments run session first, envelope second, which is the same order as on the wire.
	 */
	public DTPEnvelopeReceived(int sessionId, int envelopeId) {
		mSessionId = sessionId;
		mEnvelopeId = envelopeId;
	}

	protected void getPayload(DataOutputStream out) {
		try {
			out.writeInt(mSessionId);
			out.writeInt(mEnvelopeId);
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	public int getMessageType() {
		return DTPMessage.TYPE_ENVELOPERECEIVED;
	}
}
