/*
 * Wraps a list of ClientCard entries; it starts empty, not null.
 */
package com.cyridor.payment.datatypes;

import com.cyridor.common.cardpay.ClientCard;

import java.util.ArrayList;
import java.util.List;

public class CardList {
	public List<ClientCard> cards = new ArrayList<ClientCard>();
}
