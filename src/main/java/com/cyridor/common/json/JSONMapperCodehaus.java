/*
 * Wraps one shared Jackson ObjectMapper to convert between JSON text, Jettison JSONObject values
 * and Java objects. The mapper is built once in the static initializer, and all helpers read and
 * write through it. The read and write helpers catch Jackson's parse, mapping and I/O exceptions,
 * log them at SEVERE and return null instead of throwing. toJSON is the one helper that turns that
 * null into a checked exception.
 */
package com.cyridor.common.json;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jettison.json.JSONObject;

public class JSONMapperCodehaus {

    // can re-use, share globally
    final static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();

        // Extra JSON fields are skipped rather than failing the mapping: {"a":1,"extra":2} still
        // maps into a class that only has a.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Goes through the JSONObject's text form, which Jackson then parses again. On any caught
     * failure the result is null, so callers must check for it. A null data argument fails on
     * toString() with an exception that is not caught here.
     */
    public static <T> T fromJSON(JSONObject data, Class<T> cls) {

        T retval = null;
        try {
            retval = mapper.readValue(data.toString(), cls);
        } catch (JsonParseException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retval;
    }

    /**
     * Hands out the shared instance, so any configuration change made through it affects every
     * helper in this class.
     */
    public static ObjectMapper getMapper() {
        return mapper;
    }

    public static <T> T readValue(String data, Class<T> type) {
        T retval = null;
        try {
            retval = mapper.readValue(data, type);
        } catch (JsonParseException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retval;
    }

    /**
     * Serializes the value to text, then parses that text into a Jettison JSONObject. A null from
     * writeString becomes a JSONException, so callers see one checked failure type.
     */
    public static JSONObject toJSON(Object value) throws org.codehaus.jettison.json.JSONException {
        String json = writeString(value);
        if (json == null) {
            throw new org.codehaus.jettison.json.JSONException("Could not serialize value to JSON");
        }
        return new JSONObject(json);
    }

    /**
     * Returns null when serialization fails. The exception is only logged.
     */
    public static String writeString(Object value) {
        String retval = null;
        try {
            retval = mapper.writeValueAsString(value);
        } catch (JsonGenerationException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (JsonMappingException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JSONMapperCodehaus.class.getName()).log(Level.SEVERE, null, ex);
        }
        return retval;
    }
}
