/*
 * Gateway configuration parsed from JSON by Datacom.init; url and txn_id address the hosted card
 * form.
 */
package com.cyridor.app.payment.gateway.datacom;

public class DatacomCardToken {
    
	public String url				= "";
    public String txn_id			= "";
    public String merchant_token	= "";
    public int merchant_entity_id   = 0;
     
}
