package com.cyridor.common.data.payment.voucher;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Either a rate (discount_rate, per-mille of the price) or, when the rate is 0, a fixed amount.
 * Amounts are thousandths of the currency unit; a max_amount above 0 caps the discount.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherValue {
	public int discount_rate;
	public long fixed_amount;
	public long max_amount;
	public String currency = "";

	/**
	 * The discount this voucher gives on a price in thousandths. For example, rate 150 on 20000
	 * gives 3000, or 2500 with max_amount 2500. A fixed amount is returned as it is, even above
	 * the price.
	 */
	public static long getAmount(long price, VoucherValue value) {
		long amount;
		if (value.discount_rate == 0) {
			amount = value.fixed_amount;
		} else {
			amount = price * value.discount_rate / 1000;
		}
		if (value.max_amount > 0 && amount > value.max_amount) {
			amount = value.max_amount;
		}
		return amount;
	}
}
