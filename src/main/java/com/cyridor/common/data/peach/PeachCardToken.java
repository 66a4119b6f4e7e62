/*
 * Plain data holder for a stored card token and its related checkout, profile and merchant
 * identifiers.
 */
package com.cyridor.common.data.peach;

public class PeachCardToken 
{
	public String app_id;
	public String	id;
	public String	checkout_id;
	public String 	profile_token;
	public String	app_profile_token;
	public int 		merchant_entity_id = 0;

}
