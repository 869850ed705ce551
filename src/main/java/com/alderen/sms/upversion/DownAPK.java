/*
 * Downloads a newer application package to external storage and reports its progress in one
 * notification. On start, the service reads the stored cookie and the apkUrl extra, shows an
 * ongoing notification at 0%, and runs mdownApkRunnable on its own thread. That worker streams the
 * response into SMS/SMS.apk and sends DOWN_UPDATE, DOWN_OVER or DOWN_ERROR messages to mHandler on
 * the main thread. The handler updates the progress text, swaps in an installer-opening
 * notification on completion, or cancels it on failure. The worker and the handler share the
 * static progress and length fields.
 */
package com.alderen.sms.upversion;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.alderen.sms.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class downloads the new version of the application. 
 * 
 */
@SuppressLint("HandlerLeak")
public class DownAPK extends Service {
	
	/**
	 * Download progress.
	 */
	private static int progress;
	
	/**
	 * Content length of the download.
	 */
	private static int length;
	
	/**
	 * Message id of update download in progress
	 */
	private static final int DOWN_UPDATE = 1;
	
	/**
	 * Message id of update completed download.
	 */
	private static final int DOWN_OVER = 2;
	
	/**
	 * Message id of update download failed.
	 */
	private static final int DOWN_ERROR = 3;
	
	/**
	 * User cookies.
	 */
	private String cookies;
	
	/**
	 * Notification for the application
	 */
	private NotificationManager updateNotificationManager = null;
	
	/**
	 * One notification object is reused for every state and always posted with id 0, so each
	 * notify replaces the previous one.
	 */
	private Notification notification = null;
	
	Notification.Builder builder;
	/**
	 *  Pending intent to install apk.
	 */
	private PendingIntent updatePendingIntent = null;
	
	/**
	 * Url to download newer version of the application.
	 */
	private String apkUrl = null;
	
	/**
	 * Name of the downloaded apk.
	 */
	private String apkFileName;
	
	/**
	 * Download thread.
	 */
	private Thread downLoadThread;
	
