/*
 * Carries a JSON object as UTF-8 text after a four-byte length prefix. Decoding reads exactly that
 * many bytes, then parses them, and turns a parse failure into an IOException.
 */
package com.cyridor.devicetracker.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class DTPJsonMsg extends DTPMessage {
	JSONObject mJSONObj;

	public DTPJsonMsg(JSONObject jsonobj) {
		mJSONObj = jsonobj;
	}

	public static DTPJsonMsg fromPayload(DataInputStream in) throws IOException {
		int nrBytes = in.readInt();
		if (nrBytes < 0) {
			throw new IOException("invalid payload length: " + nrBytes);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The buffer is capped at 8192 bytes, so a large declared length is not allocated all at
		// once; memory grows only as bytes arrive.
		byte[] chunk = new byte[Math.min(nrBytes, 8192)];
		int remaining = nrBytes;
		while (remaining > 0) {
			// read may return fewer bytes than asked for, so the loop runs until remaining reaches
			// zero. With a length of 0 the chunk is empty and the loop never runs.
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		String jsonString = new String(buf.toByteArray(), "UTF-8");
		JSONObject jo;

		try {
			jo = new JSONObject(jsonString);
		} catch (JSONException e) {
			LoggerFactory.getLogger(DTPJsonMsg.class).error(null, e);
			throw (new IOException(e.getMessage()));
		}

		return new DTPJsonMsg(jo);
	}

	public JSONObject getJSONObject() {
		return mJSONObj;
	}

	protected void getPayload(DataOutputStream out) {
		try {
			// The prefix is the UTF-8 byte count, not the character count, which is what
			// fromPayload expects to read.
			byte[] buf = mJSONObj.toString().getBytes("UTF-8");
			out.writeInt(buf.length);
			out.write(buf);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public int getMessageType() {
		return DTPMessage.TYPE_JSONMESSAGE;
	}
}
