package com.cyridor.common.data.payment.voucher.referral;

/**
 * An invitation e-mail to send to a friend.
 */
public class EmailReferral {
	public String email;
	public String message;
	public String lang;
	public int app_id;
	public int company_id;
}
