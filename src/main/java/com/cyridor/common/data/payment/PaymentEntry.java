package com.cyridor.common.data.payment;

import com.cyridor.common.data.job.fare.FareComponent;

/**
 * One payment line, with the same description block as a fare line. The amount is in thousandths
 * of the currency unit.
 */
public class PaymentEntry {
	public FareComponent.Desc desc = new FareComponent.Desc();
	public long amount;
}
