package com.cyridor.common.taximeter.driver;

/**
 * Feeds measured distance and time to the taximeter models, one tick at a time.
 */
public interface TaximeterDriver {

	void tick();
}
