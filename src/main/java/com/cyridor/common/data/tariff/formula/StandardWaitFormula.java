package com.cyridor.common.data.tariff.formula;

import com.cyridor.common.data.tariff.formula.components.TimeRate;

/**
 * A time rate for waiting, free for the first mDelay seconds. Once the delay has passed, the price
 * covers all counted wait seconds, the free ones included (see WaitRateModel).
 */
public class StandardWaitFormula extends TimeRate {
	public int mDelay;

	public float getWaitPrice(int seconds) {
		if (mRate <= 0 || mPerTime <= 0) {
			return 0f;
		}
		return mRate * seconds / mPerTime;
	}
}
