package com.cyridor.common.data.tariff.formula;

import com.cyridor.common.data.tariff.formula.components.DistanceRate;
import com.cyridor.common.data.tariff.formula.components.TimeRate;

import java.util.ArrayList;
import java.util.List;

/**
 * A taximeter tariff: the initial price covers the first mInitialDistance metres (and, for the
 * pulse model, mInitialTime seconds), then the distance rates apply one after another. Waiting and
 * time are charged by mWaitRate and mTimeRate. Distances are metres, times seconds, prices units.
 */
public class StandardMeteredFormula extends TariffFormula {
	public float mInitialDistance;
	public float mInitialTime;
	public float mInitialPrice;
	public List<DistanceRate> mDistanceRates = new ArrayList<DistanceRate>();
	public StandardWaitFormula mWaitRate = new StandardWaitFormula();
	public TimeRate mTimeRate = new TimeRate();

	/**
	 * The price for the whole ride so far. Within a rate each started block is charged in full,
	 * except that a rate's last block is cut at the rate's end, as in StandardMeteredModel. Rates
	 * with no block size are skipped. seconds is not charged here: the time rate is charged
	 * separately (TimeRateModel).
	 */
	@Override
	public float getFare(float meters, float seconds, int waitSeconds) {
		float fare = mInitialPrice;
		float remaining = meters - mInitialDistance;

		for (int i = 0; i < mDistanceRates.size() && remaining > 0; i++) {
			DistanceRate rate = mDistanceRates.get(i);
			if (rate.mPerDistance <= 0) {
				continue;
			}
			boolean last = (i == mDistanceRates.size() - 1);
			if (!last && remaining >= rate.mForDistance) {
				fare += rate.mForDistance / rate.mPerDistance * rate.mRate;
				remaining -= rate.mForDistance;
			} else {
				fare += (float) Math.ceil(remaining / rate.mPerDistance) * rate.mRate;
				remaining = 0;
			}
		}

		return fare + mWaitRate.getWaitPrice(waitSeconds);
	}
}
