package com.cyridor.common.cardpay;

/**
 * An identity document given with a card registration.
 */
public class IdCard {
	/**
	 * "drivers_license" or "passport".
	 */
	public String type;
	public String value;
}