	/**
	 * The copy loop ends after its current chunk once this is true; that exit sends no message.
	 */
	private boolean interceptFlag = false;	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A missing preference gives an empty string, which later skips the Cookie header.
		cookies = getSharedPreferences("user_Cookies",Context.MODE_PRIVATE).getString("Cookies", "");
		// Get url form intent.
		apkUrl = intent.getStringExtra("apkUrl");
		
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);		
		
        notification = new Notification(R.drawable.ic_launcher, "Update available", System.currentTimeMillis());
        
        // An ongoing notification cannot be swiped away while the download runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(this, "SMS","    0%", null);     
        
        updateNotificationManager.notify(0, notification);
        
        // Network and file I/O run off the main thread; results come back only through mHandler.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();  
        
        System.out.println("ddddd");
		// a restart after the system killed the service gets the intent again
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Downloads the new version in the sdcard.
	 */
	public Runnable mdownApkRunnable = new Runnable() {	
		public void run() {
			// Without a URL or mounted storage, the worker shows a toast and reports DOWN_ERROR.
			if (apkUrl != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            try {
	                URL url = new URL(apkUrl.trim());
	                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                conn.setConnectTimeout(50 * 1000);
	                // Asking for an uncompressed body keeps the Content-Length header in the same
	                // bytes that read() returns, so the percentage matches.
	                conn.setRequestProperty("Accept-Encoding", "identity"); 
	                // The Cookie header is sent only for a non-empty stored cookie.
	                if(cookies != null && cookies.length() > 0 && !cookies.equals("")){
		            	conn.setRequestProperty("Cookie", cookies);
		            }
	                conn.connect();
	                int responseCode = conn.getResponseCode();
	                if(responseCode == HttpURLConnection.HTTP_OK){
		                InputStream is = conn.getInputStream();
		                // getContentLength returns -1 when the server sends no length.
		                length = conn.getContentLength();
		                String path = getSDPath() + "/SMS";
		                File file = new File(path);
		                if (!file.exists()) file.mkdirs();                         
		                apkFileName = path + "/SMS.apk";
		                File apkFile = new File(apkFileName);
		                if (!apkFile.exists()) apkFile.createNewFile();
		                // Opening the stream truncates any earlier SMS.apk, so each download
		                // starts from an empty file.
		                FileOutputStream fos = new FileOutputStream(apkFile);
		                try {
			                int count = 0;
			                byte[] buf = new byte[1024];
			                
			                do {
			                    int numread = is.read(buf);
			                    // read returns -1 at end of stream, and this is the only path that
			                    // reports DOWN_OVER.
			                    if (numread <= 0) {
			                    	mHandler.sendEmptyMessage(DOWN_OVER);
			                        break;
			                    }
			                    count += numread;
			                    // The float cast avoids integer division; for example, 3072 of
			                    // 10240 bytes gives 0.3 * 100 = 30.
			                    progress = (int) (((float) count / length) * 100);
			                    // One message is queued per chunk of up to 1024 bytes, so the
			                    // handler may show a value newer than the chunk that sent it.
			                    mHandler.sendEmptyMessage(DOWN_UPDATE);
			                    fos.write(buf, 0, numread);
			                } while (!interceptFlag);                       
		                } finally {
			                // Both streams close even if a write throws; the IOException then
			                // reaches the catch below and reports DOWN_ERROR.
			                fos.close();
			    			is.close();
		                }
	                } else {
	                	mHandler.sendEmptyMessage(DOWN_ERROR);
	                }
	            } catch (MalformedURLException e) {
	                e.printStackTrace();
	                mHandler.sendEmptyMessage(DOWN_ERROR);
	            } catch (IOException e) {
	                e.printStackTrace();
	                mHandler.sendEmptyMessage(DOWN_ERROR);
	            }
	        }
	        else{
	        	// a toast needs the main thread
	        	mHandler.post(new Runnable() {
	        		public void run() {
	        			Toast.makeText(getApplicationContext(), "sdcard is not available", Toast.LENGTH_LONG).show();
	        		}
	        	});
	        	// The toast runnable is queued first, so it runs before the error message is
	        	// handled.
	        	mHandler.sendEmptyMessage(DOWN_ERROR);
	        }
		}
	}; 
	/**
	 * Updates the download state in the notification.
	 *
	 */
	private Handler mHandler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {    
			// The handler was created on the service's main thread, so every case here runs there.
			switch (msg.what) {
			case DOWN_UPDATE:
				notification.setLatestEventInfo(DownAPK.this, "Loading...","     " + progress + "%", null);
                updateNotificationManager.notify(0, notification);
				break;
			case DOWN_OVER:
				File apkfile = new File(apkFileName);
                // The completion notice is shown only if the file is still present.
                if (apkfile.exists()) {
                	Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    // The file URI and the package-archive MIME type let the system installer open
                    // the download.
                    installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
                    updatePendingIntent = PendingIntent.getActivity(DownAPK.this, 0, installIntent, 0);
                    notification.defaults = Notification.DEFAULT_ALL;
                    // Auto-cancel replaces the ongoing flag, so tapping the notice fires the
                    // install intent and removes it.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.setLatestEventInfo(DownAPK.this, "SMS", "completed download, click install.", updatePendingIntent);
                    updateNotificationManager.notify(0, notification);
                    // Stopping the service leaves the completion notification in place.
                    stopSelf();
                }
				break;
			// Any other message, including DOWN_ERROR, removes the notification and stops the
			// service.
			default:
				// the download failed: drop its progress notice
				updateNotificationManager.cancel(0);
				stopSelf();
			}
	    }
	};
	
	/**
	 * Returns the path of the external storage.
	 * @return
	 */
	public String getSDPath() { 
	    File sdDir = null; 
	    boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	          
	    // The worker checks the same mounted state before calling this method.
	    if (sdCardExist) {  
	        sdDir = Environment.getExternalStorageDirectory(); 
	    }
	    return sdDir.toString(); 
	}
}
