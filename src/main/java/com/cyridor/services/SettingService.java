package com.cyridor.services;

import com.cyridor.web.JSONWebService;
import com.cyridor.web.NetErrorHandler;

/**
 * The brand API as seen by one passenger app. BrandingManager takes it at construction; the
 * config itself is fetched through BrandingManager.BrandService.
 */
public class SettingService extends JSONWebService
{
	private final static String PATH_BRAND_API = "/brand-api/v1/";

	private final String mAppId;

	public SettingService(NetErrorHandler handler, String appId)
	{
		super(ServiceSetup.getURL(PATH_BRAND_API), handler);
		mAppId = appId;
	}
}
