package com.cyridor.common.data.job.fare;

/**
 * One fare line: subtotal, VAT, discount and total, in thousandths of the currency unit.
 */
public class FareComponent {
	public Desc desc = new Desc();
	public long sub;
	public long vat;
	public long dis;
	public long tot;

	public static class Desc {
		public String title;
		public String sub_title;
	}
}
