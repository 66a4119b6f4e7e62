package com.cyridor.common.cardpay;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A card the client registered with a payment processor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCard {
	public long id;
	public int processor;

	/**
	 * The company the card can pay, or -1 for any company.
	 */
	public int company_id = -1;
	public String masked_number;
	public String brand;
	public String merchant_name;
}
