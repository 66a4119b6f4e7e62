package com.cyridor.common.data.payment.eticket;

public class ETicketApi {

	/**
	 * The outcome of checking an e-ticket code.
	 */
	public enum ResultCode {
		ok,
		no_match,
		too_early,
		expired,
		batch_closed,
		batch_inactive,
		already_used,
		malformed_code
	}
}
