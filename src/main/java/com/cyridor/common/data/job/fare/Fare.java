package com.cyridor.common.data.job.fare;

import java.util.ArrayList;
import java.util.List;

/**
 * A fare broken into components. Amounts are thousandths of the currency unit.
 */
public class Fare {
	public List<FareComponent> comps = new ArrayList<FareComponent>();
	public String currency;

	/**
	 * Adds up the amounts of all components; the result has no description.
	 */
	public static FareComponent getSum(Fare fare) {
		FareComponent sum = new FareComponent();
		for (FareComponent comp : fare.comps) {
			sum.sub += comp.sub;
			sum.vat += comp.vat;
			sum.dis += comp.dis;
			sum.tot += comp.tot;
		}
		return sum;
	}
}
