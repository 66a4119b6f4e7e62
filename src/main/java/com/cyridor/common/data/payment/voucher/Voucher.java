package com.cyridor.common.data.payment.voucher;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A discount voucher the client holds for one company.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Voucher {
	public long id;
	public String label;
	public String message;
	public int company_id;
	public VoucherValue value = new VoucherValue();
	public TimeWindow valid_window = new TimeWindow();

	/**
	 * Null when the voucher has no restrictions.
	 */
	public Meta meta;

	/**
	 * Validity in epoch seconds; 0 leaves that side open.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class TimeWindow {
		public int start;
		public int end;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Meta {
		public VoucherFilter filter;
	}
}
