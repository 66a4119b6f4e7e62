/*
 * Payment instruction data for type 31: the e-ticket code.
 */
package com.cyridor.common.data.payment.instruction;

public class ETicketPayData {
	public String code;
}
