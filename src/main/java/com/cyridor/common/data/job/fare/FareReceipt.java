/*
 * Plain data record of a charged fare for one job and order, with its timestamp, fare, payment
 * report and metadata holding the route segment and meter report behind it.
 */
package com.cyridor.common.data.job.fare;

import com.cyridor.common.data.payment.PaymentReport;
import com.cyridor.common.data.workshift.TraceData;
import com.cyridor.common.taximeter.core.MeterReport;

public class FareReceipt 
{
	public long		job_id;
	public long		order_id;
	public boolean	discounted = false;
	public long		ts;
	public Fare		fare;
	public PaymentReport	payment;
	public Meta		meta;

	// Structured data
	
	public static class Meta
	{
		public	TraceData.RouteSegment	route;
		public MeterReport				meter_report;

	}
}
