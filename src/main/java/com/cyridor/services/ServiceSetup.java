package com.cyridor.services;

/**
 * Holds global endpoint settings read by every service through getURL.
 */
public class ServiceSetup
{
	/**
	 * Must be set by someone to properly construct endpoint URL
	 */	
	public static String SERVER_DOMAIN	= "192.168.1.15";
	public static String PROTOCOL		= "https";
	public static int SERVER_PORT;
	/**
	 * Hosts of the maps proxy, the routing service and the brand assets, from the server settings.
	 */
	public static String MAPS_PROXY_URL, ROUTING_URL, BRAND_ASSETS_URL;
	/**
	 * This is computed once at class load. Assigning the fields directly does not refresh it; only
	 * setup() does.
	 */
	public static String SERVER_URL		= PROTOCOL + "://" + SERVER_DOMAIN + ( (SERVER_PORT!=0) ? (":"+Integer.toString(SERVER_PORT)) : "" );
	
	public static void setup(String domain, int port, String protocol)
	{
		SERVER_DOMAIN	= domain;
		SERVER_PORT	 	= port;
		PROTOCOL		= protocol;
		
		SERVER_URL		= PROTOCOL + "://" + SERVER_DOMAIN + ( (SERVER_PORT!=0) ? (":"+Integer.toString(SERVER_PORT)) : "" );
	}
	
	
	public static String getURL(String pattern) 
	{
		return SERVER_URL+pattern;
	}
}
