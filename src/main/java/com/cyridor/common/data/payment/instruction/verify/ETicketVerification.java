/*
 * Verdict for instruction type 31, with the e-ticket check's result.
 */
package com.cyridor.common.data.payment.instruction.verify;

import com.cyridor.common.data.payment.eticket.ETicketApi;

public class ETicketVerification extends PayDataVerification {
	public ETicketApi.ResultCode result;
}
