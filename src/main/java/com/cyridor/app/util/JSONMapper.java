/*
 * Converts between Java objects and JSON text or org.json objects through one shared Jackson
 * ObjectMapper. The read and write helpers log any Jackson or I/O error at SEVERE and return null,
 * so callers must check for null. toJSON instead turns a failed write into a JSONException.
 */
package com.cyridor.app.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONMapper {

	/**
	 * Every method uses this instance, and getMapper hands out the same one, so configuration
	 * changed through it affects all conversions.
	 */
	static ObjectMapper mapper = new ObjectMapper();

	public static <T> T fromJSON(JSONObject json, Class<T> cls) {

		T obj = null;
		try {
			// The org.json object is turned back into text and parsed again by Jackson into the
			// target class.
			obj = mapper.readValue(json.toString(), cls);

		} catch (JsonParseException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (JsonMappingException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		}

		return obj;
	}

	public static ObjectMapper getMapper() {

		return mapper;
	}
	
	public static <T> T readValue(String str, Class<T> cls) {

		T obj = null;
		try {
			obj = mapper.readValue(str, cls);

		} catch (JsonParseException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (JsonMappingException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		}

		return obj;
	}

	public static JSONObject toJSON(Object o) throws JSONException {

		String str = writeString(o);
		if (str == null) {
			throw new JSONException("Object could not be serialized");
		}
		// The written text is parsed again by org.json, which throws JSONException if it is not a
		// JSON object.
		return new JSONObject(str);

	}

	public static String writeString(Object o) {

		String str = null;

		try {

			str = mapper.writeValueAsString(o);

		} catch (JsonGenerationException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (JsonMappingException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(JSONMapper.class.getName()).log(Level.SEVERE, null, ex);
		}

		return str;

	}

}
