/*
 * Payment instruction data for type 10, billing this account.
 */
package com.cyridor.common.data.payment.instruction;

public class BilledPayData {
	public int account_id;
}
