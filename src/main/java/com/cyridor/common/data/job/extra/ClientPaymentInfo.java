package com.cyridor.common.data.job.extra;

import com.cyridor.common.data.payment.instruction.PaymentInstruction;

import java.util.ArrayList;
import java.util.List;

/**
 * How one client pays for a job: the instructions are applied in list order.
 */
public class ClientPaymentInfo {
	public List<PaymentInstruction> instructions = new ArrayList<PaymentInstruction>();
}
