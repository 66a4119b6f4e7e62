package com.cyridor.common.cardpay;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The receipt of a card payment, with the same detail blocks as the request it settles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardPayReceipt {
	public long job_id;
	public long client_id;
	public long driver_id;
	public String token;
	public CardPayRequest.TripDetails trip_details = new CardPayRequest.TripDetails();
	public CardPayRequest.CompanyDetails company_details = new CardPayRequest.CompanyDetails();
	public CardPayRequest.ChargeDetails charge_details = new CardPayRequest.ChargeDetails();
}
