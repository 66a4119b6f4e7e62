package com.cyridor.common.data;

import com.cyridor.common.json.JSONMapperCodehaus;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Access to the shared Jackson mapper of JSONMapperCodehaus, which skips unknown JSON properties.
 */
public class CommonJSONMapper {

	public static ObjectMapper get() {
		return JSONMapperCodehaus.getMapper();
	}
}
