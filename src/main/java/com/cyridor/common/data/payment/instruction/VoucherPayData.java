/*
 * Payment instruction data for type 30: the voucher's id.
 */
package com.cyridor.common.data.payment.instruction;

public class VoucherPayData {
	public long voucher_id;
}
