/*
 * Wraps a DTPMessage in a signed payload made of a scheme byte, a token int, the message bytes, a
 * short digest length and the digest, carried in a TYPE_SIGNED packet. A sender builds the packet
 * with a token and salt, then must call loadMessage before toPacket so that mDigest is set. A
 * receiver parses with fromPacket and checks with verify. The digest comes from
 * Digester.getMD5Digest over the salt followed by the message payload only, not over the scheme or
 * token.
 */
package com.cyridor.devicetracker.protocol;

import com.cyridor.devicetracker.datatypes.Digester;
import com.cyridor.devicetracker.protocol.message.DTPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.slf4j.LoggerFactory;

public class DTPSignedPacket {
	public static byte SCHEME_STANDARD = 1;

	public int mToken;
	public DTPMessage mMessage;
	public byte[] mDigest;
	public byte mScheme = SCHEME_STANDARD;
	public byte[] mSalt = null;

	private DTPSignedPacket() {
	}

	public DTPSignedPacket(int token, byte[] salt) {
		mScheme = SCHEME_STANDARD;
		mToken = token;
		mSalt = salt;
	}

	
	public static DTPSignedPacket fromPacket(DTPPacket packet) throws IOException {

		ByteArrayInputStream bais = new ByteArrayInputStream(packet.mPayload);
		DataInputStream dis = new DataInputStream(bais);

		DTPSignedPacket pse = new DTPSignedPacket();

		try {

			pse.mScheme = dis.readByte();
			pse.mToken = dis.readInt();

			pse.mMessage = DTPMessage.fromMsgPayload(dis);

			int digestSize = (int) dis.readShort();
			pse.mDigest = null;

			// A length of zero, a negative length or one of 4096 and above leaves mDigest null and
			// reads no digest bytes, which later makes verify return false.
			if (digestSize > 0 && digestSize < 4096) {
				pse.mDigest = new byte[digestSize];
				dis.readFully(pse.mDigest);
			}


		}catch(IOException e)
		{
			String msg = e.getMessage();
			if (msg == null) msg = "";
			// Appends the token read so far, which stays 0 if the failure came before the token
			// was read.
			msg += " token: "+pse.mToken;
			throw new IOException(msg);
		}

		finally {

			dis.close();
			bais.close();
		}
		
		// Stores the source packet on the parsed message.
		if (pse.mMessage!=null)
			pse.mMessage.mPacket = packet;
		
		return pse;

	}
	
	private byte[] generateMD5Digest(byte[] salt) throws IOException
	{
		int initSizeBytes = 0;
		if(salt!=null)
			initSizeBytes = salt.length;

		// The capacity is only a starting guess; the stream grows as the message is written.
		ByteArrayOutputStream bao = new ByteArrayOutputStream(initSizeBytes+12);
		DataOutputStream dos = new DataOutputStream(bao);
		if(salt!=null)
			dos.write(salt);
		mMessage.toMsgPayload(dos);
		dos.close();
		byte[] reqBytes = bao.toByteArray();
		byte[] md5digest = Digester.INSTANCE.getMD5Digest(reqBytes);
		bao.close();
		return md5digest;
	}

	public void loadMessage(DTPMessage message ) throws IOException{
		mMessage = message;
		mDigest = generateMD5Digest(mSalt);
	}

	public DTPPacket toPacket() {
		try {

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bao);
		try {
		
		
		dos.writeByte(mScheme);
		dos.writeInt(mToken);
		
		mMessage.toMsgPayload(dos);
		dos.writeShort(mDigest.length);
		dos.write(mDigest);
		
		byte[] payload = bao.toByteArray();
		DTPHeader header = new DTPHeader(DTPHeader.TYPE_SIGNED, payload.length, 0);
		
		return new DTPPacket(header, payload);
		
		} catch (IOException ex) {
			throw ex;
		} finally {
			dos.close();
			bao.close();
		}

		} catch (Throwable t) {
			// Rethrows any failure, including IOException, as unchecked, so toPacket needs no
			// throws clause.
			throw sneakyThrow(t);
		}

	}

	public boolean verify(byte[] salt) {
		try
		{
			byte[] md5digest = generateMD5Digest(salt);
			
			// A missing digest or one of a different size fails without comparing any bytes.
			if (mDigest == null || md5digest.length != mDigest.length)
			return false;
			
			return MessageDigest.isEqual(md5digest, mDigest);
		}	
		catch (IOException e)
		{
			LoggerFactory.getLogger(DTPSignedPacket.class).error(null, e);
			return false;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
