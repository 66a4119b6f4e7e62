/*
 * An Extra carrying one zone id, encoded after the type byte as a signed 16-bit value.
 */
package com.cyridor.devicetracker.devicestate.extra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ZoneExtra extends Extra {

    public int mZoneId = 0;

    public ZoneExtra(int zoneId) {
        mZoneId = zoneId;
    }

    /**
     * Called after the type byte was consumed; readShort sign-extends, so an id of 40000 written
     * with writeShort reads back as -25536.
     */
    protected void fromDataStream(DataInputStream d) throws IOException {
        mZoneId = d.readShort();
    }

    @Override
    public void toDataStream(DataOutputStream d) throws IOException {
        super.toDataStream(d);

        d.writeShort(mZoneId);
    }

    @Override
    public int getType() {
        return TYPE_ZONE;
    }
}
