package com.cyridor.common.data.job.fare;

/**
 * Discount rates in per-mille of the fare, one given by the driver and one by the company.
 */
public class FareDiscount {
	public int driver;
	public int company;
	public ApplyStage apply;

	/**
	 * Whether the discount is taken off the fare before or after VAT is added.
	 */
	public enum ApplyStage {
		before_vat,
		after_vat
	}
}
