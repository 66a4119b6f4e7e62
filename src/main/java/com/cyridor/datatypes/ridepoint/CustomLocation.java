/*
 * Represents a manually entered place: coordinates in the inherited GeoPoint plus an original name
 * and an optional edited name that, when non-empty, wins for display. Instances are made empty,
 * from a name and Coords, from JSON with the keys lat, lon, edited and name, or by copy. It is
 * valid when its coordinates are valid and at least one of the two names is non-empty.
 * stringifyWithOriginal adds the original name in brackets when the edit has moved far enough from
 * it.
 */
package com.cyridor.datatypes.ridepoint;

import android.content.Context;

import com.cyridor.app.util.LevenshteinDistance;
import com.cyridor.devicetracker.datatypes.Coords;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *
 *         Class to wrap manually entered locations
 *
 */
public class CustomLocation extends Location
{
    /**
     * name holds the original text; editedName, when set, is preferred by every display method.
     */
    private String name;
    private String editedName;

    public CustomLocation()
    {
        super(Location.LOCATIONTYPE_CUSTOM);
    }

    static public CustomLocation createFromJSON(final JSONObject object)
    {
        try
        {
            CustomLocation location = new CustomLocation();
            // Coordinates go straight into the Coords of the GeoPoint made by the Location
            // constructor; a missing lat or lon throws and null is returned, while missing names
            // become "".
            location.getGeoPoint().getCoords().lat = object.getDouble("lat");
            location.getGeoPoint().getCoords().lon = object.getDouble("lon");
            location.editedName = object.optString("edited", "");
            location.name = object.optString("name", "");

            return location;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to name when editedName is null or empty, so the result can still be null or
     * empty.
     */
    private String getUseName()
    {
        if (editedName == null || editedName.length() <= 0)
        {
            return name;
        }
        return editedName;
    }

    public String getName()
    {
        return this.name;
    }

    public CustomLocation(String name, Coords coords)
    {
        super(Location.LOCATIONTYPE_CUSTOM);
        this.name = name;
        // With null coords the GeoPoint keeps its default coordinates.
        if (coords != null)
        {
            setCoords(coords);
        }
    }

    /**
     * The copy gets new String and Coords objects, so later changes to one instance do not reach
     * the other; only the coordinates pass to the copy's fresh GeoPoint.
     */
    public CustomLocation copy()
    {
        CustomLocation loc = new CustomLocation();
        if(editedName != null)
        {
            loc.editedName = new String(editedName);
        }

        if(name != null)
        {
            loc.name = new String(name);
        }

        if(this.getCoords() != null)
        {
            loc.setCoords(new Coords(this.getCoords().lon, this.getCoords().lat));
        }


        return loc;
    }

    public Coords getCoords()
    {
        return getGeoPoint().getCoords();
    }

    /**
     * Makes the same choice as getUseName but never returns null, giving "" when neither name is
     * set.
     */
    public String getEditedName()
    {
        if (editedName != null && editedName.length() > 0)
        {
            return editedName;
        }
        if (name != null && name.length() > 0)
        {
            return name;
        }
        return "";
    }

    public boolean isValid()
    {
        return getGeoPoint().getCoords().isValid() && ((name != null && name.length() > 0) || (editedName != null && editedName.length() > 0));
    }

    public void setCoords(Coords coords)
    {
        getGeoPoint().updateCoords(coords);
    }

    public void setEditedName(String string)
    {
        this.editedName = string;
    }

    public void setName(String string)
    {
        this.name = string;
    }

    public String stringify()
    {
        // Returns null when there is no usable name; otherwise trims and joins lines, so "
        // Home\nBack door " becomes "Home, Back door".
        if(getUseName() == null || getUseName().length() <= 0)
        {
            return null;
        }
        return getUseName().trim().replaceAll("\n", ", ");
    }

    public String stringifyLocal()
    {
        // Unlike stringify, a null name gives "" here, and an empty one also ends as "".
        if(getUseName() == null)
        {
            return "";
        }
        return getUseName().trim().replaceAll("\n", ", ");
    }

    public String stringifyWithOriginal(Context context)
    {
        if(getUseName() == null || getUseName().length() <= 0)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getUseName().trim().replaceAll("\n", ", "));

        if (name != null && name.length() > 0 && editedName != null && editedName.length() > 0)
        {
            // The edit is cut to the length of the original so that text merely appended does not
            // count: name "Station" with edit "Station north entrance" compares "Station" to
            // "Station", distance 0, and nothing is appended; only a distance above 6 adds "
            // (name)".
            String cutEdit = editedName.substring(0, Math.min(editedName.length(), name.length()));
            int dist = LevenshteinDistance.computeLevenshteinDistance(cutEdit, name);
            if (dist > 6)
            {
                sb.append(" (" + getName() + ")");
            }
        }

        return sb.toString();
    }

    public JSONObject toJSONObject()
    {
        try
        {
            JSONObject object = new JSONObject();

            object.put("lat", getGeoPoint().getCoords().lat);
            object.put("lon", getGeoPoint().getCoords().lon);
            // org.json drops a key put with a null value, and createFromJSON then reads that name
            // back as "".
            object.put("edited", editedName);
            object.put("name", name);

            return object;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

}
