/*
 * Holds one Jersey client, built with timeouts and a Jackson JSON provider on the first
 * getInstance call and reused for every WebTarget that getResource creates.
 */
package com.cyridor.app.payment.gateway.datacom;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.glassfish.jersey.client.ClientConfig;

public class RestClient {

	private ClientConfig clientConfig;
	private Client client;
	private Logger jerseyLogger;

	static RestClient instance = null;

	private Client getClient() {
		return client;
	}

	public RestClient() {
		init();
	}

	public static RestClient getInstance() {
		if (instance == null)
			instance = new RestClient();
		return instance;
	}

	private void init() {
		clientConfig = new ClientConfig();
		// Values are milliseconds: 4000 allows 4 seconds to connect and 30000 allows 30 seconds to
		// read.
		clientConfig = clientConfig.property("jersey.config.client.connectTimeout", 4000);
		clientConfig = clientConfig.property("jersey.config.client.readTimeout", 30000);
		clientConfig.register(JacksonJsonProvider.class);
		clientConfig = clientConfig.property("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
		// Keeping the logger in a field keeps it referenced, so the OFF level set on it is not
		// lost.
		jerseyLogger = Logger.getLogger("com.sun.jersey");
		jerseyLogger.setLevel(Level.OFF);
		client = ClientBuilder.newClient(clientConfig);
	}

	/**
	 * Returns a web target for the given URL.
	 * 
	 * @return a Jersey web target
	 */
	public WebTarget getResource(String urlPath) {
		return getClient().target(urlPath);
	}

}
