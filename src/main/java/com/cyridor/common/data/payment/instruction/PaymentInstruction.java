package com.cyridor.common.data.payment.instruction;

import org.codehaus.jackson.JsonNode;

/**
 * One way of paying: type 0 cash, 10 billed to an account (BilledPayData), 20 card, 30 voucher
 * (VoucherPayData), 31 e-ticket (ETicketPayData). data holds the type's own object, if any.
 */
public class PaymentInstruction {
	public int type;
	public JsonNode data;
}
