/*
 * Decodes a trace route segment into a list of points, each holding a coordinate pair and a
 * timestamp. Coordinates come from the segment's pts string and time offsets from its tdlt string;
 * each is read as a stream of encoded numbers and summed as running deltas.
 */
package com.cyridor.core.track;

import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.devicetracker.datatypes.FixCoords;
import com.cyridor.pack.PolyLineUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

public class RouteSegmentUtils {
    public static class RouteSegmentPart {
        final public FixCoords coords;
        public final int timestamp;

        public RouteSegmentPart(FixCoords coords, int timestamp) {
            this.coords = coords;
            this.timestamp = timestamp;
        }

    }

    public static List<RouteSegmentPart> getParts(TraceData.RouteSegment segment) throws java.io.UnsupportedEncodingException {
        List<RouteSegmentPart> parts = new ArrayList<RouteSegmentPart>();
        // The pts bytes are taken as UTF-8, while tdlt below is converted with the platform
        // default charset.
        DataInputStream dstream_coords = new DataInputStream(new ByteArrayInputStream(
                segment.pts.getBytes("UTF-8")
        ));

        DataInputStream dstream_times = new DataInputStream(new ByteArrayInputStream(segment.tdlt.getBytes()));
        int x = 0;
        int y = 0;
        int tx = 0;

        try {

            // Decode delta-encoded points until the stream runs out
            while (true) {
                // Each decoded value is added to the running total, so deltas 5 then -2 give x
                // values of 5 then 3, which are stored as 50 and 30 after scaling by 10.
                x += PolyLineUtils.decodeSignedNumber(dstream_coords);
                y += PolyLineUtils.decodeSignedNumber(dstream_coords);
                tx += PolyLineUtils.decodeNumber(dstream_times);
                parts.add(new RouteSegmentPart(new FixCoords(x * 10, y * 10), tx));
            }

        }
        catch (Exception ex) {
            // Running out of input ends the loop by throwing, so a point is added only when all
            // three reads succeed, and the points built so far are still returned.
            ex.printStackTrace();
        }

        return parts;
    }
}
