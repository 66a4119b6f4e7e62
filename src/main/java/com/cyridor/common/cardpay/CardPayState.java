package com.cyridor.common.cardpay;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Where the card payment of a job stands. status 0-2: requested, waiting for the client; 5-6:
 * processing; 8: paid, receipt ready; 21 client cancel, 22 driver cancel, 101, 102 internal
 * error, 104: failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardPayState {
	public long job_id;
	public long client_id;
	public long driver_id;
	public long timestamp;
	public int status;
}
