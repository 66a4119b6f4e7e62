package com.cyridor.common.data.evact;

import java.util.Collection;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;

public class EvActAction {
	/**
	 * The domains (apps) that run this action; null means none.
	 */
	public Collection<String> domains;
	public String type;

	/**
	 * The action's own settings as raw JSON text, parsed later by the executor of this type.
	 */
	public String data;

	@JsonProperty("data")
	public void setData(JsonNode data) {
		this.data = data.toString();
	}
}
