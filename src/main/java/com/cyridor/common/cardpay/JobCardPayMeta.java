package com.cyridor.common.cardpay;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A line of the card payment history; status as in CardPayState. Times are milliseconds since the
 * epoch, the amount is in thousandths of the currency unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobCardPayMeta {
	public long job_id;
	public int status;
	public String company_name;
	public String currency;
	public long total_amount;
	public long ts_requested;
	public long ts_closed;
}
