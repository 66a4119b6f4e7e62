package com.cyridor.common.data.rideback;

/**
 * A job offered for a vehicle's ride back.
 */
public class RidebackJob {
}
