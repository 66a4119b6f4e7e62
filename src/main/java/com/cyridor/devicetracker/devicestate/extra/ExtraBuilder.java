/*
 * Collects Extra records and packs them back to back into a byte array, or unpacks such an array
 * into the list, with Extra.createFromDataStream deciding each record's type.
 */
package com.cyridor.devicetracker.devicestate.extra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.LoggerFactory;

public class ExtraBuilder {

    ArrayList<Extra> mExtras = new ArrayList<Extra>();

    public ExtraBuilder() {
    }

    public void addExtra( Extra e ) {
        mExtras.add(e);
    }

    public void clear() {
        mExtras.clear();
    }

    /**
     * Serialize values to bytes
     */
    public byte[] toBytes() {
        try {
            // An empty list yields null rather than a zero-length array; null is also returned if
            // writing fails.
            if (!mExtras.isEmpty()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);

                for (Extra e : mExtras) {
                    e.toDataStream(d);
                }

                byte[] data = b.toByteArray();
                b.close();
                return data;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Restore values from bytes
     */
    public void fromBytes( byte[] data ) {
        // Extras held before are discarded, so the list reflects only the given bytes.
        mExtras.clear();

        ByteArrayInputStream b = new ByteArrayInputStream(data);
        DataInputStream d = new DataInputStream(b);

        // The available-bytes check runs first and --limit only after it, so at most 15 records
        // are read: on the sixteenth pass limit reaches 0, the loop stops and remaining bytes stay
        // unread.
        int limit = 16;

        try {
            while (0 < d.available() && --limit > 0) {
                Extra e = Extra.createFromDataStream(d);
                addExtra(e);
            }
        } catch (IOException ex) {
            LoggerFactory.getLogger(ExtraBuilder.class).error(null, ex);
        } finally {
            try {
                d.close();
                b.close();
            } catch (IOException ex) {
                LoggerFactory.getLogger(ExtraBuilder.class).error(null, ex);
            }
        }
    }

    public Extra getExtra(int idx) {
        return mExtras.get(idx);
    }

    public int size() {
        return mExtras.size();
    }
}
