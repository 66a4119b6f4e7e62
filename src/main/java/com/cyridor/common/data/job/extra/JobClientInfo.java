package com.cyridor.common.data.job.extra;

/**
 * One client of a job, as listed under the job tags' "clients".
 */
public class JobClientInfo {
	public long client_id;
	public String name;
	public String email;
	public String phone;
	public ClientPaymentInfo pay_info;
}
