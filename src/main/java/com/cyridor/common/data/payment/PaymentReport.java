package com.cyridor.common.data.payment;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments made against a fare receipt.
 */
public class PaymentReport {
	public List<PaymentEntry> comps = new ArrayList<PaymentEntry>();
}
