/*
 * Location report of a device with three forms: a compact binary record, a packed JSON array and a
 * named JSON object. Bearing and speed are held as scaled small integers: bearing in one byte
 * covering a full circle, speed as hundredths in a short. toDataStream and fromDataStream must
 * agree on field order, ending with a length-prefixed user data block. The packed array follows
 * the order from getPackedJSONArrayNames and carries the timestamp in seconds. generateDigest
 * hashes the id and timestamp, plus an optional key, through the shared Digester.
 */
package com.cyridor.devicetracker.datatypes;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState {
    public static final byte FLAG_FIX_GPS = 0x01;
    public static final byte FLAG_FIX_NET = 0x02;
    public static final byte FLAG_HAS_SPEED = 0x04;
    public static final byte FLAG_HAS_BEARING = 0x08;
    public static final byte FLAG_BAD_FIX = 0x10;

    public int mId;
    public long mTimestamp;
    public FixCoords mLocation;
    private byte mBearing;
    private short mSpeed;
    private short mAccuracy;
    public byte mFlags;

    /**
     * 256/360 maps one degree to about 0.711 byte steps, so a bearing keeps roughly 1.4 degrees of
     * resolution.
     */
    private static float BEARING_FACTOR = 256 / 360.0f;
    private static float BEARING_OFFSET = 180.0f;
    private static float SPEED_FACTOR = 100.0f;

    byte[] mUserData;


    /**
     * Column names in the same order that toPackedJSONArray writes and fromPackedJSONArray reads.
     */
    public static JSONArray getPackedJSONArrayNames() {
        JSONArray names = new JSONArray();
        names.put( "id" );
        names.put( "ts" );
        names.put( "lat" );
        names.put( "lon" );
        names.put( "bod" );
        names.put( "spd" );
        names.put( "flg" );

        return names;
    }

    public DeviceState() {
        mLocation = new FixCoords();
        mUserData = null;
    }

    /**
     * Reads the 24-byte fixed part in the order toDataStream writes it, then a 4-byte length and
     * that many bytes of user data.
     */
    public void fromDataStream(DataInputStream dis) throws IOException {
        mId = dis.readInt();
        mTimestamp = dis.readLong();
        mLocation.mLat = dis.readInt();
        mLocation.mLon = dis.readInt();
        mBearing = dis.readByte();
        mSpeed = dis.readShort();
        mFlags = dis.readByte();

        int l = dis.readInt();

        // Blocks of up to 4096 bytes are kept. A longer block is read past so the stream stays
        // aligned on the next record, and a zero or negative length consumes nothing; in both
        // cases mUserData becomes null.
        if (l > 0 && l <= 4096) {
            mUserData = new byte[l];
            dis.readFully(mUserData);
        } else {
            int remaining = l;
            while (remaining > 0) {
                // skipBytes may skip fewer bytes than asked, or none. Reading a single byte then
                // forces progress, and throws EOFException if the stream ends.
                int n = dis.skipBytes(remaining);
                if (n > 0) {
                    remaining -= n;
                } else {
                    dis.readByte();
                    remaining--;
                }
            }
            mUserData = null;
        }
    }

    public void fromPackedJSONArray(JSONArray jarr) throws JSONException {
        mId = jarr.getInt(0);
        // Packed timestamps are in seconds, so they are scaled back to milliseconds; any
        // sub-second part is lost in the round trip.
        mTimestamp = 1000l*jarr.getLong( 1 );
        mLocation.mLat = jarr.getInt( 2 );
        mLocation.mLon = jarr.getInt( 3 );
        // Bearing and speed arrive as whole numbers and are encoded again, e.g. speed 12 becomes
        // mSpeed 1200.
        setBearing( jarr.getInt(4) );
        setSpeed(jarr.getInt(5));
        mFlags = (byte)jarr.getInt(6);

    }


    /**
     * Hashes with MD5 the 12 bytes of id and timestamp, followed by the key bytes if a key is
     * given; the buffer is sized to that total.
     */
    public byte[] generateDigest(byte[] userKey) throws IOException {
        int l = (userKey != null) ? userKey.length : 0;
        l += 12;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(l);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(mId);
        dos.writeLong(mTimestamp);

        if (userKey != null) {
            dos.write(userKey);
        }
        dos.close();

        byte[] digest = Digester.INSTANCE.getMD5Digest(baos.toByteArray());
        baos.close();

        return digest;
    }

    public float getBearing() {
        // Decodes the byte, e.g. -64 / 0.711 + 180 gives 90 degrees.
        return mBearing / BEARING_FACTOR + BEARING_OFFSET;
    }

    public float getSpeed() {
        return mSpeed / SPEED_FACTOR;
    }

    public byte[] getUserData() {
        return mUserData;
    }

    public void setBearing(float bearing) {
        // Shifting by -180 maps 0..360 to about -128..128, e.g. 90 gives (90 - 180) * 0.711 = -64.
        // 360 gives 128, which wraps to -128 and so decodes as 0.
        mBearing = (byte) ((bearing - BEARING_OFFSET) * BEARING_FACTOR);
    }

    public void setSpeed(float speed) {
        // Stores hundredths capped at 32000 so large speeds cannot overflow the short, e.g. 12.34
        // gives 1234 and 500 is stored as 320.00.
        mSpeed = (short) Math.min(speed * SPEED_FACTOR, 32000);
    }

    public void setUserData(byte[] data) {
        mUserData = data;
    }

    public void toDataStream(DataOutputStream dos) {
        try {
            dos.writeInt(mId);
            dos.writeLong(mTimestamp);

            dos.writeInt(mLocation.mLat);
            dos.writeInt(mLocation.mLon);

            dos.writeByte(mBearing);
            dos.writeShort(mSpeed);

            dos.writeByte(mFlags);

            // A null block is written as length 0, which fromDataStream reads back as null.
            if (mUserData == null) {
                dos.writeInt(0);
            } else {
                dos.writeInt(mUserData.length);
                dos.write(mUserData, 0, mUserData.length);
            }

        } catch (Throwable th) {
            // A checked IOException from the stream escapes unchecked, since this method declares
            // none. The throw keyword only satisfies the compiler, because the helper never
            // returns.
            throw rethrowUnchecked(th);
        }
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("id", mId);
        js.put("ts", mTimestamp);
        js.put("lat", mLocation.mLat);
        js.put("lon", mLocation.mLon);
        js.put("bod", getBearing());
        js.put("spd", getSpeed());
        js.put("flg", mFlags);

        return js;
    }

    public JSONArray toPackedJSONArray() {
        JSONArray json = new JSONArray();
        json.put(mId);
        // Milliseconds are cut to whole seconds here, and bearing and speed to whole numbers
        // below.
        json.put(mTimestamp/1000);
        json.put(mLocation.mLat);
        json.put(mLocation.mLon);
        json.put((int) getBearing());
        json.put((int) getSpeed());
        json.put(mFlags);
        return json;
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}
