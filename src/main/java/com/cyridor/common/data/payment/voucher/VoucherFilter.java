package com.cyridor.common.data.payment.voucher;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherFilter {
	/**
	 * Provider idx values the voucher is limited to; null means any provider.
	 */
	public Collection<Integer> providers;
}
