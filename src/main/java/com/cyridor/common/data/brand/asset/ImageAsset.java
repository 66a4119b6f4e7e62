package com.cyridor.common.data.brand.asset;

/**
 * An image of the brand config, fetched from the brand API by its resource id.
 */
public class ImageAsset {
	public String resource_id;
}
