package com.cyridor.common.data.payment.instruction.verify;

import java.util.ArrayList;

/**
 * The server's verdicts on the instructions of a pay_info, read from its "verify_list" array.
 */
public class PayDataVerifyList extends ArrayList<PayDataVerification> {
}
