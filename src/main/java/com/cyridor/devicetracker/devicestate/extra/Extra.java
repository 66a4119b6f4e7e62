/*
 * Each extra-state record is one type byte followed by the subtype's payload; createFromDataStream
 * reads the byte and dispatches to the subtype's reader.
 */
package com.cyridor.devicetracker.devicestate.extra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Container for exchanging any kind of extra device state information
 *
 */
public abstract class Extra {
    public static final int TYPE_ZONE = 1;

    public static Extra createFromDataStream(DataInputStream d) throws IOException {
        Extra e = null;

        int type = d.readByte();
        switch (type) {
            case TYPE_ZONE:
                ZoneExtra zone = new ZoneExtra(0);
                zone.fromDataStream(d);
                e = zone;
                break;
        }
        return e;
    }

    public void toDataStream( DataOutputStream d ) throws IOException {
        d.writeByte(getType());
    }

    public abstract int getType();
}
