package com.cyridor.common.data.job.extra;

/**
 * Account booking details sent with a job under the tags' "acc_extra".
 */
public class ClientAccountExtra {
	public String cost_code;
	public String project;
	public String reference;
}
