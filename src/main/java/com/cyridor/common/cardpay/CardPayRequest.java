package com.cyridor.common.cardpay;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A driver's request that the client pay a job by card. Amounts are thousandths of the
 * currency unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardPayRequest {
	public long job_id;
	public long timestamp;
	public TripDetails trip_details = new TripDetails();
	public CompanyDetails company_details = new CompanyDetails();
	public ChargeDetails charge_details = new ChargeDetails();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TripDetails {
		public String pick_up;
		public String drop_off;

		/**
		 * Milliseconds since the epoch; 0 or less when unknown.
		 */
		public long pick_up_time;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CompanyDetails {
		public String name;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ChargeDetails {
		public String currency;
		public String brand_card;
		public String masked_card;
		public long base_amount;
		public long extra_amount;
		public long total_amount;
	}
}
