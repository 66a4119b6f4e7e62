package com.cyridor.common.data.payment.voucher;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A referral campaign: the promo code to share and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CampaignInfo {
	public String code;
	public String message;
}
