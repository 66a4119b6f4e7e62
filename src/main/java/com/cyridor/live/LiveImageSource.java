/*
 * Loads each vehicle picture once, at construction, and hands out scaled copies for map markers.
 * The constructor reads the display metrics and then calls populate. populate decodes the asset
 * vehicles/<type>/<color>.png for each pair of sBaseTypes and sBaseColors into a three-size
 * BitmapPack and stores it per type and color in mVehicles. getBitmapPack looks packs up with
 * fallbacks, and each pack picks its size by zoom level or by index.
 */
package com.cyridor.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.cyridor.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class LiveImageSource {
	
	/**
	 * Chooses one of a pack's three bitmaps; anything other than SMALL or MEDIUM yields the full
	 * one.
	 */
	private enum BitmapSize {
		SMALL,
		MEDIUM,
		FULL
	}
	
	
	Context mContext;
	

	
	
	HashMap<String,VehicleType> mVehicles = new HashMap<>();
	
	BitmapPack mDefaultPack;
	DisplayMetrics mDisplayMetrics;
	
	class VehicleType {
		HashMap<String,BitmapPack> mColors = new HashMap<>();
	}

	
	/**
	 * Returns a new bitmap with bmp1's size and config and bmp2 drawn over it, flush with bmp1's
	 * bottom-right corner; a 100x100 base and a 30x20 badge put the badge's top-left at (70, 80).
	 */
	public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {

	    Bitmap bmOverlay = null;
	        bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
	        Canvas canvas = new android.graphics.Canvas(bmOverlay);
	        canvas.drawBitmap(bmp1, new Matrix(), null);
	        canvas.drawBitmap(bmp2, bmp1.getWidth()-bmp2.getWidth(), bmp1.getHeight()-bmp2.getHeight(), null);
	    
	    return bmOverlay;

	}
	
	  
	public class BitmapPack {
		public String mType;
		public String mColor;
		public Bitmap mFull;
		public Bitmap mMedium;
		public Bitmap mSmall;
		
		public BitmapPack(String type,String color) {
			mType = type;
			mColor = color;
		}
		
		private Bitmap getSizedBitmap(BitmapSize size) {
			if (size == BitmapSize.SMALL) {
				return mSmall;
			} else if (size == BitmapSize.MEDIUM) {
				return mMedium;
			}
			return mFull;
		}
		
		/**
		 * Zoom below 16 gives small, 16 to 18 gives medium, 19 and above gives full.
		 */
		public Bitmap getByZoomLevel(int zoomlevel) {
			if (zoomlevel < 16) {
				return getSizedBitmap(BitmapSize.SMALL);
			} else if (zoomlevel < 19) {
				return getSizedBitmap(BitmapSize.MEDIUM);
			}
			return getSizedBitmap(BitmapSize.FULL);
		}
		
		/**
		 * Index 0 is small, 1 is medium, any other value, negatives included, is full.
		 */
		public Bitmap getFixedSize(int id) {
			if (id == 0) {
				return getSizedBitmap(BitmapSize.SMALL);
			} else if (id == 1) {
				return getSizedBitmap(BitmapSize.MEDIUM);
			}
			return getSizedBitmap(BitmapSize.FULL);
		}
	}
	
	
	/**
	 * The full bitmap is scaled so its width is 75 pixels at density 1.5, growing with density;
	 * medium and small are 0.7 and 0.5 of full. Example: a 150-pixel-wide image at density 3.0
	 * gets 75/150 = 0.5, times 3.0/1.5, so 1.0: full is 150 wide, medium 105, small 75.
	 */
	private BitmapPack createBitmapPack(String type,String color) throws IOException {
		BitmapPack pack = new BitmapPack(type,color);
		
		java.io.InputStream ims;
		ims = mContext.getResources().getAssets().open("vehicles/"+type+"/"+color+".png");
		Bitmap bitmap = BitmapFactory.decodeStream(ims);
        ims.close();
        
        float target_max_edge = 75;
        float scale = (target_max_edge / bitmap.getWidth());
        
        Matrix m = new Matrix();
        m.postScale(scale*mDisplayMetrics.density/1.5f, scale*mDisplayMetrics.density/1.5f);
        
        float medium_scale = 0.7f; 
        float small_scale = 0.5f;
        float very_small_scale = 0.4f;
        
        Matrix sm = new Matrix();
        sm.postScale(medium_scale, medium_scale);
        
        Matrix ssm = new Matrix();
        ssm.postScale(small_scale, small_scale);

      
        if (true) {
        	Matrix vsm = new Matrix();
            vsm.postScale(very_small_scale, very_small_scale);
        	
        }
        
        pack.mFull = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(),m,true);
        pack.mMedium = Bitmap.createBitmap(pack.mFull, 0, 0, pack.mFull.getWidth(),pack.mFull.getHeight(),sm,true);
        pack.mSmall = Bitmap.createBitmap(pack.mFull, 0, 0, pack.mFull.getWidth(),pack.mFull.getHeight(),ssm,true);
        
        
        Matrix i = new Matrix();
        i.postScale(0.8f, 0.8f);
        
        Matrix ii = new Matrix();
        ii.postScale(0.75f,0.75f);
		
		return pack;
	}
	
	public LiveImageSource(Context context) {
		mContext = context;
		mDisplayMetrics = context.getResources().getDisplayMetrics();
		populate();
	}
	
	private void populate() {
		for (String type : sBaseTypes) {
			VehicleType vt = new VehicleType();
			for (String color : sBaseColors) {
				try {
					// A color whose asset fails is logged and left out of vt, so lookups of it
					// fall back to mDefaultPack; the type is still registered.
					vt.mColors.put(color, createBitmapPack(type,color));
				} catch(java.io.IOException io) {
					io.printStackTrace();
				}
			}
			mVehicles.put(type, vt);
		}
		
		// Looked up after every pack is built; during this call mDefaultPack is still null, so if
		// that first pack failed to load it stays null.
		mDefaultPack = getBitmapPack(sBaseTypes[0],sBaseColors[0]);
	}
	
	/**
	 * An unknown type is replaced by sBaseTypes[0]; a color missing from the chosen type gives
	 * mDefaultPack.
	 */
	public BitmapPack getBitmapPack(String type,String color) {
		
		VehicleType vehicleType = mVehicles.get(type);
		if (vehicleType == null) {
			vehicleType = mVehicles.get(sBaseTypes[0]);
		}
		
		BitmapPack pack = null;
		if (vehicleType != null) {
			pack = vehicleType.mColors.get(color);
		}
		
		if (pack == null) {
			pack = mDefaultPack;
		}
		
		return pack;
		
	}
	
	
	public static final String[] sBaseTypes = {"sedan","station_wagon","minibus","compact"};
	/**
	 * Marker icons in the same order as sBaseTypes, so one index picks both a type name and its
	 * icon.
	 */
	public static final int[] sBaseTypeIcons = new int[] {
		R.drawable.marker_car_type_sedan,
		R.drawable.marker_car_type_station_wagon,
		R.drawable.marker_car_type_minibus,
		R.drawable.marker_car_type_compact
	};
	public static final String[] sBaseColors = {"yellow","black","blue","green","orange","red","white","pink","silver"};
	
	
	

}
