/*
 * Downloads an APK from a given URL on a background thread, saves it in the download folder of
 * external storage, and then asks the system to open it as a package archive. update guards one
 * static worker thread. WebUpdater.run passes its stored context and URL to Update, which fetches
 * the file, writes it and then sends the install intent, in that order.
 */
package com.cyridor.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateApk {

	/**
	 * The one worker thread shared by all calls. It is null before the first update.
	 */
	static Thread sThread;
	
    public static void update(Context context, String apkUrl){ 
		// A new download starts only when no earlier worker is alive. A call made while one is
		// running is dropped, together with its URL.
		if (sThread == null || !sThread.isAlive()) {
        	WebUpdater runner = new WebUpdater(context, apkUrl);
			sThread = new Thread(runner, "apk-update");
			sThread.start();
		}
    }    
    
    private static class WebUpdater implements Runnable {
		public String mApkUrl;
		Context mCtx;
		
		DefaultHttpClient mHTTPClient = new DefaultHttpClient();
		
		public WebUpdater(Context context, String apkUrl){
    		mApkUrl = apkUrl;
    		mCtx = context;
		}
		
		public void Update(Context context, String storeurl){
        	try {
                String dirPath = Environment.getExternalStorageDirectory() + "/download/";
                File dir = new File(dirPath);
                // The result of mkdirs is ignored. If the folder cannot be made, opening the
                // stream below throws an IOException.
                dir.mkdirs();
                // The fixed file name means each download overwrites the previous file.
                File tmpFile = new File(dir, "dispatch_app.apk");
                FileOutputStream fos = new FileOutputStream(tmpFile);
                HttpResponse response;
                boolean written = false;
                try {
                    HttpGet httpGet = new HttpGet(storeurl);
                    response = mHTTPClient.execute(httpGet);
                    // Any status other than 200 becomes an IOException, so the finally block
                    // deletes the file and the catch block ends the run.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
                    }
                    response.getEntity().writeTo(fos);
                    written = true;
                } finally {
                    fos.close();
                    if (!written) {
                        tmpFile.delete();
                    }
                }
                // This is reached only after a full write. Consuming the entity releases the
                // client's connection.
                response.getEntity().consumeContent();
                
                Intent intent = new Intent( Intent.ACTION_VIEW );
                //started from non activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND );
                // This rebuilds the same path as tmpFile, so the intent points at the file just
                // written.
                intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" +  "dispatch_app.apk")), "application/vnd.android.package-archive" );
                context.startActivity( intent );
        	}
        	catch(IOException e) {  
        		System.out.print(e);
        		return;
        	}
        }
		
		@Override
		public void run() {
        	Update(mCtx, mApkUrl);
		}
    }
}
