/*
 * Base for executors of the "node_relay" action type. The constructor parses the action's JSON
 * data into NodeRelayData, and its expected_params list is returned whatever event type is asked
 * for. Subclasses supply the triggering.
 */
package com.cyridor.common.evact.executor;

import com.cyridor.common.data.CommonJSONMapper;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.Collection;

import org.codehaus.jackson.map.JsonMappingException;

public abstract class NodeRelayExecutor implements ActionExecutor {

	public static final String type = "node_relay";

	protected final NodeRelayData data;

	/**
	 * A parse failure is thrown as IOException from the constructor, so no instance is created
	 * without parsed data.
	 */
	protected NodeRelayExecutor(String unparsedData)
			throws java.io.IOException {
		super();
		this.data = CommonJSONMapper.get().readValue(
				unparsedData,NodeRelayData.class);
	}

	@Override
	public Collection<String> getExpectedParams(String type) {
		return data.expected_params;
	}

	@Override
	public String getType() {
		return type;
	}

	public static class NodeRelayData {
		public ArrayList<String> expected_params = new ArrayList<String>();
}
}
